/*
 * Runs load, expand and save requests for a single shared playlist on the IntentService worker
 * thread, one intent at a time, and reports each outcome as a local broadcast. Each status change
 * goes into a field and into private shared preferences, so other components can read it through
 * readStatus and the is* helpers without binding. A loaded or expanded playlist is kept in a
 * static field, and expand and save read that field, so a playlist must be loaded or set with
 * setSharedPlaylist before them. A cancel intent is caught in onStartCommand on the main thread,
 * which marks the running loader or builder so the worker stops early.
 */
package com.priteren.titanicringtonesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314552_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * broadcastError and the not-loaded broadcast send its current value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * It is only ever set to true, so it stays set for every intent this service instance still
	 * handles.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Loader and builder of the operation in progress, kept so onStartCommand and onDestroy on the
	 * main thread can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives the service instance; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio314552_PlaylistManager() {
		super("Audio314552_PlaylistManager");
	}
	
	/**
	 * Same text as ACTION_BASE.
	 */
	public static String getPrefix() {
		return "com.priteren.titanicringtonesoffline.Audio314552" + "." + "PlaylistManager" + ".";
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(final Playlist sharedPlaylist) {
		Audio314552_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	/**
	 * Builds an explicit intent for this service, to be passed to startService; without the
	 * max-age extra the load would use the one-day default.
	 */
	static Intent createLoadIntent(final Context ctx, final String playlistFileName) {
		final Intent intent = new Intent(Audio314552_PlaylistManager.ACTION_LOAD, null, ctx, Audio314552_PlaylistManager.class);
		intent.putExtra(Audio314552_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		// A max age of 0 skips the age check when loading
		intent.putExtra(Audio314552_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale or missing file and IO error. The cancel and
	 * failure paths leave status at LOADING, while the others set their own status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// Taken before load so the time spent loading does not count toward the age.
			final long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// Check if the playlist age is between the desired range.
			// max must be positive in order to honor this check.
			// age must be non-negative.
			final long age = now - loader.lastModified;
			// Example: maxAge is 86,400,000 ms (one day) and the file was modified 25 hours ago,
			// so age is 90,000,000 ms, which exceeds maxAge, giving STALE and null. A future
			// timestamp gives a negative age and is stale as well.
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist in the shared field.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reuses the loader field for the save, so a cancel or onDestroy during the save can reach
	 * this loader.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(Audio314552_PlaylistManager.ACTION_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio314552_PlaylistManager.EXTRA_FILENAME, fileName);
			// ACTION_SAVED is sent only after save returns without an IOException.
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field is updated first; commit writes synchronously, so a readStatus right after this
	 * call sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(Audio314552_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(Audio314552_PlaylistManager.PREF_STATUS, status.name());
		editor.commit();
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(Audio314552_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(Audio314552_PlaylistManager.PREF_STATUS)) {
			returnValue = PlaylistStatus.valueOf(prefs.getString(Audio314552_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return Audio314552_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = Audio314552_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = Audio314552_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sends the current status field, so callers set the error status before calling this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio314552_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio314552_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Audio314552_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Audio314552_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast needs this manager, and it is created before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && Audio314552_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				// The state is set directly, so the loader and the later isCancelled checks see
				// the cancel.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (Audio314552_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(Audio314552_PlaylistManager.EXTRA_FILENAME);
			// When the extra is absent the default is one day.
			final long maxAge = intent.getLongExtra(Audio314552_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio314552_PlaylistManager.LOCAL_PLAYLIST_MAX_AGE_MILLISECS);
			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			final Playlist playlist = loadPlaylist(fileName, maxAge);
			// Checked before the null test because loadPlaylist also returns null when cancelled,
			// so a cancel is reported as CANCELLED_LOADING on ACTION_ERROR rather than as not
			// loaded.
			if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				// Broadcast that a playlist is available
				final Intent localIntent = new Intent();
				localIntent.setAction(Audio314552_PlaylistManager.ACTION_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers that call getSharedPlaylist see the new
				// playlist.
				Audio314552_PlaylistManager.setSharedPlaylist(playlist);
				localIntent.putExtra(Audio314552_PlaylistManager.EXTRA_FILENAME, fileName);
				localIntent.putExtra(Audio314552_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(localIntent);
			}
			else {
				// Broadcast that the playlist could not be loaded, with the current status
				final Intent localIntent = new Intent();
				localIntent.setAction(Audio314552_PlaylistManager.ACTION_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status is whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
				// or still LOADING after a loader failure.
				localIntent.putExtra(Audio314552_PlaylistManager.EXTRA_STATUS, status.name());
				localIntent.putExtra(Audio314552_PlaylistManager.EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(localIntent);
			}
			return;
		}
		if (Audio314552_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist oldPlaylist = Audio314552_PlaylistManager.getSharedPlaylist();
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String oldPlaylistId = oldPlaylist.id;
			final int filesResId = intent.getIntExtra(Audio314552_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(Audio314552_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Audio314552_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(Audio314552_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(Audio314552_PlaylistManager.EXTRA_FILENAME);
			// An empty file name turns off saving; a null name passes this test, and savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(Audio314552_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			else {
				final Resources resources = getResources();
				if (resources != null) {
					// The new playlist keeps the old id, name, creation time, source, extra info
					// and owner; only the tracks come from resources.
					builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
					if (builder != null) {
						final String[] trackFiles = resources.getStringArray(filesResId);
						final String[] trackTitles = resources.getStringArray(titlesResId);
						final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypeCategories = resources.getStringArray(trackTypesResId);
						// Copying these fields keeps the new playlist's metadata equal to the old
						// one's.
						builder.createdAt = oldPlaylist.createdAt;
						builder.sourceFile = oldPlaylist.sourceFile;
						builder.sourceUri = oldPlaylist.sourceUri;
						builder.extraInfo = oldPlaylist.extraInfo;
						builder.ownerClassName = oldPlaylist.ownerClassName;
						newPlaylist = builder.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypeCategories).build();
					}
				}
			}
			// Checked after build because builder.cancel can be called from the main thread while
			// tracks are added.
			if ((builder != null) && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (newPlaylist != null) {
					final Intent localIntent = new Intent();
					localIntent.setAction(Audio314552_PlaylistManager.ACTION_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, as on load.
					Audio314552_PlaylistManager.setSharedPlaylist(newPlaylist);
					localIntent.putExtra(Audio314552_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
				// Saving starts after ACTION_EXPANDED, so status then moves through SAVING to
				// SAVED or ERROR_SAVING and a second broadcast follows.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, fileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
			return;
		}
		if (Audio314552_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(Audio314552_PlaylistManager.EXTRA_FILENAME);
			// The shared playlist can be null here, and savePlaylist then reports ERROR_SAVING.
			final Playlist playlist = Audio314552_PlaylistManager.getSharedPlaylist();
			savePlaylist(playlist, fileName);
			return;
		}
		if (Audio314552_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
			return;
		}
	}
	
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * The prefix without its trailing dot.
	 */
	private static final String PREFS_NAME = "com.priteren.titanicringtonesoffline.Audio314552" + "." + "PlaylistManager";
	/**
	 * Default maximum age for a load when the intent carries no max-age extra.
	 */
	private static final long LOCAL_PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_BASE = "com.priteren.titanicringtonesoffline.Audio314552" + "." + "PlaylistManager" + ".";
	private static final String BROADCAST_BASE = Audio314552_PlaylistManager.ACTION_BASE + "broadcast" + ".";
	/**
	 * Extras use their own base, unlike actions and broadcasts.
	 */
	private static final String EXTRA_BASE = "com.priteren.titanicringtonesoffline.PlaylistManager.extra.";
	
	/**
	 * The broadcast actions below are sent by this service; the action.* ones are requests handled
	 * in onHandleIntent.
	 */
	public static final String ACTION_NOT_LOADED = Audio314552_PlaylistManager.BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_LOADED = Audio314552_PlaylistManager.BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String ACTION_SAVED = Audio314552_PlaylistManager.BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = Audio314552_PlaylistManager.BROADCAST_BASE + "ERROR";
	public static final String ACTION_EXPANDED = Audio314552_PlaylistManager.BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String ACTION_LOAD = Audio314552_PlaylistManager.ACTION_BASE + "action.LOAD";
	public static final String ACTION_SAVE = Audio314552_PlaylistManager.ACTION_BASE + "action.SAVE";
	public static final String ACTION_EXPAND = Audio314552_PlaylistManager.ACTION_BASE + "action.EXPAND";
	public static final String ACTION_CANCEL = Audio314552_PlaylistManager.ACTION_BASE + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = Audio314552_PlaylistManager.EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = Audio314552_PlaylistManager.EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = Audio314552_PlaylistManager.EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = Audio314552_PlaylistManager.EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = Audio314552_PlaylistManager.EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = Audio314552_PlaylistManager.EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio314552_PlaylistManager.EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = Audio314552_PlaylistManager.EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio314552_PlaylistManager.EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
}
