/*
 * Callback told a path and the cache status it now has.
 */
package com.garvodor.kidungwahyukolosebomp3;

interface StatusListener {

    void onStatusChanged(String path, CacheItem.CacheStatus status);
}
