/*
 * Declares the listener that AudioCacheMap calls when an entry's state changes.
 */
package com.draderen.momolandofflinealbums;

public interface CacheStateCallback {
    interface CacheStateListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
