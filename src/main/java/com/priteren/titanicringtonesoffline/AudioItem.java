/*
 * Describes one track and can be passed between components as a Parcelable. Its type decides what
 * the track allows: ASSET tracks have no shareable URL, URL tracks can be downloaded, and STREAM
 * tracks are live. Two items count as the same track when their url and title agree, checked
 * through areSame and matches, and matches refuses the shared EMPTY instance as its argument.
 */
package com.priteren.titanicringtonesoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kind of track, named by the words of the track_types arrays. */
    public enum TrackType {
        ASSET, URL, STREAM;

        static TrackType fromWord(String word) {
            // A null or empty word means ASSET; otherwise the word is trimmed and upper-cased in
            // the US locale, so " stream " gives STREAM. A word of only spaces is not empty, so it
            // reaches valueOf as "" and throws IllegalArgumentException, as any unknown word does.
            return word == null || word.isEmpty() ? ASSET : valueOf(word.trim().toUpperCase(java.util.Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Empty url, title and description, ASSET type and null tags.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, null, null, null);

    /** Asset file name, or the URL of a remote file or stream. */
    public final String url;
    public final String title;
    public final String description;
    public final TrackType type;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(String url, String title, String description, TrackType type,
              String artist, String album, String year) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** A placeholder that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are tracks with the same URL and title. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // url is compared with equals, so first.url must not be null. Titles go through
        // TextUtils.equals, which treats two null titles as equal.
        return first != null && second != null && first.url.equals(second.url)
                && TextUtils.equals(first.title, second.title);
    }

    public boolean matches(AudioItem other) {
        // EMPTY is rejected by identity only, so another item built with empty strings is still
        // compared by url and title.
        return other != EMPTY && areSame(this, other);
    }

    /** True for a remote file or stream, whose URL can be shared. */
    public boolean hasUrl() {
        return type != TrackType.ASSET;
    }

    /** True for a remote file that the cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The writes must stay in the same order as the reads in createFromParcel; the type is
        // sent by its enum name.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order. A type
            // name that is not a constant makes valueOf throw.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
