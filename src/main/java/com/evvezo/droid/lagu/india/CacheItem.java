/*
 * A mutable record with public fields that callers read and write directly; nothing here enforces
 * the invariants the field comments state.
 */
package com.evvezo.droid.lagu.india;

/**
 * One entry of an AudioCacheMap: what is known about the offline copy of one track.
 */
public class CacheItem {

    /**
     * Download and playback states of a track. The name is what AudioCacheService broadcasts and
     * what the index files store.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True once the file at fileName holds the whole download.
     */
    public boolean cached;
    /**
     * Absolute path of the downloaded file, or empty.
     */
    public String fileName = "";
    public int progress;

    /**
     * Returns a new object on every call, so a caller can change it without touching any other
     * entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
