package com.garvodor.kidungwahyukolosebomp3;

/**
 * What a track or a live stream tells of itself: its title and, for a SHOUTCAST stream, its
 * status, listener counts and bitrate (kbps).
 */
public class MediaInfo {

    private static final MediaInfo EMPTY = new MediaInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    /**
     * The one instance that stands for no information.
     */
    static MediaInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
