/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action begins with ACTION_PREFIX.
 * onHandleIntent dispatches on the intent action. Loading goes through loadPlaylist and a
 * PlaylistLoader; expanding feeds string-array resources into a PlaylistBuilder seeded from the
 * in-memory playlist; saving writes a playlist back through a new PlaylistLoader. Every status
 * change goes through setStatus, which mirrors it into a private preferences file so the static
 * readStatus helpers can query it from any ContextWrapper. The static currentPlaylist links the
 * steps: a load or expand stores its result there, and a later expand or save reads it.
 */
package com.priteren.titanicringtonesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.priteren.titanicringtonesoffline.Playlist.PlaylistBuilder;
import com.priteren.titanicringtonesoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists on a background worker
 * thread. Requests are handled one at a time; results are reported through
 * local broadcasts and the latest status is kept in the shared preferences.
 */
public class Audio314551_PlaylistManager extends IntentService {

    
        /**
         * Request actions matched with equals in onHandleIntent; ACTION_CANCEL is acted on in
         * onStartCommand instead.
         */
        private static final String ACTION_LOAD =
        "com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.action.LOAD";
        
        private static final String ACTION_EXPAND =
        "com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.action.EXPAND";
        
        private static final String ACTION_SAVE =
        "com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.action.SAVE";
        
        private static final String ACTION_CANCEL =
        "com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.action.CANCEL";


    
    private static final String PACKAGE_NAME = 
        "com.priteren.titanicringtonesoffline";

    /**
     * Every broadcast action below is built on this prefix, and getPrefix returns it so callers
     * can match them.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio314551.PlaylistManager.";

    /** Preferences file that holds the service status. */
    private static final String PREF_NAME = PACKAGE_NAME + ".Audio314551.PlaylistManager";

    /**
     * Key inside PREF_NAME whose value is a PlaylistStatus name, written by setStatus and parsed
     * back with valueOf in readStatus.
     */
    private static final String SETTING_PLAYLIST_STATUS = "STATUS";
    
    /** Name of the playlist file. */
    private static final String EXTRA_FILENAME =    PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    
    /** Id of the playlist concerned. */
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    /** Name of the service status. */
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /** Optionally save the playlist immediately after the expansion is complete. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** String array resources the expanded playlist is built from. */
    private static final String EXTRA_FILES_RES_ID =            PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    /**
     * Like the files id above, these are read with a default of 0 when the intent lacks them.
     */
    private static final String EXTRA_TITLES_RES_ID =           PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =         PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =      PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** For loading only.
     * This is the maximum age of the loaded file; if the playlist was modified
     * prior to now - maxAge then it is too old and won't be loaded. A value of
     * zero or less disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcast actions.
     */
    private static final String ACTION_PLAYLIST_SAVED =           ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Success broadcasts: LOADED carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID, EXPANDED carries
     * EXTRA_PLAYLIST_ID, and SAVED carries EXTRA_FILENAME.
     */
    private static final String ACTION_PLAYLIST_LOADED =        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when a load ends without a playlist and without a cancellation; it carries the status
     * at that moment and the file name.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    /** If an error occurs. Contains EXTRA_STATUS and possibly EXTRA_FILENAME and EXTRA_PLAYLIST_ID. */
    private static final String ACTION_PLAYLIST_ERROR =         ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Created in onCreate; every broadcast this class sends goes through it, so it must exist
     * before the first request is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /** Create a load intent for the given file without an age limit. */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service; the null data Uri leaves only the action and
        // extras for onHandleIntent to read.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio314551_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A stored 0 disables the age check in loadPlaylist, whereas leaving the extra out makes
        // onHandleIntent fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    
    
    /** Reads and writes the playlist file. */
    private volatile PlaylistLoader   playlistFile;

    /** Builds the expanded playlist from the current one. */
    private volatile PlaylistBuilder  playlistBuilder;

    /** The current playlist, kept in memory. */
    private static Playlist currentPlaylist;
    
    /** The current status of the service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Set when a cancel request arrives; pending work then stops. */
    private volatile boolean cancelled;
    
