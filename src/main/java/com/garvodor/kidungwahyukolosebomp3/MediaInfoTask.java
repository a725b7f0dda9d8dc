package com.garvodor.kidungwahyukolosebomp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's MediaInfo off the main thread and hands it to the callback on the main thread,
 * unless the task was cancelled.
 */
abstract class MediaInfoTask<Params> extends AsyncTask<Params, Void, MediaInfo> {

    interface Callback {
        void onResult(MediaInfo mediaInfo);
    }

    private final Callback callback;

    MediaInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MediaInfo mediaInfo) {
        callback.onResult(mediaInfo);
    }

    /**
     * The title ("artist - title") and bitrate of the retriever's track, or the empty info.
     */
    static MediaInfo fromRetriever(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && artist == null && bitrate == null) {
            return MediaInfo.empty();
        }
        MediaInfo info = new MediaInfo();
        info.streamTitle = artist == null ? (title != null ? title : "")
                : title == null ? artist : artist + " - " + title;
        info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return info;
    }
}
