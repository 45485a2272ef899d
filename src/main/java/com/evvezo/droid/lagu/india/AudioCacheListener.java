/*
 * Callbacks an AudioCacheMap uses to report entry changes; the listener receives the uri and the
 * entry's current state.
 */
package com.evvezo.droid.lagu.india;

/**
 * What AudioCacheService hears from the AudioCacheMaps it holds.
 */
public interface AudioCacheListener {

    interface StatusListener {
        /**
         * Called after an entry changed in a way that needs saving; state is its state now.
         */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