    public static String getPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Lets other code supply the playlist that the next expand or save request reads from the
     * static field.
     */
    static void setCurrentPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }

    /**
     * Loads fileName through a fresh PlaylistLoader and returns a playlist only when the read
     * succeeds, is neither cancelled nor failed, and the file is not older than maxAgeMillisecs.
     * Otherwise it returns null after recording STALE, NOT_FOUND or ERROR_LOADING; a cancelled or
     * failed load returns null with the status left as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        PlaylistLoader playlistFile = new PlaylistLoader();
        PlaylistStatus newStatus = null;
        Playlist playList = null;

        // Published before load starts, so onStartCommand and onDestroy can set its state to
        // CANCELLED while the file is being read.
        this.playlistFile = playlistFile;
        if (playlistFile != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the file's age.
                long timeNow = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                
                /* If this was cancelled or failed then leave immediately. */
                if (playlistFile.isCancelled()
                    || playlistFile.hasFailed()) {
                    return playList;
                }
                    
                
                // Example: with maxAgeMillisecs 86400000 (one day) and a file modified 90000000 ms
                // before timeNow, playlistAge is 90000000, which exceeds the limit, so the status
                // becomes STALE and null is returned. A negative age, meaning a modification time
                // after timeNow, is also stale; a limit of zero or less skips both tests.
                long playlistAge = timeNow - playlistFile.lastModified;
                if ((maxAgeMillisecs > 0)
                    && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playList = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService receives the loaded playlist before the caller stores and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playList);
                }

            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND without a stack trace; this catch sits before
                // its superclass IOException so the two cases stay distinct.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            // Only the catch blocks set newStatus; the fresh and stale outcomes already wrote
            // their status inside the try.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        
        return playList;
    }
    
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet. Because it is static and takes a ContextWrapper, callers can query the service state
     * without a reference to the service. valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if ((settings != null)
            && settings.contains(SETTING_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(SETTING_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /**
     * These helpers read the persisted value, so they report the last status written even after
     * the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
               || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Groups SAVING with EXPANDING; an expand request goes straight on to saving when
     * EXTRA_SAVE_AFTER_EXPANDING is set and a file name is given.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
               || (status == PlaylistStatus.EXPANDING);
    }
    
    public Audio314551_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio314551_PlaylistManager");
        
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while the status is SAVING, so stopping the service does
        // not mark a loader that is writing the file.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning()
                    || playlistFile.isPending()) {
                    playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
                
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning()
                || playlistBuilder.isPending()) {
                // The builder, by contrast, is cancelled whatever the status.
                playlistBuilder.cancel();
            }
        }
        
        super.onDestroy();
    }


    /**
     * Handles the load, expand and save actions. This method is executed on
     * the service's worker thread, which handles the requests serially.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so readStatus reports it
                // from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);  // 1 day
                if ((fileName != null)
                    && ! "".equals(fileName)) {
                    Playlist playList = loadPlaylist(fileName, maxAgeMillisecs);
                    
                    /* Report a cancellation instead of a result. */
                    if ((cancelled)
                        || ((playlistFile != null) 
                            && playlistFile.isCancelled())
                        || ((playlistBuilder != null)
                            && playlistBuilder.isCancelled())) {
                        // A cancel flag, a cancelled loader or a cancelled builder takes
                        // precedence over any playlist loadPlaylist returned, and only the file
                        // name goes with the error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        
                    } else if (playList != null) {
                        if (playList != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist =  playList;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                            
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        
                    } else {
                        // Reached for a stale, missing or unreadable file, or a loader that
                        // failed; EXTRA_STATUS then holds STALE, NOT_FOUND, ERROR_LOADING or,
                        // after a failure, still LOADING.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playList = null;
                // Read once into a local, so the whole expansion uses one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist inPlaylist = currentPlaylist;
                
                if (inPlaylist != null) {
                    final String playListID = inPlaylist.id;
                    final int filesResID =           intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResID =          intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResID =        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResID =     intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty name; a null name still passes this test and is
                    // then turned into ERROR_SAVING by savePlaylist.
                    final boolean saveAfterExpanding = (! "".equals(fileName))
                                       && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building starts ends the request here, before
                    // any resource arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListID);
                        return;
                    } else if (inPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field rather than a local, so onStartCommand and
                            // onDestroy can cancel it while addTracks and build run.
                            playlistBuilder = new PlaylistBuilder(
                                    inPlaylist.id,
                                    inPlaylist.name);
                                    
                            if (playlistBuilder != null) {
                                // The four arrays come from the resource ids in the intent and are
                                // passed together to addTracks.
                                final String[] filesArray = resources.getStringArray(filesResID);
                                final String[] titlesArray = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResID);
                                
                                /* Carry the playlist's details over to the expanded one. */
                                playlistBuilder.description = inPlaylist.description;
                                playlistBuilder.version = inPlaylist.version;
                                playlistBuilder.author = inPlaylist.author;
                                playlistBuilder.created = inPlaylist.created;
                                playlistBuilder.ownerClassName = inPlaylist.ownerClassName;
                                playList = playlistBuilder.addTracks(
                                        filesArray,
                                        titlesArray,
                                        descriptions,
                                        trackTypesArray)
                                .build();
                            }
                        }
                    }
                    
                    /* Report a cancellation instead of a result. */
                    if (((playlistBuilder != null) 
                            && playlistBuilder.isCancelled())) {
                        // A builder cancelled during addTracks or build yields
                        // CANCELLED_EXPANDING, even if a playlist came back.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListID);

                    } else if (playList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is given the input playlist, not the expanded one that is
                        // broadcast below.
                        AudioService.onPlaylistExpanded(inPlaylist);

                        if (playList != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The expanded playlist replaces the input in the static field; the
                            // save below is passed playList directly.
                            currentPlaylist =  playList;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so it completes before the next
                            // queued request is handled, ending in SAVED or ERROR_SAVING.
                            savePlaylist(playList, fileName);
                        }

                    } else {
                        // No playlist came back, for example because getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListID);
                    }
                } else {
                    // Expanding needs a playlist from an earlier load, expand or
                    // setCurrentPlaylist; without one, only the status is broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever playlist the static field holds when this request is
                // reached, not when it was sent.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent joins the worker queue, so
     * a cancel takes effect while a long request is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Cancel requests take effect immediately rather than waiting in the
         * queue of requests.
         */
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Once set, the flag is not cleared for the life of this service instance.
                cancelled = true;

                if (playlistFile != null) {
                    // Marks the in-flight loader CANCELLED; loadPlaylist checks isCancelled once
                    // load returns, and the load branch then reports CANCELLED_LOADING.
                    playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
                }
                    
                
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
		
		// Stopping the service leads to onDestroy, which again cancels any loader or builder still
		// running.
		stopSelf();
            }
        }
        
        // Every intent, cancel included, is passed on and queued for onHandleIntent, whose cancel
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Saves the playlist to the given file. A null playlist or an empty file
     * name is treated as an error.
     */
    private void savePlaylist(Playlist playList, String fileName) {
        if ((playList != null)
            && (fileName != null)
            && ! "".equals(fileName)) {
            // Set again here because an expansion calls this method directly while the status is
            // still EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // The new saver replaces the playlistFile field, so a later cancel or onDestroy acts
            // on it rather than on an earlier loader.
            playlistFile = new PlaylistLoader(playList);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    // SAVED is written only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(loadedIntent);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    
    /**
     * Store the service status in the preferences. This always has a value of
     * the latest status set.
     * <p />
     * @param newStatus The status to set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds EXTRA_STATUS in the broadcasts, and the preferences copy serves
        // readStatus.
        status = newStatus;
        
        SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings!= null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SETTING_PLAYLIST_STATUS, newStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }


    /**
     * Broadcast the ACTION_PLAYLIST_ERROR action with the service status as
     * EXTRA_STATUS and, where not null, the file name and playlist id.
     */
    private void broadcastError(String fileName, String playListID) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_ERROR);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // EXTRA_STATUS is whatever status the caller last set, so each caller runs setStatus
        // before calling this method.
        loadedIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (fileName != null) {
            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        
        if (playListID != null) {
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playListID);
        }
        broadcastManager.sendBroadcast(loadedIntent);
    }
    /**
     * Returns the playlist last stored by a load, an expansion or setCurrentPlaylist, or null if
     * none has been stored yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
}
