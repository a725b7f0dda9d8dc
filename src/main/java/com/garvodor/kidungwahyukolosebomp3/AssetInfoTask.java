/*
 * Reads a bundled track's metadata off the main thread from its asset descriptor, then turns it
 * into a MediaInfo through the base task's fromRetriever.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The metadata of a bundled track.
 */
class AssetInfoTask extends MediaInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected MediaInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length keep the retriever inside this asset's slice of the packaged
            // file; a RuntimeException from a bad file yields MediaInfo.empty() instead.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return MediaInfo.empty();
        } finally {
            // Runs on both the success path and the failure path.
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
