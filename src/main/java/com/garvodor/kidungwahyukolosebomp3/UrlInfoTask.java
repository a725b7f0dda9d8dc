/*
 * Reads a remote track's metadata with MediaMetadataRetriever on the background thread; a
 * RuntimeException from setDataSource or fromRetriever gives MediaInfo.empty().
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The metadata of a remote track.
 */
class UrlInfoTask extends MediaInfoTask<String> {

    UrlInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected MediaInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return MediaInfo.empty();
        } finally {
            // The retriever is released whether reading worked or failed; a failed release is only
            // logged.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
