/*
 * IntentService queues the requests and handles them one at a time on its worker thread. Each
 * result, including a missing file, becomes a local broadcast whose action ends in the result
 * name.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named in FILENAME into a map, publishes it in the cache service's registry
 * and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile; a map
     * that finishes loading after it is set is dropped instead of registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garvodor.kidungwahyukolosebomp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra back, FILENAME included, lets a receiver match the broadcast
        // to the request it answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
