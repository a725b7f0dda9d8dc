/*
 * Single callback that is handed a TrackMetadata with artist, album and details.
 */
package com.garvodor.kidungwahyukolosebomp3;

interface TrackInfoCallback {
    void onMetadataLoaded(TrackMetadata trackMetadata);
}
