/*
 * An immutable snapshot of the status page's numeric fields and song title. The title is never
 * null, because a null title is stored as an empty string.
 */
package com.priteren.titanicringtonesoffline;

/** Status of a live stream's server: whether it is online, its listeners, bitrate and song. */
public class PlaybackResult {
    /**
     * All counts are zero and the song is empty, so a caller that reads it without an identity
     * check sees an idle, offline server.
     */
    private static final PlaybackResult EMPTY = new PlaybackResult(0, 0, 0, 0, 0, 0, "");

    /**
     * Parsed from the page's streamstatus field; the empty result holds 0.
     */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String currentSong;

    public PlaybackResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
                          int maxListeners, int bitrate, String currentSong) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong == null ? "" : currentSong;
    }

    /** The same instance every time, so callers can compare with it. */
    public static PlaybackResult empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
