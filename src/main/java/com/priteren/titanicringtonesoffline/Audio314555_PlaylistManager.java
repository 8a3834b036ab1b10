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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist related
 * tasks in a service on a separate handler thread.
 */
public class Audio314555_PlaylistManager extends IntentService {

	/**
	 * Static, so the cached playlist outlives any one service instance and is shared by every
	 * caller in the process.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand on the main thread cancels these while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Helper method to create an {@link Intent} to load the selected playlist.
	 * 
	 * @param context
	 *            The {@link Context} to use when creating the {@code Intent}.
	 * @param fileName
	 *            The filename of the playlist file to load.
	 * @return An {@code Intent} configured to load the selected playlist.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {

		Intent intent;

		intent = new Intent("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.action.LOAD", null,
				context, Audio314555_PlaylistManager.class);

		intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the age check, so a load started here accepts a file of any
		// age.
		intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Load the playlist from the specified file.
	 * <p>
	 * No playlist is returned if any of the following conditions apply:
	 * </p>
	 * <p>
	 * 1. The file was written more than {@code maxAgeMillis} milliseconds ago
	 * (only checked when {@code maxAgeMillis} is positive)
	 * </p>
	 * <p>
	 * 2. Reading the file was cancelled or failed
	 * </p>
	 * <p>
	 * 3. The file could not be found or read
	 * </p>
	 * 
	 * @param fileName
	 *            The name of the playlist file to load.
	 * @param maxAgeMillis
	 *            The maximum acceptable age of the playlist file in
	 *            milliseconds.
	 * @return A {@link Playlist} loaded from the specified file, or {@code null}
	 *         if it was not loaded.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

		Playlist loaded = null;

		// Kept in a field so onStartCommand and onDestroy can cancel this read while it runs.
		storage = new Playlist.PlaylistLoader();

		if (storage != null) {

			try {

				long now, age;

				// The time is taken before the header is read. A file whose timestamp is later
				// than now gets a negative age, which fails a positive limit.
				now = System.currentTimeMillis();
				storage.load(this, fileName);

				// If the header read was cancelled or failed, the status is left as it was and
				// null is returned.
				if (!storage.isCancelled() && !storage.hasFailed()) {

					age = now - storage.lastModified;

					// If the max age is zero or less assume it is unconstrained
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {

						loaded = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	/**
	 * Get the load status of the playlist manager from the package
	 * shared/persistent preferences.
	 * 
	 * @param contextWrapper
	 *            A {@link ContextWrapper} to use to get the shared preferences.
	 * @return The last load status of the playlist manager.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// A stored value that is not a PlaylistStatus name makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences shared = contextWrapper.getSharedPreferences(
				"com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager", Context.MODE_PRIVATE);

		if ((shared != null) && (shared.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(shared.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Prefix of the intent actions and broadcasts of this service.
	 */
	public static String getPackagePrefix() {
		return "com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.";
	}

	/**
	 * Set the cached instance of the last-loaded playlist.
	 * 
	 * @param loaded
	 *            The last-loaded playlist.
	 */
	static void setLoadedPlaylist(final Playlist loaded) {
		// Replaces whatever EXPAND or LOAD cached. Passing null empties the cache, so a later
		// EXPAND reports ERROR_EXPANDING.
		loadedPlaylist = loaded;
	}

	/**
	 * Save the specified playlist to the specified file.
	 * 
	 * @param playlist
	 *            The playlist to save/serialise to the file.
	 * @param fileName
	 *            The filename of the playlist file.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {

		boolean saved = false;

		// A null playlist, a null name or an empty name all reach the ERROR_SAVING path below.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {

			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);

			if (storage == null) {
				return;
			}

			try {
				storage.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);
				saved = true;

				Intent i = new Intent();
				i.setAction("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", fileName);

				broadcastManager.sendBroadcast(i);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Every save failure ends here: invalid input, or an IOException from the write.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast error
			broadcastError(fileName, null);
		}
	}

	/**
	 * Store the current load status of the playlist manager in the
	 * shared/persistent preferences of the application package.
	 * 
	 * @param status
	 *            The load status to set for the playlist manager.
	 */
	private void setStatus(final PlaylistStatus status) {

		// The status is kept in the field for broadcastError and also stored persistently, because
		// the static getters read it from preferences.
		this.status = status;

		SharedPreferences shared = getSharedPreferences(
				"com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager", Context.MODE_PRIVATE);

		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus sees the new value once this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String expanderPlaylistId) {

		Intent i = new Intent();

		i.setAction("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			i.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", filename);
		}

