/*
 * Immutable holder for the four tags TrackInfoTask extracts; year stays the raw string the
 * retriever returned.
 */
package com.priteren.titanicringtonesoffline;

/** Tags read from a track; any of them may be null. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
