/*
 * Maps URLs to CacheItem entries that hold a status, a saved flag, a playback position and a file
 * name. Setters create an entry on first use through entry, while getters fall back to
 * CacheItem.empty() and so never add one. The two listeners are transient and are not written to
 * the file. Only setStatus notifies cacheListener.
 */
package com.priteren.titanicringtonesoffline;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached audio files by URL. Its methods are synchronized, as the map is used from the main
 * thread and from the loader, saver and updater workers; it is stored as a serialized file in the
 * app's files directory.
 */
public class AudioCacheMap implements Serializable {

    public interface OnDeleteListener {
        void onDeleted(String fromUri, String path, boolean result);
    }

    /**
     * One shared instance; any setter called on it changes it for everyone who holds it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Being transient, both fields are null after readFrom until they are set again, so a loaded
     * map sends no events at first.
     */
    public transient OnDeleteListener mapListener;
    public transient CacheEventListener.CacheEventCallback cacheListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(OnDeleteListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Always called while this map's lock is held: every caller is a synchronized method or block.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        // Only the map change is done under the lock, so the status callback runs after the lock
        // has been released.
        synchronized (this) {
            entry(key).state = status;
        }
        if (cacheListener != null) {
            cacheListener.onStatusChanged(key, status);
        }
    }

    /**
     * For an unknown key this returns the state of CacheItem.empty() and adds no entry.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).saved = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).saved;
    }

    /** Stores the playback position of a track. */
    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** The full path of an entry's file, or null when it has no file name yet. */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).filePath;
        // For example, the file name abc.mp3 becomes the directory below joined with abc.mp3.
        return fileName == null ? null : new File(getDirectory(), fileName).getAbsolutePath();
    }

    public String getDirectory() {
        // Computed on every call from the external storage root, so stored file names are resolved
        // against the current root.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.priteren.titanicringtonesoffline/cache/audio").getAbsolutePath();
    }

    /** The same file name for the same URL: its last path segment after a hash of the URL. */
    public String createFilename(String url) {
        // The last path segment has every character outside letters, digits, dot, underscore and
        // dash replaced by an underscore. For example, .../a b.mp3 gives a_b.mp3, which is
        // prefixed with the hex of url.hashCode() and an underscore. A URL with no slash uses the
        // whole string, and one ending in a slash gives an empty segment.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public synchronized void setFilename(String url, String filename) {
        entry(url).filePath = filename;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Takes in the other map's entries; they replace this map's entries for the same URL. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and the copy is applied under this map's
        // lock, so the two locks are never held at once. The CacheItem objects are shared by
        // reference, not copied.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            // Merged entries send no status event to cacheListener.
            items.putAll(copy);
        }
    }

    /** Reads a map from a file of the app's files directory. */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename);
             ObjectInputStream objects = new ObjectInputStream(in)) {
            return (AudioCacheMap) objects.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            // Bad class data is rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
    }

    /** Writes this map to a temporary file, then renames it over the named file. */
    synchronized void writeTo(Context context, String filename) throws IOException {
        // The temporary file sits in the same files directory as the target, so the rename stays
        // within one directory.
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            // The whole method holds this map's lock, so no setter can change the map while it is
            // written.
            out.writeObject(this);
        }
        // When the rename fails, the named file is left unchanged and the caller gets an
        // IOException.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }
}
