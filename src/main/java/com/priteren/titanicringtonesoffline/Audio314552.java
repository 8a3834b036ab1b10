/*
 * Runs the audio playlist screen: it shows a list of tracks and a player control strip, and it
 * drives playback through a bound AudioService. onCreate either builds a fixed Playlist from
 * resource arrays or asks Audio314552_PlaylistManager to load or expand one, and that answer comes
 * back through PlaylistManagerReceiver. onStart binds the player service and registers three local
 * broadcast receivers, and onStop undoes both. When the service connects, the activity's playlist
 * and the service's playlist are brought into line and any pending auto-play runs. After that,
 * service broadcasts keep the seek bar, time labels, title and play/pause buttons current. Repeat
 * and shuffle modes are kept in a named preferences file, and the list position is kept in the
 * activity's own preferences.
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
 * The activity is its own click listener for the control strip and its own row click and
 * context-menu listener for PlaylistAdapter, so each of those callbacks routes by view id or menu
 * group.
 */
public class Audio314552
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean defaultFlag;
    /**
     * A single checker is shared by every instance of the class. isParentReachable queries it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private boolean alarmEnabled;
    private AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection cacheConnection;
    private ServiceConnection playerConnection;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * defaultIconColor colors play, pause, prev, next, the title and both time labels, and marks
     * shuffle and repeat as on. alternateIconColor marks those two indicators as off.
     * applyToolbarTheme sets both.
     */
    private int defaultIconColor;
    private int alternateIconColor;
    /**
     * shareMenuVisible decides whether the toolbar share item stays in the options menu.
     * shareEnabled, ringtoneEnabled, notificationEnabled and alarmEnabled decide which row
     * context-menu entries are added and whether a selected entry acts.
     */
    private boolean shareMenuVisible;
    private boolean shareEnabled;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    /**
     * Comes from the binder in playerConnection and is cleared in onDestroy. Nearly every control
     * path checks it for null first, because clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    /**
     * Flipped on each blinker tick, and it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible;
    private TextView trackTitleView;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved under StatusText, and refreshPlaybackUi and the broadcast receiver compare it with the
     * no_track string before they replace or clear it.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private Blinker blinkTask;
    /**
     * Cancelled with interruption and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means unresolved. onCreate fills it from ThemeColors.getLabelId, and the share paths use
     * it for their fallback text.
     */
    int sourceStringId;
    /**
     * These two fields park a ringtone request while a permission is pending. pendingRequestCode
     * holds the context-menu group (1 to 3), and -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists and survives
     * recreation through the NeedRefreshAction key.
     */
    private boolean refreshNeeded;
    /**
     * Set when a spinner was asked for before the refresh menu item existed, so that
     * onCreateOptionsMenu shows it later. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    private PlayerType preferredPlayerType;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect. serviceBinding is
     * true from bindService until onStop, so onStart does not bind a second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set only by onCreateOptionsMenu and only while refreshNeeded is true. Otherwise it is null,
     * and the spinner methods fall back to progressRunning.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand
     * instead of building it locally. It decides whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set when a configuration-change instance is retained and reset on every onPause.
     */
    private boolean retainedInstance;
    /**
     * The activity's playlist. onServiceConnected can swap it for the service's own instance when
     * both are the same playlist, and the manager receiver can replace it with the shared loaded
     * or expanded playlist.
     */
    private Playlist playlist;
    private boolean cacheBound;
    private CacheEventListener pendingCacheCheck;
    /**
     * autoPlayTrack is the AutoPlayTrack intent extra, with -1 meaning none. autoPlayPending asks
     * for track 0 instead. Whichever of onServiceConnected or refreshList first has both a
     * playlist and a service consumes and clears them.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private int displayRotation;
    /**
     * The scroll offset and strings shown by the track-info dialog (id 2). onSaveInstanceState
     * saves them and onCreate restores them, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose information is being fetched for the progress dialog (id 3). It is parcelled
     * as GettingTrackInfo, and on restore its presence makes onCreate load the playlist with a max
     * age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * isNewHtml compares stream URLs against this value. It is saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Fetch
     * callbacks post dialog and field updates through it.
     */
    private final Handler handler = new Handler();
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * each completion path sets it back to null.
     */
    FetchTask currentTask;
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    static {
        defaultFlag = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    public Audio314552() {
        // Both colors start equal. applyToolbarTheme(-1), called at the end of onCreate, replaces
        // them when the theme supplies a toolbar_theme, and onToolbarSwatchReady can replace them
        // later.
        alternateIconColor = defaultIconColor = -536870913;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        serviceBound = false;
        serviceBinding = false;
        // The -1 values here act as "unset" markers. onCreate, the auto-play code and the
        // permission flow test for them explicitly.
        sourceStringId = -1;
        preferredPlayerType = PlayerType.STREAM;
        displayRotation = -1;
        autoPlayTrack = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        // Each connection runs this sequence: take the service, redraw the panel, restart blinking
        // if paused, reconcile the playlists, run any pending auto-play, then redraw the shuffle
        // and repeat indicators from stored preferences.
        playerConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                refreshPlaybackUi();
                // The time label blinks only when the service is paused on this activity's
                // playlist.
                if (audioService != null && isServicePlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    if (blinkTask != null)
                        blinkTask.start();
                // If the service already holds a non-empty copy of the same playlist, the activity
                // adopts the service's instance so both share one current index and state. If the
                // service holds no tracks, it is given ours. A different non-empty service
                // playlist is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Zeroing resumePosition and turning off restore keeps the service
                            // from jumping to a stored position when the next play intent arrives.
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                    }
                    // An explicit track from the launching intent takes priority over plain
                    // auto-play of track 0. Both flags are cleared here, so refreshList does not
                    // start playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            // Points the cache service at the shared "audio_cache.dat" and loads this screen's own
            // cache file.
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadCache("Audio314552_cache.dat");
            }

            // Dropping pendingCacheCheck means no cache check waits for a service that has gone.
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingCacheCheck = null;
            }
        };
        // Toggles the current time label to make it blink while paused.
        blinkTask = new Blinker(new Runnable() {
            public final void run() {
                if (timeCurrentView != null) {
                    // INVISIBLE keeps the label's space while hidden. stopBlink forces it visible
                    // again.
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Despite the name, this ignores play state: it is true whenever the service is known and
     * holds the same playlist as this activity. The controls use it to choose between commanding
     * the service and changing only the local playlist.
     */
    private boolean isServicePlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The live scroll position is captured at save time because trackInfoScrollY is
                // otherwise updated only when a dialog is built.
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return ;

        int id = v.getId();

        if (id == R.id.play) {
            Intent intent;
            if (audioService == null) {
                return ;
            }
            // The service gets our playlist before the play intent, so TRACK_INDEX refers to this
            // list. The index is the playlist's current one, or 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            // The intent uses the service's own action string and class, so it reaches the same
            // service instance that this activity binds to.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if(id == R.id.pause) {
                // Pause goes to the service even when it is playing a different playlist.
                if (audioService == null) {
                    return ;
                }
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if(id == R.id.stop) {
                if (audioService == null) {
                    return ;
                }
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if(id == R.id.prev) {
                // When the service holds our playlist it moves to the previous track itself.
                // Otherwise only the local current index moves and the list is redrawn, with no
                // playback.
                if (isServicePlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return ;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

        }
        else if(id == R.id.next) {
                // Same split as prev. The local path advances with the MANUAL reason, which
                // Playlist may treat differently from an automatic advance at the end of a track.
                if (isServicePlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return ;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        }
        else if(id == R.id.indicator_shuffle) {
                // A two-way toggle. SEQUENTIAL turns shuffle on, and any other mode goes back to
                // SEQUENTIAL. Each change shows a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
        }
        else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch( repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return ;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return ;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return ;
                }
            }

    }

    /**
     * The stored preference wins. A missing REPEAT_MODE key reads as OFF, and a stored name that
     * matches no constant makes valueOf throw IllegalArgumentException. The playlist, service and
     * OFF fallbacks apply only when getPrefs returns null, because valueOf never returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
       {
           Playlist.RepeatMode repeatMode = null;
           SharedPreferences prefs = getPrefs();
           if (prefs != null)
               repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
           if (repeatMode == null)
           {
               if (playlist != null)
                   return playlist.repeatMode;
               if (audioService != null)
                   return audioService.getRepeatMode();
               repeatMode = Playlist.RepeatMode.OFF;
           }
           return repeatMode;
       }

           /**
            * Mirrors getRepeatMode for the PLAYLIST_MODE key, which defaults to SEQUENTIAL. The
            * playlist and service fallbacks apply only without a preferences object.
            */
           private Playlist.ShuffleMode getShuffleMode()
           {
               Playlist.ShuffleMode shuffleMode = null;
               SharedPreferences prefs = getPrefs();
               if (prefs != null)
                   shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
               if (shuffleMode == null)
               {
                   if (playlist != null)
                       return playlist.shuffleMode;
                   if (audioService != null)
                       return audioService.getShuffleMode();
                   shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               }
               return shuffleMode;
           }
    /**
     * Repeat and shuffle live in this named private file, apart from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
           return getSharedPreferences("com.priteren.titanicringtonesoffline.AudioActivity", Context.MODE_PRIVATE);
       }



    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return ;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio314552_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind is unbound as well. serviceBinding is reset too, so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // These references are cleared so that later starts look them up again. setTrackTitle
        // re-finds the title view, and refreshPlaybackUi then treats the title as unset and
        // rewrites it from the service.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressRunning, so a stopped activity does not carry a deferred spinner
        // into its next start.
        hideRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's state. onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314552_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Loads "Audio314552_playlist.json", with maxAge as the max age in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.action.LOAD", null, this, Audio314552_PlaylistManager.class);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", "Audio314552_playlist.json");
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The view is looked up lazily and cached. When the layout has no time_current view, the text
     * is dropped silently.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Same lazy lookup for the total-time label, which receives the duration text or "0:00".
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /** Forgets the finished fetch and its item. */
    static void clearTrackProgress(Audio314552 activity) {
        activity.currentTask = null;
        activity.pendingTrackItem = null;
    }

    /** The info dialog is shown from its top. */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /** Drops the previous info dialog, so the next one is built for the new track. */
    static void prepareTrackDialog(Audio314552 activity) {
        activity.removeDialog(2);
    }

    /**
     * Called from the stream-info fetch, so the task fields are cleared at once and all view and
     * dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem currentItem, final PlaybackResult result) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String streamInfo;
                    // The result is compared by reference with PlaybackResult.empty(), so only a
                    // fetched result shows stream details.
                    if (result != null && result != PlaybackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, title "Radio One" and current song "Song A" give "Radio
                        // One", two line separators, then "Song A". An empty song leaves only the
                        // item title.
                        if (result.getCurrentSong().length() > 0)
                            trackInfoTitle = currentItem.title + lineSeparator + lineSeparator + result.getCurrentSong();
                        else
                            trackInfoTitle = currentItem.title;
                        // A status of 0 selects the offline text and any other value selects
                        // online. Listener counts, peaks, maximum and bitrate follow, one per
                        // line, with no separator after the bitrate.
                        streamInfo = getString(0 != result.status ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        streamInfo = streamInfo + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        streamInfo = streamInfo + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        streamInfo = streamInfo + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        streamInfo = streamInfo + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = currentItem.title;
                        streamInfo = "";
                    }
                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog was removed above. showDialog(2) now builds or reuses
                    // the info dialog, and onPrepareDialog fills it from these fields.
                    showDialog(2);
                    isNewHtml(currentItem.url);
                }
            });
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL passes.
     */
    private boolean isNewHtml(final String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the file path and checks that the file exists. It is false with
     * no cache service or with a null or empty name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private void savePlaylist() {
        // The intent carries only the file name. The playlist itself travels through the manager's
        // static shared slot, which must be filled before the service starts.
        Intent intent = new Intent("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.action.SAVE", null, this, Audio314552_PlaylistManager.class);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", "Audio314552_playlist.json");
        Audio314552_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having a radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem;
                int shuffleId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleId = R.id.shuffle_mode_off;
                else
                    shuffleId = R.id.shuffle_mode_on;
                shuffleItem = shuffleMenu.findItem(shuffleId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is hidden the item is removed from the menu entirely, rather than being
        // hidden.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. If a spinner was requested
        // before this menu existed, it is shown now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater to the base class's three-argument overload, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        String shareText;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This menu entry only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, and then the manager is asked to rebuild the
                // playlist. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
                // arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist the item is not handled and goes to the base class. With one,
                // the mode is set with no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // The share text is chosen in order: the service's now-playing text plus the item
                // URL, then the local current item's label, then a generic line built from
                // sourceStringId.
                shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as empty, so "nothing
                    // playing" is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        // One space separates the now-playing text and the URL only when both are
                        // present, for example "listening to Song A" followed by a space and the
                        // URL.
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + item.url;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ThemeColors.resolveString(this, sourceStringId));
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;

            // Shuffle items set the mode but leave handled false, so super.onOptionsItemSelected
            // also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop is sent only with a bound service, but the item counts as handled in both
                // cases.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(menuItem);
        return true;
    }

    /**
     * A mode change goes to four places in order: the local playlist, the service's playlist, the
     * indicator, and the PLAYLIST_MODE preference. A toast follows when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the local order immediately.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service holds the very same object, it has just been shuffled
                    // through the local reference, so it is not shuffled a second time.
                    if (!servicePlaylist.isSameInstance(playlist))
                        servicePlaylist.shuffle();
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value as soon as
                // this returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String text) {
        // A single Toast is reused and only its text replaced. Rapid toggles therefore update the
        // visible toast instead of queueing new ones.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle icon in alternateIconColor, meaning off. SHUFFLE keeps
        // whatever drawable is set and tints it defaultIconColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = alternateIconColor;
                    break;

                case SHUFFLE:
                    color = defaultIconColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(alternateIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in alternateIconColor, ONE_TRACK shows the repeat-one
        // icon in defaultIconColor, and ALL_TRACKS shows the plain icon in defaultIconColor. The
        // tint set after the switch is the one that remains.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = alternateIconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(alternateIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A color of -1 derives the foreground color from the toolbar theme. If the theme has no
     * toolbar_theme attribute, defaultIconColor keeps its current value.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
                defaultIconColor = color;
            }
        } else
            defaultIconColor = color;
        // alternateIconColor starts as a copy of the default. When a toolbar theme exists it takes
        // that theme's secondary color, with the default color as the fallback argument.
        alternateIconColor = defaultIconColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            alternateIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), defaultIconColor);
        // Transport buttons, the title and both time labels take defaultIconColor. Shuffle and
        // repeat take alternateIconColor, and the indicator methods may retint them later.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(defaultIconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(defaultIconColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(alternateIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(alternateIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(defaultIconColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A primaryColor other than -1 colors the controls strip. contentColor goes to
     * applyToolbarTheme, where -1 means take the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(contentColor);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Fetched first because onStart and onStop register and unregister all receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio314552_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the new root view. When it yields null, the stub is hidden so that
            // no empty slot remains.
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The same listener, this activity, handles every control. onClick tells them apart by
        // view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);


        // The adapter is not attached here. refreshList attaches it once a playlist exists, either
        // immediately for a fixed playlist or later when the manager answers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceStringId == -1)
            sourceStringId = ThemeColors.getLabelId(this);

        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was open or a fetch was still
        // running. Either case forces a fresh playlist load below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored status text is written back to the title view right away, so an error
            // or title survives rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The extra defaults to -1, which means no explicit track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play applies only to a fresh launch that did not come from the notification. For
        // example, a rotation (bundle present) or a launch with fromNotification true leaves it
        // false.
        autoPlayPending = bundle == null && !fromNotification;
        // There are three start paths. An expandable playlist not yet loaded is requested from the
        // playlist manager and arrives later through PlaylistManagerReceiver. A fixed playlist is
        // built here from the resource arrays. A manager that is busy loading or expanding only
        // recomputes the flags on a fresh start.
        if (!Audio314552_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio314552_track_types, R.array.Audio314552_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // A max age of 0 forces a fresh load while track info is involved. Otherwise a
                // saved playlist up to 86400000 ms old, that is 24 hours, is accepted.
                if (showingTrackInfo || trackInfoPending)
                    maxAge = 0L;
                else
                    maxAge = 86400000L;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Id, modes and owner are repeated in expandPlaylist; both builders must stay in
                // step.
                builder.id = "Audio314552/playlist_794984_417767_314552";
                builder = builder.fromResources(this, R.array.Audio314552_track_files, R.array.Audio314552_track_titles, R.array.Audio314552_track_descriptions, R.array.Audio314552_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // A fixed playlist is ready immediately, so the adapter is attached and any
                // auto-play can start if the service is already bound.
                refreshList();
            }
        } else {
            // While the manager is busy and no state was saved, the flags are derived again from
            // the resource arrays. After recreation they come from the bundle instead.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio314552_track_types, R.array.Audio314552_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio314552_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a default display is available. Otherwise it stays
        // -1.
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyToolbarTheme to take the foreground color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem currentItem = pendingTrackItem;
                // With no parked item, the progress dialog is removed and an error toast is posted
                // instead.
                if (currentItem != null) {
                    // Live streams fetch stream statistics from the item URL when isNewHtml
                    // accepts it. Otherwise they show their title and description with an empty
                    // result.
                    if (currentItem.type.isLiveStream()) {
                        if (isNewHtml(currentItem.url)) {
                            pendingTrackItem = currentItem;
                            DownloadCallback streamInfoTask = new DownloadCallback(new FetchTask.Callback() {
                                @Override
                                public void onResult(PlaybackResult result) {
                                    showTrackInfo(currentItem, result);
                                }
                            });
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{
                                    currentItem.url
                            });
                            return;
                        }
                        showTrackInfo(currentItem, PlaybackResult.empty());
                        return;
                    }
                    // Other tracks read their tags instead. Assets are read through a file
                    // descriptor and everything else through the URL. Both paths report to the
                    // same callback.
                    pendingTrackItem = currentItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null TrackInfo becomes an all-null one, so the dialog falls back
                            // to the item's own title and hides artist, album and year.
                            TrackInfo tags = info != null ? info : new TrackInfo(null, null, null, null);
                            onTrackInfoLoaded(tags.title, tags.album, tags.artist, tags.year);
                        }

                        // May run off the main thread, so the task fields are cleared at once and
                        // the dialog switch is posted. An empty or null tag title falls back to
                        // the item title.
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : currentItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = currentItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    };
                    if (currentItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        currentTask = assetInfoTask;
                        try {
                            String url = currentItem.url;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            // For example, folder "audio" and url "a.mp3" give "audio/a.mp3". A
                            // null or empty folder leaves the url as the asset path.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch clears the fetch state and shows the item
                            // title and description instead.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(currentItem, PlaybackResult.empty());
                                    }
                                });
                        }
                        return;
                    }
                    HttpFetchTask httpFetchTask = new HttpFetchTask(listener);
                    currentTask = httpFetchTask;
                    httpFetchTask.execute(new String[]{
                            currentItem.url
                    });
                } else
                if (handler != null)
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio314552.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
            }
            return;
        }
        // The info dialog is filled only while it is marked as showing and its view has been
        // inflated.
        if (showingTrackInfo && trackInfoView != null) {
            String title = null;
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title text.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    title = getString(R.string.track_has_no_title);
                else
                    title = trackInfoTitle;
                titleText.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream info, description) shows its heading, rule
            // and text only when the value is non-empty. Otherwise all three are GONE, so no
            // empty heading remains.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the dialog's layout pass.
                    // Scrolling is restored only when the description section is visible.
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                        scroll.post(new Runnable() {
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onDestroy() {
        // An unfinished fetch is cancelled with interruption allowed, and the parked item and
        // service reference are dropped before the base class tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are saved on every pause, so refreshList can scroll back
        // to the same row later.
        savePlaybackState();
        retainedInstance = false;
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example with an empty list, and is stored as 0.
        int firstCompletelyVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstCompletelyVisible == -1) {
            firstCompletelyVisible = 0;
        }

        // getPreferences is this activity's private file, separate from the mode file used by
        // getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return ;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return ;

        editor.putInt("listIndex", firstCompletelyVisible);
        if (playlist != null) {
            // The player state is stored by enum name, and the current index may be -1 when no
            // track is selected.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();

    }


    @Override
    protected void onRestart(){
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status triggers a fresh expand, a SAVED
        // status reloads with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio314552_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is read again on every start, so a change made in preferences
        // applies the next time the screen is shown.
        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        // Guards against binding twice while a bind is still in flight.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.priteren.titanicringtonesoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // PLAYER_TYPE extra ride on the binding intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if( audioServiceReceiver ==null )
        {
            // These action strings must match what the player service broadcasts, or
            // AudioServiceReceiver never fires. Each receiver is registered only if onStop has
            // cleared it.
            IntentFilter filter = new IntentFilter("com.priteren.titanicringtonesoffline.broadcast.STATE_CHANGED");

            filter.addAction("com.priteren.titanicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.priteren.titanicringtonesoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.priteren.titanicringtonesoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.priteren.titanicringtonesoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null){
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if( setRingtoneReceiver ==null )
        {
            // Receives the results sent back after startSetRingtone starts SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.priteren.titanicringtonesoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null){
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if( playlistManagerReceiver ==null )
        {
            // Covers every answer from the playlist manager, including PLAYLIST_SAVED, which the
            // receiver accepts but does not act on.
            IntentFilter filter = new IntentFilter("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null){
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the service connects, this shows the idle panel. onServiceConnected redraws it
        // once the bind completes.
        refreshPlaybackUi();
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each refresh because onStop drops the cached
        // reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return ;
        }

        // Without a service holding our playlist, the panel is reset to idle: the seek bar is
        // disabled at 0, both times read "0:00", the title shows no_track, blinking stops and the
        // list is redrawn.
        if (audioService == null || !isServicePlaying()) {

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return ;
        }

        this.seekBar.setEnabled(true);
        if(audioService.hasTrack()) {
            this.seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title only when the view reference was
            // dropped, nothing was shown yet, or the title reads no_track. This keeps, for
            // example, an error message set by the ERROR broadcast.
            if(trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track)))
            {
               this.setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();

            // -1 means the position is unknown, and it shows as 0 with "0:00".
            if(position != -1)
            {
                this.seekBar.setProgress(position);
                String time = TimeFormat.format(position);
                this.setCurrentTimeText(time);
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            String t = "0:00";
            if(duration != -1)
            {
                t = TimeFormat.format(duration);
            }
            this.setTotalTimeText(t);
            if(audioService.isPlaying()) {
               // Starts the once-a-second progress loop. Each refresh while playing posts another
               // one-second update.
               this.seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // The listener is replaced on each refresh. Only user drags seek, and only while the
        // service holds our playlist, but the time label follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isServicePlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            public final void onStartTrackingTouch(SeekBar bar) {}

            public final void onStopTrackingTouch(SeekBar bar) {}
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());

    }

    private void updatePlayPauseButtons(final boolean shouldEnable) {
        // Exactly one of the two buttons stays visible. Pause shows when playing was requested and
        // the service holds our playlist. For example, shouldEnable true on another playlist still
        // shows play.
        boolean enable = shouldEnable && isServicePlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (enable) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String titleAndArtist) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored.
        this.statusText = titleAndArtist;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(titleAndArtist);
        }
    }

    private void resetSeekBar() {
        // Resets the progress to 0 and the current-time label to "0:00". The total time is left as
        // it is.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void stopBlink() {
        // Works only once the time view has been looked up. The label is forced visible because
        // the blinker may stop during a hidden phase.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private String buildTrackLabel(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, then a space
        // and the URL when the item has one. For example, "Song" with artist "Band" and album
        // "Live" gives "Song (Band, Live)". Without a title, only the URL is used.
        String titleArtist = "";
                if(audioItem != null) {
                    if(audioItem.title != null && audioItem.title.length() > 0) {
                        String artistName = audioItem.artist;
                        String albumName = audioItem.album;
                        String year = audioItem.year;
                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasAlbum = albumName != null && albumName.length() > 0;
                        boolean hasYear = year != null && year.length() > 0;
                        titleArtist = audioItem.title;
                        if(hasArtist || hasAlbum || hasYear) {
                            titleArtist = titleArtist + " (";
                            if(hasArtist) {
                                titleArtist = titleArtist + artistName;
                                if(hasAlbum) {
                                    titleArtist = titleArtist + ", " + albumName;
                                }
                                if(hasYear)
                                {
                                    titleArtist = titleArtist + ", " + year;
                                }
                            } else if(hasAlbum) {
                              titleArtist = titleArtist + albumName;
                              if(hasYear) {
                                  titleArtist = titleArtist + ", " + year;
                              }
                            } else if(hasYear) {
                                titleArtist = titleArtist + year;
                            }
                            titleArtist = titleArtist + ")";
                        }
                        if(audioItem.hasUrl()) {
                            if(titleArtist.length() > 0) {
                                titleArtist = titleArtist + " ";
                            }
                            titleArtist = titleArtist + audioItem.url;
                        }
                    } else {
                        if(audioItem.url != null && audioItem.url.length() > 0) {
                            titleArtist = audioItem.url;
                        }
                    }
                }
        // The label is always wrapped in the listening_to string. A null item yields that string
        // formatted with an empty label.
        return this.getString(R.string.listening_to, titleArtist);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return ;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The track-info entry (group 6) is offered only when the row resolves to an item.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices that report a cellular radio, matching the refusal
        // in startSetRingtone.
        if (ringtoneEnabled && hasCellularRadio())
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no row, so it goes to the base class.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        int group = menuItem.getGroupId();
        switch (group) {
            // Groups 1 to 3 first need permission to write system settings. With it,
            // saveWithPermission goes on to the storage check. Without it, the user is asked to
            // grant it and the request is parked.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(1, position);
                    else
                        requestSettingsPermission(1, position);
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(2, position);
                    else
                        requestSettingsPermission(2, position);
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(3, position);
                    else
                        requestSettingsPermission(3, position);
                }
                return true;

            case 4:
                // Shares the row's label, or a generic line when the label is empty. Missing
                // playlists or items show a toast. The menu item counts as handled in every case.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String label = buildTrackLabel(item);
                            String shareText = label.length() == 0 ? getString(R.string.listening_to, ThemeColors.resolveString(this, sourceStringId)) : label;
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;

            case 6:
                // The item is parked and the progress dialog (id 3) is shown. onPrepareDialog then
                // starts the actual fetch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                // Downloads a track and then plays it. Only downloadable, non-stream items
                // qualify. A play intent and a playlist-load intent are wrapped in PendingIntents
                // for the cache service to fire later.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Separate request codes keep the two PendingIntents distinct, because
                        // getService with the same code and an equal intent would return the same
                        // one.
                        int requestCode = RequestCodes.nextRequestCode();
                        String title = item.title;
                        Intent playIntent = new Intent("com.priteren.titanicringtonesoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio314552_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TITLE", title);
                        Intent loadIntent = Audio314552_PlaylistManager.createLoadIntent(this, "Audio314552_playlist.json");
                        // A pending playlist-load intent and a pending play intent for the track go
                        // to the cache service together with the download.
                        playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // With a bound cache service the download is started directly.
                            // Otherwise a DOWNLOAD intent with the auto-play PendingIntent starts
                            // the cache service on the application context.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.url, false, true, pendingIntent);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12:
                // Download only, with AUTOPLAY false. Live streams and items that are not
                // downloadable are skipped silently.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancelling needs a bound cache service. Without one, the entry does nothing but
                // still counts as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                // Both groups play the selected row through playTrackAt.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause is sent only when the row is the service's current track on the same
                // playlist. The stored resume position is cleared first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;

            case 17:
                // Stop follows the same rule as group 16: it acts only on the service's current
                // track of this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;

            // Resets the stored progress of the track to 0. The track playing now is also sought
            // to 0. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", item.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * requestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm). Both values
     * stay parked in fields until the permission flow ends.
     */
    private void saveWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // The group doubles as the permission request code, and onRequestPermissionsResult maps it
        // back.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises it, an explanation dialog comes first. OK then requests the
            // permission using the parked group as the request code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining clears the parked request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio314552.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Groups 1, 2 and 3 become the ringtone, notification and alarm types.
            switch(requestCode) {
                case 1:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is complete, so nothing stays parked.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install time, so only
        // newer versions ask Settings.System.canWrite.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // Parks the request and explains the need. OK opens the system screen for this package
        // with request code 50, and onActivityResult resumes from there. Cancel or back clears the
        // parked values.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int message = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.priteren.titanicringtonesoffline"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        this.showConfirmDialog(this.getString(message), okCallback, cancelCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestSettingsPermission. If the
        // permission is now granted and a request is parked, saveWithPermission runs again to
        // reach the storage check. If not, the parked request is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.saveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelCallback) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okCallback).setNegativeButton(android.R.string.cancel, okCallback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Needs external storage in the mounted state. Live streams are refused, and a ringtone is
     * refused on devices without a cellular radio.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String externalState = Environment.getExternalStorageState();
        AudioItem audioItem;

        if(Environment.MEDIA_MOUNTED.equals(externalState)) {
            if(this.playlist != null) {
                audioItem = null;
                // An index outside the playlist leaves audioItem null, which leads to the
                // could-not-get-item toast.
                if(this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist's audio folder and
                        // the RingtoneManager type. Its answer arrives as a RINGTONE_SET or ERROR
                        // local broadcast.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        serviceIntent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts the three RingtoneManager types. Any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog pd;
        switch(dialogId) {
            case 2:
                LayoutInflater localLayoutInflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. It is inflated with no parent
                // because the dialog hosts it.
                this.trackInfoView = localLayoutInflater.inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog with OK or by cancelling clears the flag, so a later
                        // save does not reopen it after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog.
                // With no running fetch, the listener does nothing further.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it, and the
     * result arrives as PLAYLIST_EXPANDED. The builder carries id, modes and owner without
     * fromResources, and reaches the manager through setPlaylist before the service starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio314552_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio314552/playlist_794984_417767_314552";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist tempPlaylist = builder.build();
        Audio314552_PlaylistManager.setSharedPlaylist(tempPlaylist);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314552_track_files);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314552_track_titles);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314552_track_descriptions);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314552_track_types);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", "Audio314552_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner now, or defers it through progressRunning if the menu is not built
        // yet.
        this.showRefreshSpinner();
    }

    private void showRefreshSpinner() {
        // A ProgressBar replaces the refresh icon. Without the menu item, only progressRunning is
        // set, and onCreateOptionsMenu shows the spinner later.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressRunning = false;
        } else {
            progressRunning = true;
        }

    }

    private void hideRefreshSpinner() {
        // Restores the refresh icon and clears any deferred spinner request.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressRunning = false;
    }

    private void refreshList() {
        // The first call attaches a PlaylistAdapter with this activity as its click and
        // context-menu listener. Later calls only swap the playlist in.
        if(recyclerView == null) {
            return ;
        }
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314552));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                // Scrolls back to the row saved by savePlaybackState, or to row 0 when none was
                // saved.
                int index = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if(playlist != null && audioService != null) {
                boolean wasPlaying;
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. For example, a service paused on this same playlist is left paused,
                // but the flags are still cleared.
                if(autoPlayTrack >= 0) {
                    wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !wasPlaying) {
                        this.playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !wasPlaying) {
                        this.playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }

    }

    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // Moves the service onto the newly loaded playlist while carrying over the track the
        // service is on and its player state. A service playlist that is null is replaced
        // directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist no longer matches the old local one, it must be the
                // same playlist as the new one. Otherwise the service keeps its own playlist and
                // this method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item actually
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // as an item and then by its URL.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfSource(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found, -1, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's state, so the list rows show the same play
                // or pause state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void playTrackAt(final int position) {
        // The local index moves even when the adapter cannot supply the item and the method
        // returns early.
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            AudioItem audioItem = (AudioItem)adapter.getItem(position);
            if(audioItem == null) {
                return;
            }

            if(audioService != null) {
                // The service gets this playlist before the play intent, so TRACK_INDEX refers to
                // it.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setRestorePosition(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Dropping the title view makes the next panel refresh rewrite the title from the
                // service.
                trackTitleView = null;
                // When not bound, the play intent is reused for binding, and onServiceConnected
                // redraws the panel.
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }

            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service plays. The loop ends when the service
        // or seek bar is gone (onStop clears the seek bar) or when playback stops.
        public final void run() {
            if(audioService == null) {
                return;
            }

            if(seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if(position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }

        }
    };

    /**
     * An empty result array counts as denied. Groups map to the ringtone types as in
     * saveWithPermission, and the parked values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than the three ringtone groups go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // updatePlaylist turns false when there is no service, or when the service holds a
            // different playlist. In those cases the service is not switched to the loaded list.
            String action = intent.getAction();
            boolean updatePlaylist = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist tempPlaylist;
            if("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, a service holding a null playlist still gets
                // the loaded one.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updatePlaylist = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through its static shared slot. The
                // stored repeat and shuffle preferences override whatever was saved with it.
                tempPlaylist = Audio314552_PlaylistManager.getSharedPlaylist();
                if(tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    Audio314552.this.refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // updatePlaylist can only be true when audioService is non-null, so this call
                    // is safe from a null service.
                    if(updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();
                    // Blinking resumes if the service is paused on the newly adopted playlist.
                    if(audioService != null && isServicePlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loadable was saved, so the playlist is built afresh from the resource
                // arrays.
                expandPlaylist();
            } else if("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, without savePlaylist, because the expand
                // request asked the manager to save.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updatePlaylist = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                tempPlaylist = Audio314552_PlaylistManager.getSharedPlaylist();
                if(tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    Audio314552.this.refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner is hidden even when the manager supplied no playlist.
                hideRefreshSpinner();
            } else if(!"com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.priteren.titanicringtonesoffline.Audio314552.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.STATUS");
                    if(status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch(playlistStatus) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshSpinner();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }

 }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions are matched, and neither branch changes any state.
            String action = intent.getAction();
            if("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.priteren.titanicringtonesoffline.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service holds a different playlist or is not
            // bound.
            String action = intent.getAction();
            if(!isServicePlaying()) {
                return;
            }

            if("com.priteren.titanicringtonesoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.STATE");
                intent.getIntExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws for any other
                // name.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops blinking, and resets the progress display to 0.
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped blanks the title unless it already reads no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if(blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so that each row's state indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.priteren.titanicringtonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A position jump moves the seek bar and the time label together. The position
                    // defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.priteren.titanicringtonesoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio314552.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if("com.priteren.titanicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleAndArtist = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows no_track. While the service is stopped, a text that
                // arrives when the title is not no_track is blanked instead.
                if(titleAndArtist != null && titleAndArtist.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleAndArtist = "";
                    }
                } else {
                    titleAndArtist = getString(R.string.no_track);
                }

                setTrackTitle(titleAndArtist);
            } else if(!"com.priteren.titanicringtonesoffline.broadcast.TRACK_CHANGED".equals(action)) {
                if("com.priteren.titanicringtonesoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    // Brings the cache status of every playlist track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the playlist and both services through this reference.
         */
        Audio314552 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // against each row instead of a playing item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved entry whose file is missing, or whose storage is
                                // unavailable, loses its saved flag. A downloaded entry that is
                                // not yet saved becomes saved if its file exists, or resets to
                                // NONE if not.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This state is read from the entry fetched before the updates
                                // above, so a change just made here is not reflected.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when auto-download is enabled. A
                                // PLAYING or STREAMING mark left on a row that is not the
                                // service's current track becomes STOPPED.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED
                            // even when it is untracked. A current item that is neither playing
                            // nor paused is left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the saved and downloaded states are
                    // reconciled with the files on disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean bool = (Boolean) object;
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && bool && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
