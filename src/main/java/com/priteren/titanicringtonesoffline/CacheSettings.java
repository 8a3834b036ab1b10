/*
 * Static helpers that report the storage state and the auto-download setting; the class cannot be
 * instantiated.
 */
package com.priteren.titanicringtonesoffline;

import android.os.Environment;

/** Device conditions the audio cache depends on. */
public final class CacheSettings {

    /**
     * Private, so the class only offers its static methods.
     */
    private CacheSettings() {
    }

    /** True when external storage, where the cache keeps its files, is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads are started again by themselves; they are. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
