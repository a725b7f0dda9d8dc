package com.garvodor.kidungwahyukolosebomp3;

/**
 * The cache entry of one track.
 */
public class CacheItem {

    enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** The file of the track, or empty when it has none. */
    String localPath = "";
    CacheStatus status = CacheStatus.NONE;
    /** True when the track is a file of this device rather than a remote one. */
    boolean isLocal;
    /** True when the file at localPath holds the whole track. */
    boolean downloaded;
    /** The playback position saved for the track, in milliseconds. */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
