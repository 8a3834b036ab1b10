/*
 * Shows a fixed list of bundled audio tracks with transport controls, plays them through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * or view its details. onStart binds the player service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so service state reaches the screen only
 * between those two calls. The playlist is either built at once from resource arrays or, when
 * expandable, requested from Audio314556_PlaylistManager, whose answers arrive as broadcasts.
 * Shuffle and repeat modes live in SharedPreferences and are copied onto both the activity's
 * playlist and the service's. Ringtone requests pass through a write-settings check and a storage
 * permission request, keeping the pending type and track index across the asynchronous callbacks.
 */
package com.priteren.titanicringtonesoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport buttons and both the item-click and
 * context-menu listener of the PlaylistAdapter it builds in setupListAdapter, which is why it
 * passes itself three times to the adapter.
 */
public class Audio314556 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	/**
	 * Set by onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. Several handlers
	 * compare it with the no_track string to decide whether a new title may overwrite it, and it
	 * is saved in the instance state so the title survives recreation.
	 */
	private String statusText;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager; it selects the load path in onCreate and enables the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. The first service
     * connection or adapter setup that sees it starts track 0 and then clears it, so the first
     * track is not started again.
     */
    private boolean initialPlayPending;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; a null field means the receiver is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    /**
     * The activity's playlist. It can be replaced by the service's instance when both describe the
     * same playlist, or by the one the playlist manager has just loaded or expanded.
     */
    private Playlist playlist;
	protected LinearLayoutManager layoutManager;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when this is false.
     */
    private boolean refreshNeeded;
    /**
     * Set when progress must be shown but the refresh menu item does not exist yet;
     * onCreateOptionsMenu shows it once the item is created.
     */
    private boolean progressPending;
    /**
     * Refresh menu item whose action view is swapped for a progress bar while the playlist
     * expands; null until the menu is built or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 means no request is waiting for a permission answer. pendingTrackIndex holds the
     * playlist position of that request.
     */
    private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
    /**
     * Label resource id resolved lazily in onCreate; share actions fall back to a listening_to
     * text built from it.
     */
    int sourceId = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Blinks the current time while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
			@Override
			public void run() {
				// Each tick flips the visibility and then inverts blinkVisible, so consecutive
				// ticks alternate between shown and hidden.
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    private AudioService audioService;
    /**
     * serviceConnected is true between onServiceConnected and a disconnect or onStop.
     * bindRequested is set whenever bindService is called; together they keep onStart from binding
     * twice and let onStop unbind a bind that has not connected yet.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * Cache service reference filled by cacheConnection; context-menu download and delete actions
     * use it directly when present and fall back to starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
	private CacheEventListener pendingStatusTask;
    /**
     * Created with the activity, so it posts to the thread that built the activity; fetch
     * callbacks use it to run their dialog changes there.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to the player service. On connect it refreshes the controls, starts the paused
     * blink when needed, reconciles playlists with the service, runs any pending autoplay, and
     * restores the shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName serviceName, IBinder b) {
				// The service comes out of the binder's serviceReference, and every use below
				// checks it for null.
				audioService = (AudioService) ((ServiceBinder) b).serviceReference.get();
				serviceConnected = true;
				// Controls are refreshed before the playlists are reconciled;
				// isServicePlayingPlaylist still compares the service's old playlist at this
				// point.
				updateSeekBarAndControls();
				if (audioService != null) {
					if (isServicePlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
				if (playlist != null) {
					if (audioService != null) {
						Playlist svcPlaylist = audioService.getPlaylist();
						if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
							// When the service already holds the same playlist, the activity
							// adopts the service's instance and gives it to the adapter, so list
							// highlighting and playback share one current index and state.
							if (playlist.isSamePlaylist(svcPlaylist)) {
								playlist = svcPlaylist;
								audioService.resumePosition = 0;
								audioService.setRestorePosition(false);
								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(svcPlaylist);
								}
							}
						} else {
							// A service with no playlist or an empty one receives the activity's
							// playlist, with resume position and restore turned off so playback
							// starts fresh.
							audioService.setPlaylist(playlist);
							audioService.resumePosition = 0;
							audioService.setRestorePosition(false);
						}
						// An explicit autoplay index from the launch intent takes priority over
						// the initial play of track 0; both markers are cleared so a reconnect
						// does not start a track again.
						if (autoPlayTrack >= 0) {
							playTrackAt(autoPlayTrack);
							autoPlayTrack = -1;
							initialPlayPending = false;
						} else {
							if (initialPlayPending) {
								playTrackAt(0);
								initialPlayPending = false;
							}
						}
					}
				}
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				updateShuffleIcon(shuffleMode);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				updateRepeatIcon(repeatMode);
			}

			@Override
			public void onServiceDisconnected(ComponentName serviceName) {
				serviceConnected = false;
			}
		};
    /**
     * Connection to the cache service. On connect it selects a cache file and then loads the
     * activity's cache file, in that order; on disconnect it drops pendingStatusTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName serviceName, IBinder b) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) b).serviceReference.get();
				cacheBound = true;
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.loadCache("Audio314556_cache.dat");
			}
			@Override
			public void onServiceDisconnected(ComponentName serviceName) {
				cacheBound = false;
				pendingStatusTask = null;
			}
		};
    /**
     * Track index to start once the service and playlist are ready; -1 means none. Set from
     * EXTRA_AUTOPLAY_TRACK in onCreate.
     */
    private int autoPlayTrack = -1;
    /**
     * Start values only; applyThemeColors replaces both colors, and the icon updates read them.
     */
    private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Updates the seek bar and current time once, then reposts itself after 1000 ms while the
     * service reports playing, so the loop stops by itself when playback stops. A position of -1
     * is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int pos = audioService.getPosition();
						if (pos != -1) {
							seekBar.setProgress(pos);
							String secsString = TimeFormat.format(pos);
							setCurrentTime(secsString);
						} else {
							seekBar.setProgress(pos);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(this, 1000L);
						}
					}
				}
			}
		};
    /**
     * Switches read by onCreateItemContextMenu and onContextItemSelected to decide which entries
     * appear and which are acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Builds the share text for one item. With a title, any non-empty artist, album and year are
	 * appended in parentheses, comma separated, and the URL follows after a space when the item
	 * has one. Example: title "Hymn", artist "Band", album "Live", no year gives "Hymn (Band,
	 * Live)". Without a title, the URL alone is used. The result is always wrapped in the
	 * listening_to string, even when the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = ((artist != null) && (artist.length() > 0));
				boolean showAlbum = ((album != null) && (album.length() > 0));
				boolean showYear = ((year != null) && (year.length() > 0));
				if (showArtist || showAlbum || showYear) {
					String metadata = title + " (";
					if (showArtist) {
						metadata += artist;
						if (showAlbum) {
							metadata += (", " + album);
						}
						if (showYear) {
							metadata += (", " + year);
						}
					} else if (showAlbum) {
						metadata += album;
						if (showYear) {
							metadata += (", " + year);
						}
					} else if (showYear) {
						metadata += year;
					}
					metadata += ")";
					title = metadata;
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += (item.url);
				}
				nowPlaying = title;
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	/**
	 * trackIndex ends up as the position argument of setRingtoneOfType. Both values are stored
	 * first because the dialog and the permission callback read them later.
	 */
	private void requestRingtonePermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int which) {
										  switch (which) {
											  case Dialog.BUTTON_POSITIVE:
												  ActivityCompat.requestPermissions(Audio314556.this,
																					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
																					pendingRequestType);
												  break;
											  default:
												  // Both the negative button and a cancel clear the
												  // pending request, so a later permission result
												  // finds nothing to act on.
												  pendingRequestType = -1;
												  pendingTrackIndex = -1;
												  break;
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener() {
									  @Override
									  public void onCancel(DialogInterface dialog) {
										  pendingRequestType = -1;
										  pendingTrackIndex = -1;
									  }
								  });
			} else {
				ActivityCompat.requestPermissions(this,
												  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  requestType);
			}
		} else {
			// Values other than 1 to 3 do nothing, but the pending state is still cleared below.
			switch (requestType) {
				case 1:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
    /** Forgets the finished fetch and its item. */
    void clearTrackInfoProgress() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog is shown from its top. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /** Rebuilds the options menu for the new track-info state. */
    void refreshOptionsMenu() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Called from fetch callbacks, which may run off the main thread. The task fields are cleared
     * at once, and the dialog work is posted to the handler. Without a usable result, only the
     * item's title is shown. Otherwise the current song is added to the title after two line
     * separators, and a status block lists online or offline state, listeners, peak, maximum and
     * bitrate. The fields are then set and DLG_TRACK_INFO is shown, and onPrepareDialog copies
     * them into the views.
     */
    void showTrackInfo(final AudioItem item, final PlaybackResult result) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					String shoutcastInfo;
					// A null result or the object returned by PlaybackResult.empty() both lead to
					// the title-only branch; the comparison is by reference.
					if ((result != null) && (result != PlaybackResult.empty())) {
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = (result.getCurrentSong().length() > 0) ?
							(item.title + lineSep + lineSep + result.getCurrentSong()) :
							item.title;
						shoutcastInfo = new StringBuilder()
							.append(getString(result.status != 0 ?
											  R.string.metadata_status_online :
											  R.string.metadata_status_offline)).append(lineSep)
							.append(getString(R.string.metadata_current_listeners,
											  result.currentListeners,
											  result.uniqueListeners)).append(lineSep)
							.append(getString(R.string.metadata_peak_listeners,
											  result.peakListeners)).append(lineSep)
							.append(getString(R.string.metadata_max_listeners,
											  result.maxListeners)).append(lineSep)
							.append(getString(R.string.metadata_bitrate,
											  result.bitrate)).toString();
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Audio314556.DLG_TRACK_INFO);
					isNewTrackInfoHtml(item.url);
				}
			});
		}
    }
    /**
     * Reads the stored mode name and defaults to SEQUENTIAL when nothing is stored.
     * Playlist.ShuffleMode.valueOf throws IllegalArgumentException for an unknown stored name. The
     * fallback to the playlist, then the service, then SEQUENTIAL is reached only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			String shuffleModeStr =
				sp.getString(PREF_PLAYLIST_MODE,
							 Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * True while DLG_TRACK_INFO should be on screen; cleared by its OK button or a cancel, saved
	 * in the instance state, and checked by onPrepareDialog before filling the views.
	 */
	boolean showingTrackInfo;
    /**
     * SHUFFLE keeps the current drawable and uses the active color; SEQUENTIAL and any other mode
     * set the shuffle icon in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = activeColor;
			switch (newMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
    /**
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
     * the mode is SHUFFLE. The service's copy is shuffled only when it is a different instance,
     * because the activity may have adopted the service's object and a second shuffle would
     * reorder it again. The mode is then persisted with a synchronous commit, and a toast is shown
     * only for a non-empty text; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist svcPlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null) ?
					(!svcPlaylist.isSameInstance(playlist)) :
					true) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE,
								 shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
    /**
     * OFF and unknown modes use the plain repeat icon in the inactive color, ONE_TRACK uses the
     * repeat-one icon, and ALL_TRACKS uses the plain icon; the final setColorFilter decides the
     * visible tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color = activeColor;
			switch (repeatMode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this,
																   R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
    /**
     * The service, the activity's playlist, the icon and the stored preference are each updated,
     * so getRepeatMode and the menu checks agree with the new mode afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE,
								 repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
    /**
     * One click listener serves both buttons and tells them apart by `which`; the cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
    /**
     * The view is looked up once and cached; the lookup is repeated only while it is still null.
     */
    private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and, for the ringtone type, the device has telephony. Each failed
     * check shows a long toast naming the reason. When all pass, SetRingtoneService is started
     * with the item, the playlist's audio folder and the RingtoneManager type; its outcome comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream,
												 getTypeLabel(type)),
									   Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this,
										   R.string.unable_to_set_ringtone_on_wifi,
										   Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio314556.this, SetRingtoneService.class);
							intent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getTypeLabel(type)),
						   Toast.LENGTH_LONG).show();
		}
	}
    /**
     * Lazily looked up like totalTimeView; the blink timer and stopBlinking also use the cached
     * view.
     */
    private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
    /**
     * Contents of the track-info dialog. They are filled by showTrackInfo or the metadata
     * callback, copied into the views by onPrepareDialog, and saved and restored with the instance
     * state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * URL that isNewTrackInfoHtml treats as already failed; restored from the instance state.
     * volatile because it can be read from fetch callbacks.
     */
    volatile String lastBadHtml;
    /**
     * Fetch running for the track-info dialog; cancelled when its progress dialog is cancelled or
     * the activity is destroyed.
     */
    FetchTask trackInfoTask;
    /**
     * Item whose info is being fetched. A non-null value is saved in the instance state and makes
     * onCreate treat a track-info request as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and callers pass only those three.
     */
    private String getTypeLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}
    /**
     * A missing TelephonyManager counts as able to telephone; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean canTelephone =
			(tm != null) ? (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
		return canTelephone;
	}
    /**
     * statusText is updated before the view lookup, so it records the title even when the view
     * does not exist.
     */
    private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}
    /**
     * The intent carries only resource ids and a file name, so the empty playlist descriptor (id,
     * expansion mode, stored shuffle and repeat modes, owner class) is handed to the manager
     * through the static setCurrentPlaylist before the service starts. The manager answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast, and refresh progress shows until one of them hides
     * it.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.action.EXPAND",
									 null,
									 getApplicationContext(),
									 Audio314556_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.id = "Audio314556/playlist_794984_417767_314556";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist pendingPlaylist = builder.build();
		Audio314556_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
		pmIntent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILES_RES_ID",
						  R.array.Audio314556_track_files);
		pmIntent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.TITLES_RES_ID",
						  R.array.Audio314556_track_titles);
		pmIntent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						  R.array.Audio314556_track_descriptions);
		pmIntent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						  R.array.Audio314556_track_types);
		pmIntent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME",
						  "Audio314556_playlist.json");
		pmIntent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						  true);
        startService(pmIntent);
        showRefreshProgress();
    }
    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. The list then
     * scrolls to the saved index, from getPreferences and not from the shared getPrefs file. When
     * the service is bound, pending autoplay starts only if the service is stopped, or paused on a
     * different playlist. Example: autoPlayTrack 3 with the service paused on this same playlist
     * plays nothing, but autoPlayTrack is still reset to -1. Requires recyclerView, as it returns
     * early without one.
     */
    private void setupListAdapter() {
        if (recyclerView == null) {
			return;
		}
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter contentAdapter =
				new PlaylistAdapter(this, this, this,
										 playlist, R.layout.audio_list_row_audio314556);
            recyclerView.setAdapter(contentAdapter);
        } else {
            PlaylistAdapter contentAdapter =
				(PlaylistAdapter) recyclerView.getAdapter();
            if (contentAdapter != null) {
                contentAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs =
			getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex =
				prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameOrder = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !sameOrder)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (!initialPlayPending) {
						// Nothing is pending, so the service is left as it is.
						return;
					}
					boolean sameOrder = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !sameOrder)) {
						playTrackAt(0);
					}
				}
				initialPlayPending = false;
			}
		}
	}
    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * per-activity file that getPreferences returns.
     */
    private SharedPreferences getPrefs() {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_ACTIVITY_NAME,
								 Context.MODE_PRIVATE);
		return prefs;
	}
    /**
     * Same lookup as getShuffleMode, defaulting to OFF; valueOf throws IllegalArgumentException
     * for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			String repeatModeStr =
				sp.getString(PREF_REPEAT_MODE,
							 Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), and, when a
     * playlist exists, its player state name and current index. Runs on pause and before a manual
     * refresh.
     */
    private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
    /**
     * True when the service holds the same playlist as the activity, whether or not it is playing.
     * Most UI updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isActive =
			(audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist());
        return isActive;
    }
    /**
     * Below Android M the write-settings permission needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Audio314556.this);
		}
		return canWrite;
	}
    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist. maxAge is DEFAULT_PLAYLIST_AGE_THRESHOLD or 0, depending on
     * the caller.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent pmIntent = new Intent("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.action.LOAD",
									 null,
									 Audio314556.this,
									 Audio314556_PlaylistManager.class);
		pmIntent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME",
						  "Audio314556_playlist.json");
		pmIntent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						  maxAge);
        startService(pmIntent);
    }
    /**
     * Before the options menu exists, the request is remembered in progressPending;
     * onCreateOptionsMenu calls this again once refreshMenuItem is set.
     */
    private void showRefreshProgress() {
        boolean showProgress = true;
        if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			showProgress = false;
        }
        progressPending = showProgress;
    }
    /**
     * Also clears progressPending, so a menu built later does not bring the progress bar back.
     */
    private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}
    /**
     * Looks up the seek bar again on each call. When the service holds this playlist and has a
     * track, it sets max to the duration, shows position and duration (0:00 for -1), and starts
     * progressRunnable if playing. The title is replaced only when no title view is cached, no
     * status exists, or no_track is shown, so other text stays. A user drag seeks the service only
     * while it still holds this playlist. Otherwise every control is reset to its idle state.
     */
    private void updateSeekBarAndControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((trackTitleView == null) ||
						(statusText == null) ||
						(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String posString = "0:00";
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						posString = TimeFormat.format(pos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(posString);
					String durationString = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						durationString = TimeFormat.format(duration);
					}
					setTotalTime(durationString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar skbar, int position, boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									if (isServicePlayingPlaylist()) {
										audioService.seekTo(position);
									}
									String secsString =
										TimeFormat.format(position);
									setCurrentTime(secsString);
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar skbar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar skbar) {
						}
					});
				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
    /**
     * Like expandPlaylist, the playlist goes to the manager through the static setter before the
     * SAVE intent starts; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.action.SAVE",
									 null,
									 this,
									 Audio314556_PlaylistManager.class);
        pmIntent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME",
						  "Audio314556_playlist.json");
        Audio314556_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }
    /**
     * -1 means the color is derived from the toolbar theme's primary color; if that theme
     * attribute resolves to 0, activeColor keeps its previous value. inactiveColor is the theme's
     * secondary color for activeColor, or activeColor itself without a theme. Transport buttons,
     * title and times get the active color, and the shuffle and repeat indicators the inactive
     * one, until updateShuffleIcon or updateRepeatIcon recolor them.
     */
    private void applyThemeColors(int newColor) {
		if (newColor == -1) {
			int themeStyle =
				ThemeUtils.resolveResourceId(this,
										 R.attr.toolbar_theme);
			if (themeStyle != 0) {
				activeColor =
					ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this,
																			   themeStyle));
			}
		} else {
			activeColor = newColor;
		}
		inactiveColor = activeColor;
		int themeStyle =
			ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeStyle != 0) {
			inactiveColor =
				ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeStyle),
									   activeColor);
		}
		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
    /**
     * Started when playback is paused; stopBlinking ends it.
     */
    private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
    /**
     * Restores visibility after stopping, so a blink cycle cannot leave the time hidden. The timer
     * is stopped only when the time view has already been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * The pause button shows only when activeState is true and the service holds this playlist;
     * otherwise the play button shows. Example: activeState true while the service plays another
     * playlist still shows play.
     */
    private void updatePlayControls(boolean activeState) {
		boolean serviceIsActive =
			activeState && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceIsActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceIsActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}
    // Keeps the service's playlist position in step with a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
		// At both call sites the activity's playlist field has already been set to newPlaylist, so
		// the matches test compares the service's playlist with the new one. A service holding an
		// unrelated playlist keeps it, as the method returns early. Otherwise the service's index
		// is kept when its item is the service's current item, or found again in the new list by
		// item and then by URL. The index is applied only if valid. The new playlist then takes
		// the service's state and is given to the service with resume position 0.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// Called before the playlist comparisons below.
				Playlist.ensureLoaded();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = svcPlaylist.getCurrentIndex();
					if ((newIndex == -1) ||
						!AudioItem.areSame(svcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem svcItem = audioService.getCurrentItem();
						if (svcItem != null) {
							newIndex = newPlaylist.indexOf(svcItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfSource(svcItem.url);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}
    /**
     * Takes the item from the adapter, not the playlist, and acts only when the item and the
     * service exist. The service gets the playlist and a play intent for the index. trackTitleView
     * is reset so the next title update looks the view up again. If the service is not connected,
     * the same intent is used to bind and the UI refresh waits for onServiceConnected.
     * recyclerView must already exist.
     */
    private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setRestorePosition(false);
			Intent intent =
				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBarAndControls();
		}
	}
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314556_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Class names of possible parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Delegates to the shared parentResolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return (parentResolver.isReachable(this, "material"));
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * A non-null URL counts as new unless it equals lastBadHtml; with lastBadHtml null, every
     * non-null URL is new.
     */
    private boolean isNewTrackInfoHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}
    /**
     * Empty and null messages are ignored; otherwise the single toast is created once, given the
     * text and shown.
     */
    private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
    /**
     * Stores the pending request like requestRingtonePermission, then asks for confirmation. The
     * positive button opens the system write-settings screen for this app's package, whose return
     * is handled in onActivityResult under WRITE_SETTINGS_ACTIVITY_REQCODE. The negative button
     * and a cancel clear the pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(DialogInterface dialog, int which) {
								  switch (which) {
									  case Dialog.BUTTON_POSITIVE:
										  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										  intent.setData(Uri.parse("package:com.priteren.titanicringtonesoffline"));
										  startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_REQCODE);
										  break;
									  default:
										  pendingRequestType = -1;
										  pendingTrackIndex = -1;
										  break;
								  }
							  }
						  },
						  new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel(DialogInterface dialog) {
								  pendingRequestType = -1;
								  pendingTrackIndex = -1;
							  }
						  });
	}
    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist, reapply the stored modes, sync with the service, rebuild the adapter and
     * refresh the icons. NOT_LOADED falls back to expanding. ERROR hides the refresh progress only
     * for an expansion failure. PlaylistStatus.valueOf throws for an unknown status name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean attachToService = true;
				// Decided before the playlist field is replaced: the service is attached only if
				// it exists and either holds no playlist or holds the same playlist as the old
				// activity playlist.
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio314556_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupListAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, with the stored modes applied, is written back through
					// the manager.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBarAndControls();
					// Resumes the blinking time when the service is paused on this playlist.
					if ((audioService != null) && isServicePlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachToService = true;
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio314556_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupListAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Runs even when the manager had no playlist to give, so the progress bar does not
				// stay up.
				hideRefreshProgress();
			} else if ("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr =
					intent.getStringExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context rcvContext, Intent intent) {
		}
	}
    /**
     * Handles the player service's broadcasts, and only while the service holds this activity's
     * playlist. STATE_CHANGED updates controls, blinking, progress and title, and then refreshes
     * the list. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context rcvContext, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.priteren.titanicringtonesoffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr =
					intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.STATE");
				intent.getIntExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing shows the pause button ahead of playback and resets progress to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBarAndControls();
						updatePlayControls(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayControls(false);
						stopBlinking();
						// Clears the title on stop, unless no_track is already shown.
						if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.priteren.titanicringtonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition =
						intent.getIntExtra("com.priteren.titanicringtonesoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					String secsString = TimeFormat.format(newPosition);
					setCurrentTime(secsString);
				}
			} else if ("com.priteren.titanicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text that arrives while the service is
				// stopped and a title other than no_track is shown becomes "", matching the title
				// clearing on Stopped.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.priteren.titanicringtonesoffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.priteren.titanicringtonesoffline.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context rcvContext, Intent intent) {
			String action = intent.getAction();
			if ("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.priteren.titanicringtonesoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
    /**
     * Runs on a background thread and reads the owner's fields directly, so owner must be set
     * before execute. For each tracked URL it checks the cache entry against the file on disk.
     * Saved entries whose file is missing become unsaved. DOWNLOADED entries become saved when the
     * file exists and NONE otherwise. When cache storage is unavailable, no file counts as found,
     * so those repairs apply to every such entry. It returns a Boolean telling whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio314556 owner;
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist == null) {
				return changed;
			}
			if (owner.audioCacheService == null) {
				return changed;
			}
			boolean cacheEnabled = CacheSettings.isStorageAvailable();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			int count = 0;
			String url;
			if (owner.audioService != null) {
				boolean matches = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
				AudioItem callerItem = null;
				// When the service plays another playlist, an empty item stands in as the current
				// one; matches is then false, so no entry is marked as playing.
				if (matches) {
					callerItem = owner.audioService.getCurrentItem();
				} else {
					callerItem = AudioItem.empty();
				}
				count = owner.playlist.size();
				for (int i = 0 ; i < count ; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item =
						owner.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					url = item.url;
					boolean sameTrack = item.matches(callerItem);
					boolean hasTrack = owner.audioCacheService.isTracked(url);
					CacheItem cacheItem = null;
					CacheItem.CacheState cacheState;
					if (hasTrack) {
						cacheItem = owner.audioCacheService.getCacheItem(url);
						if (cacheItem.saved) {
							boolean fileFound = false;
							if (cacheEnabled &&
								(owner.audioCacheService != null) &&
								(cacheItem.filePath != null) &&
								(cacheItem.filePath.length() > 0)) {
								String filePath =
									owner.audioCacheService.getCachedPath(cacheItem.filePath);
								File cacheFile = new File(filePath);
								if (cacheFile.exists()) {
									fileFound = true;
								}
							}
							if (!fileFound) {
								owner.audioCacheService.setSaved(url, false);
								changed = true;
							}
						} else {
							cacheState = cacheItem.state;
							if (cacheState == CacheItem.CacheState.DOWNLOADED) {
								boolean fileFound = false;
								if (cacheEnabled &&
									(owner.audioCacheService != null) &&
									(cacheItem.filePath != null) &&
									(cacheItem.filePath.length() > 0)) {
									String filePath =
										owner.audioCacheService.getCachedPath(cacheItem.filePath);
									File cacheFile = new File(filePath);
									if (cacheFile.exists()) {
										fileFound = true;
									}
								}
								if (fileFound) {
									owner.audioCacheService.setSaved(url, true);
								} else {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
						cacheState = cacheItem.state;
						// With auto-download on, queued entries start downloading if the item is
						// downloadable and not a live stream. Entries still marked PLAYING or
						// STREAMING that are not the service's current track are set to STOPPED.
						if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
							if (item.isDownloadable()) {
								if (!item.type.isLiveStream()) {
									owner.audioCacheService.download(item.url);
								}
							}
						} else {
							if ((cacheState == CacheItem.CacheState.PLAYING) ||
								(cacheState == CacheItem.CacheState.STREAMING)) {
								if (!(matches && sameTrack)) {
									owner.audioCacheService.setStatus(url,
																	  CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
					}
					// The service's current track is marked STREAMING or PLAYING while playing,
					// and PAUSED while paused. This also runs for URLs the cache does not track.
					if (matches && sameTrack) {
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) {
								owner.audioCacheService.setStatus(url,
																  CacheItem.CacheState.STREAMING);
							} else {
								owner.audioCacheService.setStatus(url,
																  CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (owner.audioService.isPaused()) {
							owner.audioCacheService.setStatus(url,
															  CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without a service only the file checks run; entries needing no change `continue`
				// so they do not set changed.
				count = owner.playlist.size();
				for (int i = 0 ; i < count ; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item =
						owner.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					url = item.url;
					boolean hasTrack = owner.audioCacheService.isTracked(url);
					if (hasTrack) {
						CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
						if (cacheItem.saved) {
							boolean fileFound = false;
							if (cacheEnabled &&
								(owner.audioCacheService != null) &&
								(cacheItem.filePath != null) &&
								(cacheItem.filePath.length() > 0)) {
								String filePath =
									owner.audioCacheService.getCachedPath(cacheItem.filePath);
								File cacheFile = new File(filePath);
								if (cacheFile.exists()) {
									fileFound = true;
								}
							}
							if (!fileFound) {
								owner.audioCacheService.setSaved(url, false);
							} else {
								continue;
							}
						} else {
							CacheItem.CacheState cacheState =
								cacheItem.state;
							if (cacheState == CacheItem.CacheState.DOWNLOADED) {
								boolean fileFound = false;
								if (cacheEnabled &&
									(owner.audioCacheService != null) &&
									(cacheItem.filePath != null) &&
									(cacheItem.filePath.length() > 0)) {
									String filePath =
										owner.audioCacheService.getCachedPath(cacheItem.filePath);
									File cacheFile = new File(filePath);
									if (cacheFile.exists()) {
										fileFound = true;
									}
								}
								if (fileFound) {
									owner.audioCacheService.setSaved(url, true);
								} else {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
						}
						changed = true;
					}
				}
			}
			return changed;
		}
		@Override
		protected void onPostExecute(Object changed) {
			// Results that arrive after cancellation are dropped; otherwise the list is redrawn
			// only when the background pass reported a change.
			if (!isCancelled()) {
				if (((Boolean) changed).booleanValue()) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}
    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in int arithmetic before
     * widening to long.
     */
    private static final long DEFAULT_PLAYLIST_AGE_THRESHOLD =
        (1 * (24 * (60 * (60 * 1000))));
    /**
     * The first two keys live in the getPrefs file, the next three in the per-activity
     * getPreferences file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_ACTIVITY_NAME =
        "com.priteren.titanicringtonesoffline.AudioActivity";
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Launch extra giving a track index to start; -1 when absent.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    private static final int WRITE_SETTINGS_ACTIVITY_REQCODE = 50;
    /**
     * Each value is both a requestType for requestRingtonePermission and the storage permission
     * request code; the values 1 to 3 also match the context-menu group ids for the same actions.
     */
    private static final int REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE = 2;
    private static final int REQUEST_ALARM_WRITE_EXTERNAL_STORAGE = 3;
    /**
     * After the write-settings screen returns, the request restarts with the pending values if the
     * permission was granted, which leads on to the storage permission check; otherwise the
     * pending values are cleared. Other request codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_ACTIVITY_REQCODE:
				if (canWriteSettings()) {
					if ((pendingRequestType != -1) &&
						(pendingTrackIndex != -1)) {
						requestRingtonePermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Managed dialogs are built once per id and reused until removeDialog. DLG_TRACK_INFO inflates
	 * its view into trackInfoView for onPrepareDialog to fill. The OK button and cancel both clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DLG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DLG_GETTING_TRACK_INFO:
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the running fetch with
							// interruption and removes the dialog, so the next showDialog builds a
							// fresh one.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DLG_GETTING_TRACK_INFO);
							}
						}
					});
				dialog = progDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		localBroadcastManager =
			LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio314556_activity_title);
		ViewStub placeholder =
			(ViewStub) findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout instead of
			// taking one from the stub.
			placeholder.setInflatedId(View.NO_ID);
			View inflated = placeholder.inflate();
			if (inflated == null) {
				// Hides the stub if inflation produced no view.
				placeholder.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button =
			(ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not resize the RecyclerView, so it may skip remeasuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (sourceId == -1) {
			sourceId = ThemeColors.getLabelId(this);
		}
		boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			// A saved in-flight fetch item marks track info as pending, even if the dialog itself
			// was not showing.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle =
				savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum =
				savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist =
				savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear =
				savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast =
				savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
				savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
				savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText =
				savedInstanceState.getString(STATE_STATUS_TEXT);
			// The saved title is shown at once, before the service reports anything.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending =
				savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded =
				savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable =
				savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
		boolean fromNotification = false;
        if (intent != null) {
			autoPlayTrack =
				intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A restore or a notification launch resumes the existing playback instead of starting the
        // first track.
        initialPlayPending = ((savedInstanceState == null) && !fromNotification);
        // Unless the manager is busy loading or expanding, an expandable list is loaded
        // asynchronously, and a fixed list is built right away from the resource arrays.
        if (!Audio314556_PlaylistManager.isLoading(this)) {
            playlistExpandable =
				Playlist.isExpandable(this,
							  R.array.Audio314556_track_types,
							  R.array.Audio314556_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // While track info is showing or pending, 0 is passed instead of the one-day
                // threshold.
                boolean allowFetch = (!showingTrackInfo && !trackInfoPending);
                long maxAge = allowFetch ? DEFAULT_PLAYLIST_AGE_THRESHOLD : 0;
                startPlaylistLoad(maxAge);
            } else {
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
				builder.id = "Audio314556/playlist_794984_417767_314556";
				builder = builder.fromResources(this,
											 R.array.Audio314556_track_files,
											 R.array.Audio314556_track_titles,
											 R.array.Audio314556_track_descriptions,
											 R.array.Audio314556_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				setupListAdapter();
            }
        } else {
            // While the manager is busy, only the flags are recomputed, and only on a fresh start;
            // the playlist itself comes later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
								  R.array.Audio314556_track_types,
								  R.array.Audio314556_track_files);
				refreshNeeded = playlistExpandable;
            }
            if (Audio314556_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout =
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean containsActionItems =
			super.onCreateOptionsMenu(inflater, menu, false);
        return containsActionItems;
    }
    /**
     * The running fetch is cancelled and the service reference dropped before the superclass
     * teardown.
     */
    @Override
    protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
        super.onDestroy();
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId =
				view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent =
						new Intent(audioService.getPlayAction(),
								   null, Audio314556.this, audioService.getClass());
                    intent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX",
									(playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE",
									0);
					startService(intent);
					getEventName();
					Audio314556.this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
						new Intent(audioService.getPauseAction(),
								   null, Audio314556.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
						new Intent(audioService.getStopAction(),
								   null, Audio314556.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent =
						new Intent(audioService.getPreviousAction(),
								   null, Audio314556.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            } else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent =
						new Intent(audioService.getNextAction(),
								   null, Audio314556.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            } else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								   getString(R.string.audio_shuffle_is_off));
				}
            } else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									  getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									  getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
									  getString(R.string.repeat_is_off));
						break;
				}
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		Intent intent = null;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
        String title;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
				getEventName();
				Audio314556.this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
            case R.id.share:
				title = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
						!nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ThemeColors.resolveString(this, sourceId));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
            case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
            case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		switch (id) {
			case DLG_GETTING_TRACK_INFO:
				final AudioItem item = trackInfoItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DLG_GETTING_TRACK_INFO);
								}
							});
					}
					return;
				}
				if (item.type.isLiveStream()) {
					if (isNewTrackInfoHtml(item.url)) {
						trackInfoItem = item;
						DownloadCallback.ResultListener fetchCallback =
							new DownloadCallback.ResultListener() {
								@Override
								public void onResult(PlaybackResult fetchResult) {
									showTrackInfo(item, fetchResult);
								}
								@Override
								public void onError(String url, int errorCode) {
									showTrackInfo(item, PlaybackResult.empty());
								}
							};
						DownloadCallback fetchTask =
							new DownloadCallback(fetchCallback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, PlaybackResult.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback listener =
					new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null TrackInfo is handled as an error, which only closes the
							// progress dialog.
							if (info == null) {
								onErrorOccurred();
							} else {
								onMetadataAvailable(info.title, item.description, info.artist, info.album, info.year);
							}
						}

						public void onMetadataAvailable(final String title, final String description,
														final String artist, final String album, final String year) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DLG_GETTING_TRACK_INFO);
											// An empty fetched title falls back to the item's own
											// title; a missing artist, album or year becomes "".
											trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
											trackInfoArtist = (artist != null) ? artist : "";
											trackInfoAlbum = (album != null) ? album : "";
											trackInfoYear = (year != null) ? year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DLG_TRACK_INFO);
										}
									});
							}
						}
						public void onErrorOccurred() {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DLG_GETTING_TRACK_INFO);
										}
									});
							}
						}
					};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String assetName =
							item.url;
						// The playlist's audio folder, when non-empty, prefixes the asset name:
						// url "a.mp3" in folder "sounds" opens "sounds/a.mp3".
						String folder =
							playlist != null ? playlist.audioFolder : null;
						if ((folder != null) && (!("".equals(folder)))) {
							assetName = folder + "/" + assetName;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DLG_GETTING_TRACK_INFO);
									}
								});
						}
					}
					return;
				}
				HttpFetchTask urlTask = new HttpFetchTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.url});
				break;
			case DLG_TRACK_INFO:
				// Each section's heading, divider line and text are shown only for a non-empty
				// value and hidden otherwise; an empty or null title shows track_has_no_title.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (tv != null) {
							if (trackInfoTitle != null) {
								if (trackInfoTitle.length() > 0) {
									tv.setText(trackInfoTitle);
								} else {
									tv.setText(getString(R.string.track_has_no_title));
								}
							} else {
								tv.setText(getString(R.string.track_has_no_title));
							}
						}
						View artistHeading =
							trackInfoView.findViewById(R.id.artist_heading);
						View artistLine =
							trackInfoView.findViewById(R.id.artist_line);
						TextView artistText =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) &&
							(trackInfoArtist.length() > 0)) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
						View albumHeading =
							trackInfoView.findViewById(R.id.album_heading);
						View albumLine =
							trackInfoView.findViewById(R.id.album_line);
						TextView albumText =
							(TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) &&
							(trackInfoAlbum.length() > 0)) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
						View yearHeading =
							trackInfoView.findViewById(R.id.year_heading);
						View yearLine =
							trackInfoView.findViewById(R.id.year_line);
						TextView yearText =
							(TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) &&
							(trackInfoYear.length() > 0)) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) &&
							(trackInfoShoutcast.length() > 0)) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
						View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText =
							(TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) &&
							(trackInfoDescription.length() > 0)) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								/* Restore the saved scroll position */
								ScrollView scroller =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroller != null) {
									final ScrollView scrollView = scroller;
									// Posted, so the scroll happens after the new text has been
									// laid out.
									scrollView.post(new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
		}
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem =
			menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu =
				shuffleItem.getSubMenu();
			if (subMenu != null) {
				int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem =
					subMenu.findItem(menuId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem =
			menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu =
				repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId =
					R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem =
					subMenu.findItem(menuId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
        boolean containsActionItems =
			super.onPrepareOptionsMenu(menu);
		return containsActionItems;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case REQUEST_ALARM_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
    /**
     * For an expandable playlist, the ad is refreshed, and then the manager's status decides what
     * happens: EXPANDED expands again, SAVED reloads with the one-day threshold, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status =
				Audio314556_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DEFAULT_PLAYLIST_AGE_THRESHOLD);
			}
		}
	}
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY =
						scrollView.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent =
				new Intent("com.priteren.titanicringtonesoffline.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.priteren.titanicringtonesoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.priteren.titanicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.priteren.titanicringtonesoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.priteren.titanicringtonesoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.priteren.titanicringtonesoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.priteren.titanicringtonesoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.priteren.titanicringtonesoffline.Audio314556.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBarAndControls();
    }
    @Override
    protected void onStop() {
        super.onStop();
		// An expandable list is written when the activity stops, unless the manager is already
		// saving or expanding it.
		if (playlistExpandable) {
			if (!Audio314556_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceConnected || bindRequested) {
			unbindService(playerConnection);
			// A pending bind is unbound as well, and both flags are reset.
			serviceConnected = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
    }
    @Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout musicControls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Only raises retainingConfig and returns the superclass value unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		Object retainValue =
			super.onRetainCustomNonConfigurationInstance();
		return(retainValue);
	}
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout =
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}
    /**
     * Negative positions are ignored; any other position is played through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		Audio314556.getEventName();
		Audio314556.this.getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6,
							 position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasTelephony()) {
						menu.add(1,
								 position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2,
							 position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3,
							 position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4,
							 position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		boolean logEvent = false;
		final int itemId =
			item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6:
				if (playlist != null) {
					final AudioItem listItem =
						playlist.getItem(itemId);
					if (listItem != null) {
						listItem.type.isLiveStream();
						trackInfoItem = listItem;
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_ALARM_WRITE_EXTERNAL_STORAGE, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_WRITE_EXTERNAL_STORAGE, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null) {
							String message = buildNowPlayingText(listItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
													ThemeColors.resolveString(this, sourceId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(itemId);
					if ((listItem != null) && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
						// The download is given a PendingIntent that later starts AudioService
						// playback of this index. It carries the playlist id, the manager prefix
						// and a pending load intent for the playlist file, so the service can
						// reload the playlist itself. The bound cache service is used when
						// present, and a DOWNLOAD intent otherwise.
						int cbId = RequestCodes.nextRequestCode();
						Playlist pl = playlist;
						String title = listItem.title;
						Intent playIntent =
							new Intent("com.priteren.titanicringtonesoffline.audio.action.PLAY", null,
									   this, AudioService.class);
						playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX",
											Audio314556_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TITLE", title);
						}
						Intent loadIntent =
							Audio314556_PlaylistManager.createLoadIntent(this, "Audio314556_playlist.json");
						playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
						PendingIntent callback =
							PendingIntent.getService(this, cbId, playIntent, 0);
						if (callback != null) {
							if (audioCacheService != null) {
								audioCacheService.download(listItem.url, false, true, callback);
							} else {
								Intent svcIntent =
									new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DOWNLOAD", null,
											   getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", listItem.url);
								svcIntent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", true);
								svcIntent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY_INTENT", callback);
								startService(svcIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(Audio314556.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(itemId);
					if ((listItem != null) && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(listItem.url);
						} else {
							Intent svcIntent = new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DOWNLOAD", null,
														  getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI",
											   listItem.url);
							svcIntent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", false);
							startService(svcIntent);
						}
					}
				}
				break;
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem listItem = playlist.getItem(itemId);
					if (listItem != null) {
						audioCacheService.cancelDownload(listItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(itemId);
				logEvent = true;
				break;
			case 16:
				// Pause and stop act only when the service holds this playlist and the selected
				// row is its current track.
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setRestorePosition(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setRestorePosition(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean needRefresh = false;
					// For the current track, the service seeks to 0 and the cached progress is
					// reset. For any other row, only the cached progress is reset, and only when
					// the cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.resumePosition = 0;
						audioService.setRestorePosition(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(itemId);
					if (listItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(listItem.url);
						} else {
							Intent deleteReq =
								new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DELETE", null,
										   getApplicationContext(), AudioCacheService.class);
							deleteReq.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI",
											   listItem.url);
							startService(deleteReq);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (logEvent) {
			getEventName();
			Audio314556.this.getActivityTitleForAnalytics();
		}
		return true;
    }
    /**
     * Returns "audio_event", the lowercased "Audio" with "_event" appended.
     */
    private static String getEventName() {
		String lcName =
			"Audio".toLowerCase();
		String eventName =
			lcName + "_event";
		return eventName;
    }
}
