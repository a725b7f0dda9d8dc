package com.garvodor.kidungwahyukolosebomp3;

/**
 * What players may change in the audio cache.
 */
interface AudioCacheApi {

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.CacheStatus status);
}
