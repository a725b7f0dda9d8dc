package com.garvodor.kidungwahyukolosebomp3;

/**
 * A track's artist, album and further details.
 */
class TrackMetadata {
    String artist;
    String album;
    String details;
}
