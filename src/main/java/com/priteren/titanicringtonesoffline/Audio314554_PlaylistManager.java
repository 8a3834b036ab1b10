/*
 * Runs playlist work in the background as an IntentService: loading a playlist file, expanding the
 * last loaded playlist with tracks from string-array resources, and saving it back to a file. Each
 * request arrives as an Intent whose action picks the branch in onHandleIntent, and each outcome
 * is reported through a local broadcast. The static lastPlaylist hands a playlist from one request
 * to the next, so a load has to succeed before an expand or a save has anything to work on.
 * Progress is kept in a status field and also written to SharedPreferences, so the static helpers
 * can read it from any ContextWrapper. A cancel request is handled in onStartCommand rather than
 * in the work queue.
 */
package com.priteren.titanicringtonesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314554_PlaylistManager extends IntentService {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. A LOAD intent falls back to this age limit when it
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS  = (24 * 60 * 60 * 1000); // one day

    /**
     * Extra keys shared by request intents and result broadcasts; callers read replies with these
     * same names.
     */
    public static final String EXTRA_PREFIX             = "com.priteren.titanicringtonesoffline.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_FILENAME           = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS             = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * SharedPreferences file and key that hold the persisted PlaylistStatus name.
     */
    private static final String PREFERENCES_NAME        = "com.priteren.titanicringtonesoffline.Audio314554.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Built by calling getPrefix() instead of reading a constant, so the value is ready during
     * static initialisation whatever order the fields are declared in.
     */
    private static final String ACTION_PREFIX           = Audio314554_PlaylistManager.getPrefix() + "action.";
    private static final String ACTION_CANCEL           = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND           = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_LOAD             = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE             = ACTION_PREFIX + "SAVE";

    private static final String BROADCAST_PREFIX        = Audio314554_PlaylistManager.getPrefix() + "broadcast.";
    public static final String BROADCAST_ERROR          = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Static so the playlist outlives a single request. LOAD and EXPAND replace it; EXPAND and
     * SAVE read it.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent uses
     * them on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio314554_PlaylistManager() {
        super("Audio314554_PlaylistManager");
    }

    /**
     * Max age 0 switches off the staleness test in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio314554_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or I/O error. Every path except
     * cancel or loader failure also sets a status, and AudioService is told only about a fresh
     * playlist. The loader is kept in the field so a cancel can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            PlaylistStatus newStatus;
            try {
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    // Example: start = 1,000,000 and lastModified = 900,000 give age 100,000,
                    // which passes a one-day limit. A lastModified after start gives a negative
                    // age and counts as stale.
                    final long playlistAgeMillisecs = start - loader.lastModified;
                    if ((maxAgeMillisecs > 0)
                            && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
                        // Playlist is stale: its timestamp lies in the future or is older than the maximum age set by the client
                        playlist = null;
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                    } else {
                        playlist = loader.createPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fnf) {
                playlist = null;
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, not an instance field, so callers without a service instance can
     * check it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        final boolean isLoadingOrExpanding = ((PlaylistStatus.LOADING == status)
                || (PlaylistStatus.EXPANDING == status));
        return isLoadingOrExpanding;
    }

    /**
     * Returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != sp) {
            if (sp.contains(PLAYLIST_MANAGER_STATUS)) {
                final String statusName = sp.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return "com.priteren.titanicringtonesoffline.Audio314554.PlaylistManager.";
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(final Playlist lastPlaylist) {
        Audio314554_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == status)
                || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success it
     * reports PLAYLIST_SAVED and returns early; an IOException falls through to the error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((null != playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return; // all done here
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // if we get to here something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError sends status.name(), so this error carries the ERROR_SAVING set just
        // before.
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the preference together. commit() writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != sp) {
            final SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString(PLAYLIST_MANAGER_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Extras are added only when non-null; the status extra is always present and holds the status
     * set just before the call.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it has to be created before any intent is
        // handled. Broadcasts stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write is not cut off. A loader or expander
        // still pending or running is cancelled when the service goes away.
        if (PlaylistStatus.SAVING != status) {
            if ((null != loader) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(final Intent passedIntent) {
        if (null != passedIntent) {
            final Intent intent = passedIntent;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over a playlist returned by the loader, because
                    // the flag may be set from the main thread while loading is under way.
                    if (cancelled
                            || ((null != loader) && loader.isCancelled())
                            || ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that reacts by sending
                            // EXPAND or SAVE finds this playlist.
                            setLastPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist from an earlier successful LOAD or EXPAND; without one the
                // request ends in ERROR_EXPANDING.
                final Playlist originalPlaylist = getLastPlaylist();
                if (null == originalPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = originalPlaylist.id;
                    Playlist playlist = null;
                    final Resources resources = getResources();
                    // Resource ids default to 0 when the extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be set and a filename that is not empty. A null
                    // filename still gets through here, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resources are read, so a cancel that arrives early skips
                    // the whole expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if ((null != originalPlaylist) && (null != resources)) {
                        // The new builder keeps the original playlist's id and name and copies the
                        // original's metadata below, so the expanded playlist replaces the
                        // original under the same id.
                        expander = new Playlist.PlaylistBuilder(playlistId, originalPlaylist.name);
                        if (null != expander) {
                            // The four arrays go to addTracks together and are read from the
                            // resource ids supplied in the intent.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = originalPlaylist.description;
                            expander.genre = originalPlaylist.genre;
                            expander.author = originalPlaylist.author;
                            expander.copyright  = originalPlaylist.copyright;
                            expander.ownerClassName = originalPlaylist.ownerClassName;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during build wins over a result, in the same way as in the LOAD
                    // branch.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist here, before lastPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (null != playlist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLastPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saves in the same request, after EXPANDED has been broadcast, so the
                        // saved result arrives as a separate PLAYLIST_SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds at this moment, whether it came from a load or
                // an expansion.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLastPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(final Intent passedIntent, final int flags, final int startId) {
        if (null != passedIntent) {
            final Intent intent = passedIntent;
            final String action = intent.getAction();
            // Handled here on the main thread because a cancel waiting in the queue would run only
            // after the work it is meant to stop. It sets the flag, cancels any loader or
            // expander, and asks the service to stop, which leads on to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is queued like any other, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(passedIntent, flags, startId);
    }

}
