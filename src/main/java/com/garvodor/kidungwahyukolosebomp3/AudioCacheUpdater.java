package com.garvodor.kidungwahyukolosebomp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started under (AUDIO_CACHE_FILENAME), which
 * need not be the cache service's current one: SET_DOWNLOADED marks KEY as downloaded at PATH and
 * writes the file. Broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
        String result = "ERROR";
        if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.KEY");
            try {
                // The file's map is in the registry while it is in use; otherwise it is read.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // A new cache file.
                    }
                }
                map.setPath(key, intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.save(this, filename);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.garvodor.kidungwahyukolosebomp3.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
