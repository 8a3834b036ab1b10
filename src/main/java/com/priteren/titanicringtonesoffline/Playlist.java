/*
 * Holds a playlist's tracks, metadata and play state. PlaylistBuilder gathers fields and
 * AudioItems from resources, arrays or a loaded file, and build copies them into a fixed track
 * list with a current index. PlaylistLoader saves and restores a playlist as JSON. Navigation uses
 * two orders: the list order used by getItem and indexOf, and a play order that is either the
 * natural sequence or the shuffled order list, which advance and previous step through. The
 * accessors synchronize on the playlist, and save locks the same monitor while it copies fields.
 */
package com.priteren.titanicringtonesoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. Shuffling changes only the play order that
 * advance and previous follow; getItem keeps the list order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum ExpansionMode { AUTOMATIC }

    public final String id;
    public final String name;
    public final String ownerClassName;
    public final String audioFolder;
    public final ExpansionMode expansionMode;
    /**
     * Free-form metadata copied from the builder. save does not write these fields, so they are
     * lost after a save and reload.
     */
    public String description, version, author, created, createdAt, sourceFile, sourceUri,
            extraInfo, genre, copyright, format, contentHash, contentVersion, lastUpdated, category;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Starts as Stopped and is neither saved nor restored.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * A copy of the builder's list that nothing here changes afterwards, so list positions stay
     * fixed for the life of the playlist.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0 to size-1. shuffle reorders it, and it is the play order only in SHUFFLE
     * mode.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 when the list is empty. setCurrentIndex accepts any value, and getCurrentItem then
     * returns null for an out-of-range index.
     */
    private int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        ownerClassName = builder.ownerClassName;
        audioFolder = builder.audioFolder;
        expansionMode = builder.expansionMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        description = builder.description;
        version = builder.version;
        author = builder.author;
        created = builder.created;
        createdAt = builder.createdAt;
        sourceFile = builder.sourceFile;
        sourceUri = builder.sourceUri;
        extraInfo = builder.extraInfo;
        genre = builder.genre;
        copyright = builder.copyright;
        format = builder.format;
        contentHash = builder.contentHash;
        contentVersion = builder.contentVersion;
        lastUpdated = builder.lastUpdated;
        category = builder.category;
        items = new ArrayList<>(builder.items);
        // An empty list has no current track, which makes advance and previous return -1 and
        // getCurrentItem null.
        currentIndex = items.isEmpty() ? -1 : 0;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when a track is not an asset, so the list is built by the playlist manager. */
    public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
        // Returns true at the first type word that is not ASSET; an empty array gives false.
        for (String type : context.getResources().getStringArray(trackTypesId)) {
            if (AudioItem.TrackType.fromWord(type) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called before the service's playlist is compared; playlists are held in memory, so there is nothing to load. */
    public static void ensureLoaded() {
    }

    /** True when the other playlist has the same tracks in the same list order. */
    public boolean isSamePlaylist(Playlist other) {
        // A size mismatch ends the check before any items are compared with AudioItem.areSame.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the other object is this very playlist. */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public synchronized int indexOf(AudioItem item) {
        // Returns the first matching list position, not the play-order position.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfSource(String url) {
        // Exact string match on the track URL; the first hit wins, and -1 means none.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The URL of the track at a position, or null. */
    public synchronized String getUri(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public synchronized int size() {
        return items.size();
    }

    /** The item at a list position, or null when there is none. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Makes a new random play order that starts with the current track. */
    public synchronized void shuffle() {
        Collections.shuffle(order);
        // Integer.valueOf makes this remove(Object), which removes the value and not the element
        // at that position. When currentIndex is -1 nothing is removed, and the order stays fully
        // random.
        if (order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order and returns its index. An automatic advance repeats
     * the track under ONE_TRACK; past the last track only ALL_TRACKS wraps, otherwise -1 is
     * returned and the current index stays.
     */
    public synchronized int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK holds the track only on AUTOMATIC advances; a MANUAL advance still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> playOrder = playOrder();
        // The position comes from the play order, not the list order. For example, in SHUFFLE with
        // order [2,0,1], current 0 sits at position 1, so the next index is 1. From 1 the next
        // position is 3, past the end, so ALL_TRACKS wraps to 2 and other modes return -1. A
        // current index of -1 gives position 0, the first track in play order.
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps. */
    public synchronized int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) - 1;
        // Before the first track, OFF and ONE_TRACK stay on the first track in play order rather
        // than return -1. For example, with five tracks in sequence, current 0 and ALL_TRACKS,
        // previous goes to 4.
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    private List<Integer> playOrder() {
        // The live order list is returned, not a copy; callers only read it.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        // Sequential mode builds a fresh 0 to size-1 list on each call, so the shuffled order
        // stays as it was for when SHUFFLE is turned back on.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Builds a playlist from its fields and tracks; a cancelled build stops adding tracks. */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String ownerClassName;
        /** The assets folder of the asset tracks. */
        public String audioFolder = "audio";
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, version, author, created, createdAt, sourceFile, sourceUri,
                extraInfo, genre, copyright, format, contentHash, contentVersion, lastUpdated,
                category;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the loop in addTracks, and the
         * state queries read current values.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        /** Adds the tracks of the four index-aligned string array resources. */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId,
                                             int descriptionsId, int trackTypesId) {
            return addTracks(context.getResources().getStringArray(filesId),
                    context.getResources().getStringArray(titlesId),
                    context.getResources().getStringArray(descriptionsId),
                    context.getResources().getStringArray(trackTypesId));
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds a track for each entry of the four index-aligned arrays. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            started = true;
            // Cancellation is checked before each track, so a cancel in mid-loop keeps the tracks
            // added so far. The files array sets the count.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromWord(entry(trackTypes, i)), null, null, null));
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // A null array or an index past its end gives an empty string, so the titles,
            // descriptions and types arrays may be shorter than files.
            return array != null && index < array.length ? array[index] : "";
        }

        public Playlist build() {
            // Marks the builder finished. Because the playlist copies the items list, tracks added
            // to the builder later do not reach it.
            finished = true;
            return new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            // True between the first addTracks and build. A build with no addTracks leaves the
            // builder neither running nor pending.
            return started && !finished;
        }

        public boolean isPending() {
            return !started && !finished;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files directory as JSON. A missing file is a
     * FileNotFoundException, an unreadable or corrupt one another IOException.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a state set by load or save on one thread is seen by the queries on
         * another.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        /**
         * Set by load and read by createPlaylist, so a load must succeed before createPlaylist is
         * called.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * save locks on and reads this playlist, so it needs one; load and createPlaylist do not
         * use it.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts reads nothing and leaves json unset.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without savedAt throws JSONException here and counts as failed.
                lastModified = json.getLong("savedAt");
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are wrapped so that callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel that arrives during the read keeps the state CANCELLED instead of FINISHED,
            // although json is already set.
            if (!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                // optString with a null fallback keeps absent keys null. A missing audioFolder
                // therefore becomes null, not the builder's "audio" default.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null),
                        json.optString("name", null));
                builder.ownerClassName = json.optString("ownerClassName", null);
                builder.audioFolder = json.optString("audioFolder", null);
                // valueOf throws IllegalArgumentException for an unknown name; it is caught below
                // along with JSON errors and reported as an IOException.
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Tracks go straight into the builder's list, bypassing addTracks, so the
                    // builder's started flag stays false.
                    builder.items.add(new AudioItem(track.getString("url"),
                            track.optString("title", null), track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("type")),
                            track.optString("artist", null), track.optString("album", null),
                            track.optString("year", null)));
                }
                Playlist result = builder.build();
                // The saved index replaces the 0 or -1 that build sets; without the key, the built
                // default stays.
                result.setCurrentIndex(json.optInt("currentIndex", result.getCurrentIndex()));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist to a temporary file, then renames it over the old one. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                JSONArray tracks = new JSONArray();
                // Holding the playlist's monitor keeps its synchronized methods, such as shuffle
                // and setCurrentIndex, from changing it while it is copied.
                synchronized (playlist) {
                    out.put("savedAt", System.currentTimeMillis());
                    out.put("id", playlist.id);
                    out.put("name", playlist.name);
                    out.put("ownerClassName", playlist.ownerClassName);
                    out.put("audioFolder", playlist.audioFolder);
                    out.put("shuffleMode", playlist.shuffleMode.name());
                    out.put("repeatMode", playlist.repeatMode.name());
                    out.put("currentIndex", playlist.currentIndex);
                    for (AudioItem item : playlist.items) {
                        // JSONObject.put with a null value removes the key, so null titles or tags
                        // are simply absent and come back null through optString.
                        tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                                .put("description", item.description).put("type", item.type.name())
                                .put("artist", item.artist).put("album", item.album)
                                .put("year", item.year));
                    }
                }
                out.put("tracks", tracks);
                File file = context.getFileStreamPath(fileName);
                // Writing the ".tmp" sibling first means an interrupted write never truncates the
                // previous file.
                File temp = context.getFileStreamPath(fileName + ".tmp");
                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                state = LoadState.FINISHED;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
