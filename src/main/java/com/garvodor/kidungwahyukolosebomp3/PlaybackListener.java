/*
 * Declares the callback for track info and file-path results.
 */
package com.garvodor.kidungwahyukolosebomp3;

final class PlaybackListener {

    interface Listener {
        void onTrackInfo(MediaInfo info);

        void onFilePathResult(String path, int valueOfResult);
    }
}
