/*
 * Stages of loading, expanding and saving a playlist with their outcomes; renaming a constant
 * orphans values already stored.
 */
package com.priteren.titanicringtonesoffline;

/** Status of a playlist manager; stored by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
