/*
 * Declares the callback through which cache status changes are reported for each key.
 */
package com.priteren.titanicringtonesoffline;

/** Something that hears of changes to the audio cache. */
public interface CacheEventListener {

    interface CacheEventCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
