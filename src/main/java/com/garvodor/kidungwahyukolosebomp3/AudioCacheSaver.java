/*
 * Queued saves run one at a time on the worker thread, each as a foreground service showing the
 * shared saving notification until the write ends. The map comes only from AudioCacheService's
 * registry, so a file name with no registered map ends in ERROR, as does an IOException from save.
 * The foreground state is dropped before the result is broadcast.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file in the foreground and broadcasts
 * SAVED, ERROR or CANCELLED with the file name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread; it is checked once before writing, so
     * a save already under way still finishes.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.garvodor.kidungwahyukolosebomp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back, not the other extras of the request.
        broadcast.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The foreground notification of the services that write a cache file.
     */
    static Notification savingNotification(Context context) {
        // The "audio_cache" channel id is what newer Android versions use to group this
        // notification; AudioCacheUpdater shows the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