		if (expanderPlaylistId != null) {
			i.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.PLAYLIST_ID", expanderPlaylistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Getter method for the {@link #loadedPlaylist} cached instance of the
	 * loaded/expanded playlist.
	 * 
	 * @return The last-loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Check whether the playlist manager is busy expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check whether the playlist manager is busy loading a playlist.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING counts as loading and also as saving, because an expand may end by saving the
		// result.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Check whether the playlist manager is busy saving/writing a playlist to
	 * disk.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio314555_PlaylistManager() {
		super("Audio314555_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast this service sends goes through this manager, so it must be set before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish; only a pending or running read is cancelled.
		if ( //
		(status != PlaylistStatus.SAVING) && //
				(storage != null) && //
				(storage.isPending() || storage.isRunning()) //
		) {
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ( //
		(expander != null) && //
				(expander.isPending() || expander.isRunning()) //
		) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(
						"com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is absent. createLoadIntent
				// always sends 0, which means no limit.
				final long maxAgeMillis = intent.getLongExtra(
						"com.priteren.titanicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				Playlist loaded = null;

				if ((fileName == null) || ("".equals(fileName))) {
					// No filename, just broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					// Load the playlist from file
					loaded = loadPlaylist(fileName, maxAgeMillis);

					// Broadcast playlist loaded notification (if we're not busy
					// doing something else)
					if ((cancelled) || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loaded == null) {
						// Broadcast why the playlist was not loaded

						Intent i = new Intent();

						i.setAction("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// The status comes from loadPlaylist, for example STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why no playlist was loaded.
						i.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", fileName);

						broadcastManager.sendBroadcast(i);
					}
					else if (loaded != null) {

						// If i wasn't cancelled and isn't busy with something
						// else, continue to process the playlist

						Intent i = new Intent();

						i.setAction("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// Cache the loaded playlist
						loadedPlaylist = loaded;

						i.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", fileName);
						i.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);

						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if ("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist loaded = loadedPlaylist, expanded = null;

				if (loaded == null) {
					// Nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is captured before expanding so that cancel and error broadcasts can
				// still name the playlist.
				final String loadedPlaylistId = loaded.id;
				// A missing resource-id extra defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
						"com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.priteren.titanicringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.priteren.titanicringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.priteren.titanicringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveFileName = intent.getStringExtra(
						"com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME");

				// An empty file name turns saving off even when it is requested. A null name
				// passes through and savePlaylist reports ERROR_SAVING.
				final boolean save =
						("".equals(saveFileName) ? false : intent.getBooleanExtra(
								"com.priteren.titanicringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				}
				else if (loaded != null) {

					Resources resources = getResources();

					if (resources != null) {

						expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);

						if (expander != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expanded playlist keeps the loaded playlist's format, hash, version,
							// update time and owner.
							expander.format = loaded.format;
							expander.contentHash = loaded.contentHash;
							expander.contentVersion = loaded.contentVersion;
							expander.lastUpdated = loaded.lastUpdated;
							expander.ownerClassName = loaded.ownerClassName;

							expanded =
									expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if ((expander != null) && (expander.isCancelled())) {
					// Cancelled whilst expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				else if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				else {
					// Successfully expanded
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loaded);

					// Broadcast playlist expanded notification
					Intent i = new Intent();

					i.setAction("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);

					// Replace loaded playlist with expanded, cache
					loadedPlaylist = expanded;

					i.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

					broadcastManager.sendBroadcast(i);

					// Saving runs on this same worker thread after the EXPANDED broadcast, so the
					// status moves on to SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expanded, saveFileName);
					}
				}
			}
			else if ("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				Playlist loaded = loadedPlaylist;

				final String fileName = intent.getStringExtra(
						"com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME");

				savePlaylist(loaded, fileName);
			}
			else if ("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {

			String action;

			// IntentService runs onHandleIntent one intent at a time. A cancel is handled here on
			// arrival so it can reach the job already running.
			if ("com.priteren.titanicringtonesoffline.Audio314555.PlaylistManager.action.CANCEL"
					.equals(action = intent.getAction())) {

				cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				Audio314555_PlaylistManager.this.stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
