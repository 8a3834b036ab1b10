/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, and lets a
 * cancel request reach a running task from the main thread. Each request moves a status through
 * setStatus, which keeps it in a field and in shared preferences so the static isLoading, isSaving
 * and isExpanding checks can read it from any component. Results are announced as local
 * broadcasts, and a loaded or expanded playlist becomes the static currentPlaylist. EXPAND reads
 * currentPlaylist as its source and SAVE writes it to disk, while the loader and builder fields
 * hold the running task so onStartCommand and onDestroy can cancel it.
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

import static com.priteren.titanicringtonesoffline.PlaylistStatus.*;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio314556_PlaylistManager extends IntentService {

    /**
     * Preferences file where setStatus stores the status under the key "STATUS"; getStatus reads
     * the same file and key, so both must keep this name.
     */
    private static final String PREFS_NAME =
            "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager";

    /**
     * Action names are matched in onHandleIntent, and CANCEL also in onStartCommand; only LOAD has
     * a factory method here, createLoadIntent.
     */
    private static final String ACTION_LOAD =
            "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them; each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME =
            "com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.priteren.titanicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.priteren.titanicringtonesoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.priteren.titanicringtonesoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.priteren.titanicringtonesoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.priteren.titanicringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.priteren.titanicringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.priteren.titanicringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum age of a loaded playlist when the intent does not specify one (one day)
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


    /**
     * The singleton instance of the current playlist that is being managed
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, before any intent is handled; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it. Error and not-loaded broadcasts copy its name.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Loader of the current load or save, replaced at each one; onStartCommand and onDestroy mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest expansion; it is kept after the task ends, so the cancellation check
     * in a later LOAD also consults it.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set by a CANCEL intent in onStartCommand and only ever set to true in this class, so every
     * later LOAD and EXPAND handled by the same service instance ends in a cancelled status.
     */
    private volatile boolean cancelRequested;

    public Audio314556_PlaylistManager() {

        // The name labels the worker thread that IntentService creates.
        super("Audio314556_PlaylistManager");
    }


    /**
     * Creates an intent for the LOAD action for the playlist file
     *
     * @param context      the context
     * @param filename       name of the playlist file
     * @return intent to be used for loading the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The explicit component makes startService deliver this intent to this service, where
        // onHandleIntent picks up the action.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio314556_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default
        // only applies to intents that lack this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null on every early return and on caught exceptions; the caller treats null as not
        // loaded.
        Playlist playlist = null;

        PlaylistStatus status;

        // Stored in the field before loading so a CANCEL arriving in onStartCommand can mark this
        // loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                long nowMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // Cancelled or failed loads return without setting a status, leaving the LOADING
                // set by onHandleIntent; the caller then checks the cancel flags or sends
                // NOT_LOADED.
                if (loader.isCancelled()) {
                    // loading was cancelled
                    return null;
                }

                if (loader.hasFailed()) {
                    // loading did not succeed
                    return null;
                }

                // Example: with maxAgeMillis 86400000 and a file last modified two days earlier,
                // elapsed is 172800000, over the limit, so the status becomes STALE and null is
                // returned. A negative value means a modification time after now and is rejected
                // too.
                long elapsedMillis = nowMillis - loader.lastModified;

                if (maxAgeMillis > 0
                        && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                    // we will not return a playlist that is too old
                    setStatus(STALE);
                    return null;
                }

                playlist = loader.createPlaylist(this);

                setStatus(FRESH);

                // AudioService is notified here, before onHandleIntent stores the playlist as
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);


            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;

                setStatus(status);

            } catch (IOException e) {

                e.printStackTrace();

                status = PlaylistStatus.ERROR_LOADING;

                setStatus(status);

            }

        }

        return playlist;

    }

    /**
     * Returns the status of the playlist manager
     *
     * @param context the context to be used
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // UNKNOWN is returned when the key was never written.
        PlaylistStatus status = UNKNOWN;

        SharedPreferences prefs = context
                .getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", UNKNOWN.name()));
        }

        return status;
    }


    public static String getPrefix() {
        // Matches the start of the action and broadcast names, and PREFS_NAME followed by a dot,
        // but not the extra keys.
        return "com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.";
    }


    /**
     * Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Writes the same static field that LOAD and EXPAND replace, so an expansion started later
        // uses this playlist as its source.
        currentPlaylist = playlist;
    }

    /**
     * @param filename name of the disk file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename, or no playlist (for SAVE, no currentPlaylist yet), fails at
        // once with ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null
                || "".equals(filename)) {

            setStatus(ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // While status is SAVING, onDestroy leaves the loader alone, so a save in progress is not
        // cancelled.
        setStatus(SAVING);

        // The loader field now wraps the playlist being saved, replacing any loader left from a
        // load.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {

            loader.save(this, filename);

            setStatus(SAVED);

            Intent broadcastEvent = new Intent();

            broadcastEvent.setAction(BROADCAST_PLAYLIST_SAVED);

            broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastEvent.putExtra(EXTRA_FILENAME, filename);

            // SAVED is written before this broadcast, so a receiver calling getStatus sees it.
            broadcastManager.sendBroadcast(broadcastEvent);


        } catch (IOException e) {

            e.printStackTrace();

            setStatus(ERROR_SAVING);

            broadcastError(filename, null);

        }

    }

    /**
     * Stores the status of the playlist manager in a shared preference,
     * which will be accessible to all components of the application
     *
     * @param newStatus new status
     */
    private void setStatus(PlaylistStatus newStatus) {

        // The field is updated first because broadcastError and the NOT_LOADED broadcast read it
        // right after.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously on this worker thread, so the value is stored before
                // any following broadcast, and the static status checks in other components rely
                // on that.
                prefsEditor.commit();
            }

        }

    }

    /**
     * Send a broadcast event indicating an error occurred during the
     * current background task
     *
     * @param filename   name of the file that was involved in the task
     * @param playlistId id of the playlist to whom the task pertained
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers set the status before calling, so this extra names the outcome, such as
        // ERROR_SAVING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            intent.putExtra(EXTRA_FILENAME, filename);

        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Returns true if the playlist manager is in the process of expanding
     * the current playlist
     *
     * @param context the context to be used
     * @return true if the current playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    /**
     * Returns true if the playlist manager is in the process of loading
     * the current playlist
     *
     * @param context the context to be used
     * @return true if the current playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, so either check reports an
        // expansion as busy.
        return (status == LOADING || status == EXPANDING);
    }

    /**
     * A static method that returns true if the playlist manager is in the
     * process of saving the current playlist to a disk file
     *
     * @param context the context to be used
     * @return true if the current playlist is being saved or expanded
     */
    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return (status == SAVING || status == EXPANDING);
    }

    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Null before any successful LOAD, EXPAND or setCurrentPlaylist call.
        return currentPlaylist;
    }


    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained before any intent is handled; broadcastError and all handlers send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);


    }

    /**
     * Runs on the main thread, so the volatile loader and builder may belong to a task still
     * running on the worker thread. A save is excluded by the SAVING check, and the loader is
     * cancelled by setting its state directly.
     */
    @Override
    public void onDestroy() {

        // stop the loading task
        if (status != SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // stop the expansion task
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }

        super.onDestroy();

    }


    /**
     * Called on the worker thread for one queued intent at a time, so a LOAD, EXPAND and SAVE
     * never overlap; each of those three branches first sets its in-progress status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(LOADING);

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);

                // The one-day default applies only when the extra is missing, and createLoadIntent
                // always puts 0.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {

                    setStatus(ERROR_LOADING);

                    broadcastError(filename, null);

                    return;

                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // cancelRequested catches a CANCEL that arrived while loading; a builder left
                // cancelled by an earlier expansion also routes here.
                if (cancelRequested || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {

                    // the user cancelled the loading task
                    setStatus(CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;

                }

                // Not loaded covers stale, missing, failed and errored files; the status extra
                // tells them apart, and it still reads LOADING after a load that failed without
                // throwing.
                if (playlist == null) {

                    Intent broadcastEvent = new Intent();

                    broadcastEvent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                    broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastEvent.putExtra(EXTRA_STATUS, status.name());

                    broadcastEvent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastEvent);

                    return;

                }

                if (playlist != null) {

                    Intent broadcastEvent = new Intent();

                    broadcastEvent.setAction(BROADCAST_PLAYLIST_LOADED);

                    broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before broadcasting so a receiver calling getCurrentPlaylist sees the
                    // new playlist.
                    currentPlaylist = playlist;

                    broadcastEvent.putExtra(EXTRA_FILENAME, filename);

                    broadcastEvent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastEvent);

                }

                return;

            }

            if (ACTION_EXPAND.equals(action)) {

                setStatus(EXPANDING);

                // The expansion source is whatever an earlier LOAD, EXPAND or setCurrentPlaylist
                // left.
                Playlist source = currentPlaylist;

                Playlist target = null;

                if (source == null) {

                    setStatus(ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                String sourceId = source.id;

                // All four ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must pass each one.
                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);

                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);

                // Only an empty filename is filtered here; a null one with the flag set still
                // reaches savePlaylist, which answers with ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                // This only sees a CANCEL that arrived before the arrays are read; a cancel during
                // building is caught by builder.isCancelled below.
                if (cancelRequested) {

                    setStatus(CANCELLED_EXPANDING);

                    broadcastError(null, source.id);

                    return;

                } else if (source != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        // Assigned to the field before the long work so onStartCommand can cancel
                        // it; id and name come from the source, and the lines below copy the
                        // remaining metadata.
                        builder = new Playlist.PlaylistBuilder(source.id, source.name);

                        if (builder != null) {

                            String files[] = resources.getStringArray(
                                    filesResId);

                            String titles[] = resources.getStringArray(
                                    titlesResId);

                            String descriptions[] = resources.getStringArray(
                                    descriptionsResId);

                            String trackTypes[] = resources.getStringArray(
                                    trackTypesResId);

                            builder.author = source.author;

                            builder.description = source.description;

                            builder.category = source.category;

                            builder.version = source.version;

                            builder.ownerClassName = source.ownerClassName;

                            target = builder.addTracks(files, titles, descriptions,
                                    trackTypes).build();

                        }

                    }

                }

                // A cancelled builder takes precedence over any target that build returned.
                if (builder != null && builder.isCancelled()) {
                    // the expansion task was cancelled
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }

                if (target != null) {

                    setStatus(EXPANDED);

                    // AudioService is handed the source, while currentPlaylist becomes the target
                    // just below.
                    AudioService.onPlaylistExpanded(source);

                    if (target != null) {

                        Intent broadcastEvent = new Intent();

                        broadcastEvent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                        broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = target;

                        broadcastEvent.putExtra(EXTRA_PLAYLIST_ID, target.id);

                        broadcastManager.sendBroadcast(broadcastEvent);

                    }

                    // The save runs in the same worker call after the EXPANDED broadcast, moving
                    // status on to SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {

                        savePlaylist(target, filename);

                    }

                    return;

                } else {

                    setStatus(ERROR_EXPANDING);

                    broadcastError(null, sourceId);

                }

                return;

            }

            if (ACTION_SAVE.equals(action)) {

                setStatus(SAVING);

                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);

                savePlaylist(playlist, filename);

                return;

            }

            // A CANCEL still reaches this queue because onStartCommand passes it on to the
            // superclass, so it is simply dropped here.
            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand

                return;

            }

        }

    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, which is
     * how CANCEL can reach a task that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf without a start id requests a stop regardless of intents still queued;
                // onDestroy then repeats the cancellation checks.
                stopSelf();

            }

        }

        // The superclass queues the intent for onHandleIntent and returns its redelivery mode.
        return super.onStartCommand(intent, flags, startId);

    }

}
