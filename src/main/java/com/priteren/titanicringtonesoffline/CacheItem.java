/*
 * Holds the cache record for one URL. A single shared instance stands for any URL that is not in
 * the cache.
 */
package com.priteren.titanicringtonesoffline;

import java.io.Serializable;

/** One cached audio URL: its state, whether its file is saved, the file name and the position. */
public class CacheItem implements Serializable {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this one object, so a change to its public fields would show for
     * every absent URL.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean saved;
    /** The file's name inside the cache directory. */
    public String filePath;
    public int progress;

    /** A placeholder for a URL that is not in the cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
