/*
 * Runs an audio player screen that lists a playlist of tracks, drives a bound playback service,
 * shows the service's progress, and lets the user set a track as ringtone, notification or alarm
 * sound or share it. onStart binds the playback service and registers local receivers for playback
 * state, ringtone results and playlist manager events, and onStop saves an expandable playlist,
 * unbinds and unregisters them. The playlist is either built from resource arrays in onCreate or
 * loaded and expanded by a separate playlist manager service, whose broadcasts replace the
 * playlist field and hand it to the playback service. Setting a sound passes through a
 * write-settings step and a storage permission step, with the pending action code and track index
 * kept in fields between the asynchronous callbacks. Track info is fetched in a background task
 * behind a waiting dialog (id 3), and the result is then shown in a details dialog (id 2).
 */
package com.priteren.titanicringtonesoffline;

import android.Manifest;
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
 * The activity is the click listener for the control buttons and also the item-click and
 * context-menu listener for the PlaylistAdapter rows, which is why refreshAdapter passes this to
 * the adapter three times. Most state lives in fields shared between lifecycle callbacks, service
 * connections and broadcast receivers, so the order of those callbacks matters when changing any
 * of them.
 */
public class Audio314551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view while the dialog shows, onPrepareDialog scrolls back to it after setting
     * the description, and showTrackInfo resets it to 0 so fresh info starts at the top.
     */
    int infoScrollY;
    /**
     * These info fields hold the text of the track info dialog (id 2). showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they are saved and restored with the
     * instance state. A null or empty value hides the matching heading, divider line and text view
     * instead of showing a blank section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The background fetch feeding the waiting dialog. onPrepareDialog sets it when it starts a
     * fetch, showTrackInfo clears it when a result arrives, and cancelling the waiting dialog or
     * destroying the activity cancels it and sets it to null.
     */
    FetchTask loadTask;
    // Address of the last live stream whose info could not be read
    volatile String lastBadHtml;
    /**
     * String resource id used for the fallback share text when nothing better describes a track.
     * -1 means not yet looked up; onCreate then asks ThemeColors.getLabelId for it once.
     */
    int sourceStringId = -1;
    /**
     * Primary color reported by the toolbar swatch; onToolbarSwatchReady paints the music controls
     * background with it when the swatch color is not -1.
     */
    private int toolbarColor;
    /**
     * Last text written to the track title view. Several places compare it with the no_track
     * string: refreshPlaybackUi lets the service's now-playing text replace it only in that case,
     * and the Stopped handler blanks it unless it already shows no_track. It is saved under
     * StatusText and restored in onCreate.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * True from a bindService call until onStop. Together with serviceBound it keeps onStart from
     * binding a second time while a connection is still pending, and tells onStop that an unbind
     * is due even if onServiceConnected never ran.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Action code waiting for a permission answer: 1 ringtone, 2 notification sound, 3 alarm
     * sound. Both pending fields return to -1 once the request completes, is refused, or its
     * dialog is cancelled; onActivityResult only continues when both are not -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track the pending action applies to. onRequestPermissionsResult
     * reads this field, not the code it receives, to know which track to set.
     */
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Player type preference, refreshed from PodcastPreferences every time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast: it is created on first use with empty text and then
     * gets setText and show for each later message.
     */
    private Toast toast = null;
    /**
     * Tint colors for the player controls. Both start at NO_COLOR and are replaced in
     * applyToolbarTheme; play, pause, skip buttons and time texts use colorPrimary, while the
     * shuffle and repeat indicators use colorPrimary when their mode is active and colorSecondary
     * when it is off.
     */
    private int colorPrimary = NO_COLOR;
    private int colorSecondary = NO_COLOR;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Feature switches checked both when the context menu is built and again when one of its
     * entries is chosen; the ringtone entry additionally requires telephony when the menu is
     * built.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by every blinker tick, so the elapsed-time view alternates between visible and
     * invisible while a track of this playlist is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread; showTrackInfo and the asset error path use it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate from the default display.
     */
    private int lastRotation = -1;
    // These track state for loading track info
    View trackInfoView;
    /**
     * True while the track info dialog should be up. Its OK button and cancel clear it,
     * onPrepareDialog only fills the dialog when it is true, and a restored true value makes
     * onCreate request the saved playlist with a maximum age of 0. trackInfoView, inflated in
     * onCreateDialog, is the dialog's content that onPrepareDialog and onSaveInstanceState search
     * for child views.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog uses it to choose the fetch, showTrackInfo and cancellation clear it, and it
     * is saved as GettingTrackInfo so a fetch in progress is known after recreation.
     */
    AudioItem pendingItem;
    // The track requested by the launching intent
    private int autoPlayTrack = -1;
    // Set false if we restore state or if opening the activity from a notification.
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean wasPaused;
    // This is the object used to check parent activity reachability
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Control whether the activity can expand playlists
    private boolean playlistExpandable;
    // This stuff is for the refresh action (which is really expand playlist)
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress spinner should show once refreshItem exists.
     * showRefreshProgress sets it when the menu is not built yet, onCreateOptionsMenu acts on it,
     * and it is saved under StartProgressWhenActionReady so a restart of the activity during an
     * expansion keeps the spinner.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is true when the playlist is expandable,
     * and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefresh;
    private static boolean enabled = true;
    /**
     * Connection to the playback service. On connect it refreshes the controls, starts the paused
     * blink if needed, reconciles this activity's playlist with the service's, runs any pending
     * autoplay, and redraws the shuffle and repeat indicators from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; the null checks that follow cover the
            // case where no service object is obtained from it, in which case only the controls
            // refresh and the indicators run.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Draws seek bar, times, title and play/pause state from the service before any
            // playlist sync, so the screen is current as soon as the connection exists.
            refreshPlaybackUi();

            if (audioService != null)
            {
                // A paused track from this playlist starts the elapsed-time blink here, the same
                // reaction the Paused broadcast triggers, because no state broadcast arrives for a
                // track that was already paused before binding.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist sharedPlaylist = audioService.getPlaylist();

                // An empty service playlist takes this activity's playlist. The resume position is
                // reset to 0 and position restore turned off before any play request reaches the
                // service.
                if (sharedPlaylist == null || sharedPlaylist.size() == 0)
                {
                    // Nothing there. Push ours over
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                }
                else
                {
                    // Check if ours is the same
                    if (playlist.isSamePlaylist(sharedPlaylist))
                    {
                        // Use the shared one
                        playlist = sharedPlaylist;
                        // When the service already holds the same playlist, the activity adopts
                        // the service's instance, so later changes to current index or modes are
                        // made on one shared object, and the adapter is pointed at that instance
                        // so row states match.
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(sharedPlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over the default autoplay of
                // track 0. Both flags are cleared so the request runs only once, even if the
                // service reconnects later.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's own modes, so they
            // show what the user last chose on this screen.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null, so code checking audioService alone can still reach it.
            serviceBound = false;
        }
    };
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. onStart checks it with
     * serviceBinding before binding, and playTrackAt binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers and onStop to
     * unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;
    // This tracks the audio cache service
    private AudioCacheService audioCache;
    /**
     * True while the cache service connection is up; audioCache holds that service, and the
     * download, delete and cache sync code checks audioCache for null and otherwise sends intents
     * to AudioCacheService instead.
     */
    private boolean cacheBound;
    /**
     * Connection to the audio cache service. On connect it calls switchCache with the shared
     * audio_cache.dat name and then loadCache with this activity's own cache file name, in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCache.switchCache("audio_cache.dat");
            audioCache.loadCache("Audio314551_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache session belongs to the binding, so it is dropped together with it.
            cacheSession = null;
        }
    };
    private CacheEventListener cacheSession;
    private CacheSyncTask syncTask;
    // This controls the blink on the elapsed time indicator
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // The blinker tick only acts once the time view has been looked up; stopBlink stops
            // the blinker and forces the view visible so it is never left hidden.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates seek bar and elapsed time once a second from the service's position. It reposts
     * itself only while the service reports playing, so the loop ends by itself when playback
     * pauses or stops; refreshPlaybackUi posts the first run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position; the text then shows 0:00
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar keeps the loop tied to that view, one second
                        // (1000 ms) between updates.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    // Initial value of the control colors
    private static final int NO_COLOR = -536870913;

    /**
     * Builds share text as "title (artist, album, year) URL", leaving out empty parts, and wraps
     * it in the listening_to string. For title T, artist A, no album, year Y and URL U the inner
     * text is "T (A, Y) U"; with no title it is just the URL, and with neither it is empty, which
     * is still passed to listening_to.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String trackInfo = "";

        if (item != null && item.title != null && item.title.length() > 0)
        {
            String audioTitle = item.title;
            String audioArtist = item.artist;
            String audioAlbum = item.album;
            String audioYear = item.year;
            boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
            boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
            boolean hasYear = audioYear != null && audioYear.length() > 0;
            trackInfo = audioTitle;

            // Parentheses appear only if at least one of artist, album or year is present, and
            // commas join only the parts present: album and year alone give " (B, Y)", year alone
            // gives " (Y)".
            if (hasArtist || hasAlbum || hasYear)
            {
                trackInfo += " (";

                if (hasArtist)
                {
                    trackInfo += audioArtist;

                    if (hasAlbum)
                    {
                        trackInfo += ", " + audioAlbum;

                        if (hasYear)
                        {
                            trackInfo += ", " + audioYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackInfo += ", " + audioYear;
                    }
                }
                else if (hasAlbum)
                {
                    trackInfo += audioAlbum;

                    if (hasYear)
                    {
                        trackInfo += ", " + audioYear;
                    }
                }
                else if (hasYear)
                {
                    trackInfo += audioYear;
                }

                trackInfo += ")";
            }

            // Items with a URL get it appended after a single space.
            if (item.hasUrl())
            {
                if (trackInfo.length() > 0)
                {
                    trackInfo += " ";
                }

                trackInfo += item.url;
            }
        }
        else if (item != null)
        {
            // Without a title the URL alone is used when it is non-empty; artist, album and year
            // are then ignored.
            if (item.url != null && item.url.length() > 0)
            {
                trackInfo = item.url;
            }
        }

        String shareText = getString(R.string.listening_to, trackInfo);
        return shareText;
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once storage permission is held,
     * called after write-settings permission is known to be granted. Without storage permission it
     * asks, showing a rationale dialog first when the platform says one is due, and
     * onRequestPermissionsResult finishes the job from the pending fields. With permission already
     * granted the sound is set at once.
     */
    private void requestStorageAndSet(final int requestCode, final int trackNum)
    {
        // Stored first because the rationale dialog and the permission result arrive later and can
        // only learn the action and track from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNum;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used as the permission request code so
                                // onRequestPermissionsResult can map it back to the ringtone type.
                                ActivityCompat.requestPermissions(Audio314551.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // The negative button and any other answer abandon the pending
                            // request, the same as cancelling the dialog.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside the dialog cancels it; the pending action is dropped so
                // a later result cannot act on it.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        dialogListener, cancelListener);
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // The request code selects the RingtoneManager type; an unknown code sets nothing
                // but still clears the pending state below.
                case 1:
                    setAsRingtoneType(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the synchronous path so a later permission or activity result cannot
            // reuse this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Audio314551_playlist.json, passing maxFileAge as
     * the maximum age in milliseconds. The answer comes back as a broadcast: PLAYLIST_LOADED
     * replaces the playlist, while PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxFileAge)
    {
        Intent intent = new Intent("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.action.LOAD",
                null, this, Audio314551_PlaylistManager.class);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME",
                "Audio314551_playlist.json");
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    /**
     * Receives the fetch result for a track. It clears the fetch state immediately, then on the
     * handler's thread closes the waiting dialog, fills the info fields and opens the details
     * dialog, because callers may not be on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final PlaybackResult result)
    {
        // Clearing these first means a cancel of the waiting dialog after the result arrived finds
        // no task and only dismisses.
        loadTask = null;
        pendingItem = null;

        if (handler == null)
        {
            return;
        }

        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(3);
                String shoutcastInfo = "";

                // Listener and bitrate lines are added only for a real result; a null result or
                // the PlaybackResult.empty() instance shows just the item title.
                if (result != null && result != PlaybackResult.empty())
                {
                    String lineSep = System.getProperty("line.separator");

                    // A non-empty current song goes below the title after a blank line: title
                    // "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
                    if (result.getCurrentSong().length() > 0)
                    {
                        infoTitle = item.title + lineSep + lineSep + result.getCurrentSong();
                    }
                    else
                    {
                        infoTitle = item.title;
                    }

                    // Any nonzero status counts as online; zero shows the offline string.
                    int statusId = result.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline;
                    shoutcastInfo = getString(statusId) + lineSep;
                    shoutcastInfo += getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + lineSep;
                    shoutcastInfo += getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + lineSep;
                    shoutcastInfo += getString(R.string.metadata_max_listeners,
                            result.maxListeners) + lineSep;
                    shoutcastInfo += getString(R.string.metadata_bitrate,
                            result.bitrate);
                }
                else
                {
                    infoTitle = item.title;
                }

                infoShoutcast = shoutcastInfo;
                // Artist, album and year are cleared on every result, so the dialog shows only
                // title, stream info and description.
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                // Fresh info always opens scrolled to the top, while a restored dialog keeps its
                // saved offset.
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentFromLastBad(item.url);
            }
        });
    }

    /**
     * Tints the shuffle indicator by mode. SEQUENTIAL shows the shuffle icon in colorSecondary,
     * SHUFFLE keeps the current icon in colorPrimary, and any other mode shows the icon in
     * colorSecondary and returns early. Nothing happens if the controls lack the indicator view.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = colorSecondary;
                    break;
                // SHUFFLE changes only the tint and keeps whatever icon is already set.
                case SHUFFLE:
                    color = colorPrimary;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, shuffling
     * each at most once, then updates the indicator, stores the mode name under PLAYLIST_MODE and
     * shows the toast if any. The menu passes null text to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist sharedPlaylist = null;

        if (audioService != null)
        {
            sharedPlaylist = audioService.getPlaylist();
        }

        if (sharedPlaylist != null)
        {
            sharedPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // When the service holds the very same instance it was already shuffled above;
                    // a second shuffle is skipped so the order is changed only once.
                    if (!sharedPlaylist.isSameInstance(playlist))
                    {
                        sharedPlaylist.shuffle();
                    }
                }
                else
                {
                    sharedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // The enum name is stored so getShuffleModePref can turn it back with valueOf;
                // commit writes it before the method continues.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode, stored under REPEAT_MODE. The service
     * gets the mode through its own setter rather than through its playlist, and the activity's
     * playlist gets it directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText)
    {
        if (audioService != null)
        {
            // The service is updated even when this activity has no playlist, so playback already
            // running follows the new mode.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Chooses icon and tint for the repeat indicator. OFF shows the repeat icon in colorSecondary,
     * ONE_TRACK the repeat-one icon in colorPrimary, ALL_TRACKS the repeat icon in colorPrimary,
     * and any other value the repeat icon in colorSecondary with an early return.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatDrawable = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatDrawable != null)
        {
            int color;

            switch (repeatMode)
            {
                // Each case sets its icon because ONE_TRACK swaps in a different drawable that the
                // other modes must replace.
                case OFF:
                    repeatDrawable.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorSecondary;
                    break;
                case ONE_TRACK:
                    repeatDrawable.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorPrimary;
                    break;
                case ALL_TRACKS:
                    repeatDrawable.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatDrawable.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = colorPrimary;
                    break;
                default:
                    repeatDrawable.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatDrawable.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds a two-button dialog in which both buttons share one listener that tells them apart by
     * the which argument; the cancel listener covers back and outside touches, which call neither
     * button.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this activity's playlist, so playback of another playlist leaves play visible on this
     * screen.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: the service plays another playlist, playing is true but isPlayingThisPlaylist
        // is false, so play stays visible and pause is hidden.
        boolean showingPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showingPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showingPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null URL or for the URL that last failed; while lastBadHtml is null every
     * non-null URL counts as different. Example: after "a" failed, "a" gives false and "b" gives
     * true.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues with
     * requestStorageAndSet once the permission is granted; any other answer or a cancel drops the
     * pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackNum)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNum;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the settings page for this app directly instead of
                        // the general list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        String uriString = "package:com.priteren.titanicringtonesoffline";
                        intent.setData(Uri.parse(uriString));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                dialogListener, cancelListener);
    }

    // Hands the freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign playlist to newPlaylist before calling, so inside this method playlist
        // and newPlaylist are the same object. The service keeps its own list when it plays
        // another playlist; otherwise the new list takes over the service's current track and
        // state.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();

                // Only a service list that does not match the activity's list needs its current
                // track carried over.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service list for a different playlist is left alone: the method returns
                    // before handing the new list over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's own index is the first candidate for the current track.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // The index is trusted only if it points at the item the service actually
                    // plays. Otherwise the item is searched in the new list, first as an item and
                    // then by its URL. Example: service index 4 holding another item, playing item
                    // found at 2 in the new list, gives current index 2.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfSource(currentItem.url);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An index not valid in the new list, such as -1, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list copies the service's playback state so row states match what is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service has no playlist, when the lists match, or after the index
            // was copied; the resume position goes back to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing and does not create the toast.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() == 0)
        {
            return;
        }

        // The toast is built once with empty text and reused for every later message.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Resolves control colors and tints the player views. -1 means no explicit color: colorPrimary
     * then comes from the toolbar theme, and stays as it was if that theme attribute is missing.
     * colorSecondary is derived from the theme and colorPrimary, or equals colorPrimary without a
     * theme.
     */
    private void applyToolbarTheme(int toolbarPrimaryColor)
    {
        if (toolbarPrimaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                colorPrimary = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            colorPrimary = toolbarPrimaryColor;
        }

        // colorSecondary starts equal to colorPrimary so indicators get a usable tint even without
        // a toolbar theme.
        colorSecondary = colorPrimary;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            colorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), colorPrimary);
        }

        // Each view is looked up afresh and skipped when absent, so this works before and after
        // the controls stub is inflated.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(colorPrimary);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null)
        {
            currentTime.setTextColor(colorPrimary);
        }

        ImageView previousButton = (ImageView) findViewById(R.id.prev);

        if (previousButton != null)
        {
            previousButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null)
        {
            totalTime.setTextColor(colorPrimary);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid track, not a live stream,
     * and for ringtones a phone radio, showing a long toast for the first failure. Otherwise
     * SetRingtoneService receives the item, the playlist's audio folder and the ringtone type.
     */
    private void setAsRingtoneType(int trackNum, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackNum))
                {
                    item = playlist.getItem(trackNum);
                }

                if (item != null)
                {
                    // Live streams cannot be set as any sound type; the toast names the requested
                    // type through getRingtoneTypeName.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are still allowed on devices without a phone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work runs in SetRingtoneService; its results come back as broadcasts
                        // to SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        setRingtoneIntent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * Starts playback at a row. It sets the playlist's current index, gets the item from the
     * adapter, and only if it exists and the service reference is set pushes the playlist to the
     * service and starts it with TRACK_INDEX. With the bound flag false it binds again; otherwise
     * it refreshes the controls directly.
     */
    private void playTrackAt(int trackNum)
    {
        if (playlist != null)
        {
            // The index is set even if the adapter has no item at that row and playback does not
            // start.
            playlist.setCurrentIndex(trackNum);
        }

        // The row is read from the adapter, which holds the same playlist after refreshAdapter or
        // the service connection; the recycler must already exist from onCreate.
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;

        if (recyclerAdapter != null)
        {
            item = (AudioItem) recyclerAdapter.getItem(trackNum);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setRestorePosition(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX", trackNum);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi look it up again and show
                // the new track's now-playing text.
                trackTitleView = null;

                // Reached with a service reference but the bound flag false, as after a disconnect
                // or onStop; binding with the play intent reconnects, and onServiceConnected
                // refreshes the controls.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Lowercases the type name and appends a suffix: "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons with no_track
     * see the latest value.
     */
    private void setTrackTitleText(String title)
    {
        // Stored first because the Stopped and now-playing handlers decide what to show by
        // comparing this field.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the full playlist from the four resource arrays and save
     * it afterwards. The builder carries the fixed id, automatic expansion and the stored modes
     * and is handed to the manager through a static setter; the result returns as
     * PLAYLIST_EXPANDED. The refresh spinner starts at once.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio314551_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the resource-built playlist in onCreate.
        builder.id = "Audio314551/playlist_794984_417767_314551";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerClassName = getClass().getName();
        // The playlist is handed to the manager directly rather than as an extra
        Audio314551_PlaylistManager.setCurrentPlaylist(builder.build());
        // Track files, titles, descriptions and types come from parallel string arrays, read by
        // position.
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio314551_track_files);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio314551_track_titles);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio314551_track_descriptions);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio314551_track_types);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME",
                "Audio314551_playlist.json");
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * to the row stored by savePlaybackPosition, and then runs any pending autoplay. It returns
     * early without a recycler view.
     */
    private void refreshAdapter()
    {
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio314551);
            recycler.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from this activity's own preferences and defaults to row 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null)
        {
            int lastIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // Autoplay needs both a playlist and the service; without either, the pending flags stay
        // for onServiceConnected to handle.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean equal = playlist.isSamePlaylist(servicePlaylist);

                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. A playing service, or one paused on this playlist, is left alone, but
                // the pending request is consumed either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !equal))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean equal = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !equal))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file holding the REPEAT_MODE and PLAYLIST_MODE choices, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.priteren.titanicringtonesoffline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. valueOf throws for a
     * stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // A stored "ONE_TRACK" gives RepeatMode.ONE_TRACK.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatModePref for the shuffle mode, stored under PLAYLIST_MODE and
     * defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores in this activity's own preferences the first fully visible row, and with a playlist
     * its player state name and current index. refreshAdapter reads listIndex back to restore the
     * scroll.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, as when no row is fully visible, is stored as row 0.
            if (firstItem == RecyclerView.NO_POSITION)
            {
                firstItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);

                    // Player state and current track are written only with a playlist.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as this activity's, whatever its play
     * state. It gates the receiver broadcasts, seeking, the skip buttons and the play/pause
     * display.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                Playlist sharedPlaylist = audioService.getPlaylist();
                playing = playlist.isSamePlaylist(sharedPlaylist);
            }
        }

        return playing;
    }

    /**
     * Before Android M (API 23) there is no runtime grant for writing settings, so the permission
     * counts as held.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a ProgressBar as the refresh item's action view. Without the item it only sets
     * refreshSpinning, so onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshSpinning = false;
        }
        else
        {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Removes the spinner from the refresh item and clears the pending flag, so a later menu build
     * does not show it again.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshSpinning = false;
    }

    /**
     * Rebuilds seek bar, title, times and play/pause state from the service when it holds this
     * playlist. Otherwise it disables the seek bar, resets times to 0:00 and the title to
     * no_track, stops the blink and redraws the list.
     */
    private void refreshPlaybackUi()
    {
        // Looked up afresh each time because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The seek bar range equals the track duration, so progress values use the
                    // same units as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached or
                    // the shown text is no_track, so an error message set earlier stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows progress 0 and 0:00; a duration of -1 shows 0:00 as
                    // total time.
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int max = audioService.getDuration();

                    if (max != -1)
                    {
                        setTotalTimeText(TimeFormat.format(max));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progressUpdater loop while the service reports
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A listener is set on each refresh. Only changes made by the user seek, and only
                // when the service holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean isChanging)
                    {
                        // Progress set by code, such as progressUpdater, has isChanging false and
                        // does not seek back into the service.
                        if (isChanging)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without this playlist in the service, the seek bar is disabled so it cannot seek
                // another playlist's track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to Audio314551_playlist.json;
     * success comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.action.SAVE",
                null, this, Audio314551_PlaylistManager.class);
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME",
                "Audio314551_playlist.json");
        // The playlist is handed to the manager directly rather than as an extra
        Audio314551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the elapsed time visible; it does nothing until the time view has
     * been looked up.
     */
    private void stopBlink()
    {
        if (blinker != null)
        {
            if (timeCurrentView != null)
            {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts playback at the tapped row.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, which the adapter may report for a row no longer bound, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        // Rows outside the playlist get no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // Group IDs select the action, item IDs carry the track position
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony, matching the check in
        // setAsRingtoneType.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio314551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The static checker is shared by every instance of this activity; "material" is passed
        // through as given.
        boolean result = parentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. If permission now holds and a request is
     * pending, the storage step runs next; otherwise the pending request is dropped. Every result
     * still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // After case 50 the flow continues into default, which only breaks.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play pushes the playlist and starts the service at the
     * playlist's current index, pause and stop send the service's actions, and prev and next go
     * through the service only when it holds this playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        switch (v.getId())
        {
            case R.id.play:
                // Play needs the service reference; before the first connection a tap does
                // nothing.
                if (audioService != null)
                {
                    // Push our playlist to the service any time we play.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent so the service plays the selected row; without a
                    // playlist it falls back to 0.
                    intent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            case R.id.prev:
                // While another playlist plays, prev only moves this playlist's current index and
                // redraws rows, so playback elsewhere continues.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    // Without a playlist the skip buttons show an error toast.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the current
                // mode from preferences rather than from a playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String shuffleOnText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOnText);
                }
                else
                {
                    String shuffleOffText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffText);
                }

                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatModePref();

                // Each tap cycles repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                switch (repeatMode)
                {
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
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Dispatches a context menu choice. The item id is the row and the group id the action; id -1
     * goes to the superclass. Every handled group returns true, even when its preconditions fail
     * and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // For menus built by onCreateItemContextMenu the item id is the track position.
        int trackNum = item.getItemId();

        if (trackNum == -1)
        {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        switch (item.getGroupId())
        {
            case 6: // track info
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackNum);

                    if (audioItem != null)
                    {
                        boolean live = audioItem.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            case 1: // ringtone
                // A disabled feature consumes the choice without doing anything.
                if (ringtoneEnabled)
                {
                    // With write-settings permission the flow goes straight to the storage step;
                    // otherwise the settings screen comes first and onActivityResult continues.
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(1, trackNum);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(1, trackNum);
                    }
                }

                return true;
            case 2: // notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(2, trackNum);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(2, trackNum);
                    }
                }

                return true;
            case 3: // alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(3, trackNum);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(3, trackNum);
                    }
                }

                return true;
            case 4: // share
                // Share builds the same "listening to" text as getNowPlayingText for the chosen
                // row and offers it as plain text through ACTION_SEND.
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem sharedItem = playlist.getItem(trackNum);

                        if (sharedItem != null)
                        {
                            String shareText = getNowPlayingText(sharedItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        ThemeColors.resolveString(this, sourceStringId));
                            }

                            // A chooser is not used; the share intent is started directly.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                return true;
            case 11: // download and play
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackNum);

                    // Only downloadable, non-live items can be downloaded; other items consume the
                    // choice silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.nextRequestCode(),
                        // so the play intent and the load intent are never merged with one
                        // another.
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type 0, playlist id,
                        // manager prefix, optional title, and a PendingIntent for loading the
                        // playlist file; it is wrapped into a PendingIntent handed to the
                        // download.
                        Intent playIntent = new Intent("com.priteren.titanicringtonesoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX", trackNum);
                        playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio314551_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio314551_PlaylistManager.createLoadIntent(this,
                                "Audio314551_playlist.json");
                        // The load PendingIntent draws a second request code, separate from the
                        // one used for the play PendingIntent.
                        playIntent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // If no PendingIntent could be created, an error toast shows and the
                        // download is not started.
                        if (autoplayIntent != null)
                        {
                            // With a bound cache the download starts directly; otherwise the same
                            // URL and autoplay PendingIntent are sent to AudioCacheService as a
                            // DOWNLOAD intent.
                            if (audioCache != null)
                            {
                                audioCache.download(audioItem.url, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            case 12: // download
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackNum);

                    // A plain download uses the same checks, with autoplay false when the request
                    // goes by intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCache != null)
                        {
                            audioCache.download(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }

                return true;
            case 13: // stop download
                // Cancelling a download needs the bound cache; there is no intent-based path for
                // it.
                if (playlist != null && audioCache != null)
                {
                    audioItem = playlist.getItem(trackNum);

                    if (audioItem != null)
                    {
                        audioCache.cancelDownload(audioItem.url);
                    }
                }

                return true;
            case 14:
            case 15: // play
                // Groups 14 and 15 both start playback at the row.
                playTrackAt(trackNum);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only on the row that is current in this playlist while the
                // service holds it, so another playlist's playback is not affected.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNum))
                {
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return true;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNum))
                {
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return true;
            case 18: // rewind
                // Rewind needs both the service and a playlist even for the cache-only path.
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;

                    // For the current track of this playlist, rewind seeks the service to 0 and
                    // clears cached progress; for other tracks only the cached progress is
                    // cleared, which needs a bound cache.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNum))
                    {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);

                        if (audioCache != null)
                        {
                            audioCache.setProgress(playlist.getUri(trackNum), 0);
                        }

                        handled = true;
                    }
                    else if (audioCache != null)
                    {
                        audioCache.setProgress(playlist.getUri(trackNum), 0);
                        handled = true;
                    }

                    // Rows redraw only when something changed.
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            case 19: // delete cached file
                // Deleting a cached file uses the bound cache when present, otherwise a DELETE
                // intent to AudioCacheService with the item's URL.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackNum);

                    if (audioItem != null)
                    {
                        if (audioCache != null)
                        {
                            audioCache.deleteCached(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls into their stub, wires buttons and the list, restores dialog and
     * refresh state, then either asks the playlist manager to load an expandable playlist or
     * builds the playlist from resources. When the manager is already loading or expanding, it
     * only restores flags and the spinner and waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio314551_activity_title);
        // The controls are inflated before the buttons are looked up, since those views come from
        // the inflated layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id rather than giving it the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);

        if (buttonPrev != null)
        {
            buttonPrev.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);

        if (buttonNext != null)
        {
            buttonNext.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(
                R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is required: later code calls its methods without null checks.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Looked up once; the field keeps its value for the life of the instance.
        if (sourceStringId == -1)
        {
            sourceStringId = ThemeColors.getLabelId(this);
        }

        boolean restoringTrackInfoWaitDescription = false;

        // Restoring dialog, title and refresh state before the playlist decision lets a restored
        // info dialog force a fresh playlist load below.
        if (savedInstanceState != null)
        {
            // The saved keys match the ones written in onSaveInstanceState, including
            // LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was in progress; like an open info
            // dialog it makes the playlist request use a maximum age of 0.
            restoringTrackInfoWaitDescription = pendingItem != null;
            // Restore track information
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored title is shown at once, before the service connects.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // Refresh flags and expandability come back from the saved state, so a busy manager
            // does not need to recompute them.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean loadedFromNotification = false;

        if (intent != null)
        {
            // -1 means the launching intent named no track; otherwise that track plays once the
            // playlist and service are both available, and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            loadedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is only for a fresh launch; restoring state or opening from a
        // notification leaves current playback alone.
        autoPlayPending = savedInstanceState == null && !loadedFromNotification;

        // When the manager is idle this activity starts a load or builds the list itself; when
        // busy it waits for the manager's broadcast.
        if (!Audio314551_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio314551_track_types, R.array.Audio314551_track_files);

            // Expandability depends on the track types and files arrays; an expandable list comes
            // from the manager and is saved on stop.
            if (playlistExpandable)
            {
                // A saved playlist may be up to a day old, unless track info is being restored.
                long maxFileAge = (showingTrackInfo || restoringTrackInfoWaitDescription) ?
                        0 : 24 * 60 * 60 * 1000;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. needRefresh keeps the refresh
                // item in the menu for expandable playlists.
                needRefresh = true;
                loadPlaylist(maxFileAge);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the fixed id and the stored modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio314551/playlist_794984_417767_314551";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio314551_track_files,
                        R.array.Audio314551_track_titles,
                        R.array.Audio314551_track_descriptions,
                        R.array.Audio314551_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModePref();
                resourceBuilder.repeatMode = getRepeatModePref();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // A fresh instance recomputes expandability; a restored one keeps the saved flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio314551_track_types, R.array.Audio314551_track_files);
                needRefresh = playlistExpandable;
            }

            // A running expansion shows the spinner, or sets it to appear once the menu exists.
            if (Audio314551_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read from the window manager's default display and stored in
        // lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the primary color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog, filled in by onPrepareDialog each time it opens; dialog 3
     * is an indeterminate waiting spinner whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState search it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: // waiting for track info
                // The spinner is cancelable by default, so back triggers the cancel listener
                // below.
                ProgressDialog spinner = new ProgressDialog(this);
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a fetch runs: it stops the task, clears the
                        // pending item and removes the dialog so the next showDialog(3) builds it
                        // again.
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return spinner;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is kept as an action when enabled, and the refresh item is
     * kept only when needRefresh is true, with any pending spinner shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        // Share always shows as an action with its icon when shareMenuVisible is true, otherwise
        // it is removed.
        if (shareMenuVisible)
        {
            MenuItem menuShare = optionsMenu.findItem(R.id.share);

            if (menuShare != null)
            {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuShare != null)
                {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            optionsMenu.removeItem(R.id.share);
        }

        // refreshItem is captured here so showRefreshProgress and hideRefreshProgress can find it
        // later.
        if (needRefresh)
        {
            refreshItem = optionsMenu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Without a refresh action the field is cleared so the spinner methods skip it.
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops references to the pending item and the service before
     * the superclass finishes.
     */
    @Override
    protected void onDestroy()
    {
        // A fetch still running would otherwise call showTrackInfo on a destroyed activity.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu choices. Shuffle choices leave handled false, so they also reach the
     * superclass after applying the mode; repeat choices need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            // This action only reports with a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices do nothing without a playlist and then fall through to the
                // superclass.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's current track when it has one, else from the
                // playlist's current item, else the app label. Example: now-playing text "Song"
                // and URL U give listening_to("Song") + " " + U.
                String shareText = "";

                // Only the service's track is used while it has one, even if it belongs to another
                // playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    // The current item's URL is appended after a space when present.
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += audioItem.url;
                    }
                }
                else if (playlist != null)
                {
                    // A playlist with no current index gives no text, leading to the app label
                    // below.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // With nothing to describe, the share text falls back to the app label in
                // sourceStringId.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            ThemeColors.resolveString(this, sourceStringId));
                }

                // The text is offered as plain text through ACTION_SEND.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            // The list position is saved before expanding so refreshAdapter can scroll back after
            // the new list arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        // Returns true when this method or the superclass handled the item, else false.
        if (!handled)
        {
            boolean hasOptions = super.onOptionsItemSelected(item);

            if (hasOptions)
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     * Saves the list position and playlist state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved after the superclass so the stored row reflects the list as it was last shown.
        savePlaybackPosition();
        wasPaused = false;
    }

    /**
     * Fills or starts the two dialogs before they show. Dialog 2 sets each info field with its
     * heading and divider, or hides all three when empty. Dialog 3 starts the fetch that matches
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // track info
                // Without the showing flag or the inflated view the dialog keeps its previous
                // contents.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView dialogTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (dialogTitle != null)
                    {
                        // An empty title shows track_has_no_title instead.
                        if (infoTitle != null && infoTitle.length() > 0)
                        {
                            dialogTitle.setText(infoTitle);
                        }
                        else
                        {
                            dialogTitle.setText(R.string.track_has_no_title);
                        }
                    }

                    View infoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View infoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream info and description each use the same rule:
                    // text shown with heading and divider when non-empty, all three hidden
                    // otherwise.
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (infoArtistHeadingView != null)
                        {
                            infoArtistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (infoArtistLineView != null)
                        {
                            infoArtistLineView.setVisibility(View.VISIBLE);
                        }

                        if (infoArtistTextView != null)
                        {
                            infoArtistTextView.setText(infoArtist);
                            infoArtistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoArtistHeadingView != null)
                        {
                            infoArtistHeadingView.setVisibility(View.GONE);
                        }

                        if (infoArtistLineView != null)
                        {
                            infoArtistLineView.setVisibility(View.GONE);
                        }

                        if (infoArtistTextView != null)
                        {
                            infoArtistTextView.setVisibility(View.GONE);
                        }
                    }

                    View infoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View infoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView infoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (infoAlbumHeadingView != null)
                        {
                            infoAlbumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (infoAlbumLineView != null)
                        {
                            infoAlbumLineView.setVisibility(View.VISIBLE);
                        }

                        if (infoAlbumTextView != null)
                        {
                            infoAlbumTextView.setText(infoAlbum);
                            infoAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoAlbumHeadingView != null)
                        {
                            infoAlbumHeadingView.setVisibility(View.GONE);
                        }

                        if (infoAlbumLineView != null)
                        {
                            infoAlbumLineView.setVisibility(View.GONE);
                        }

                        if (infoAlbumTextView != null)
                        {
                            infoAlbumTextView.setVisibility(View.GONE);
                        }
                    }

                    View infoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View infoYearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView infoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (infoYearHeadingView != null)
                        {
                            infoYearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (infoYearLineView != null)
                        {
                            infoYearLineView.setVisibility(View.VISIBLE);
                        }

                        if (infoYearTextView != null)
                        {
                            infoYearTextView.setText(infoYear);
                            infoYearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoYearHeadingView != null)
                        {
                            infoYearHeadingView.setVisibility(View.GONE);
                        }

                        if (infoYearLineView != null)
                        {
                            infoYearLineView.setVisibility(View.GONE);
                        }

                        if (infoYearTextView != null)
                        {
                            infoYearTextView.setVisibility(View.GONE);
                        }
                    }

                    View infoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View infoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView infoShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (infoShoutcastHeadingView != null)
                        {
                            infoShoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (infoShoutcastLineView != null)
                        {
                            infoShoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (infoShoutcastTextView != null)
                        {
                            infoShoutcastTextView.setText(infoShoutcast);
                            infoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoShoutcastHeadingView != null)
                        {
                            infoShoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (infoShoutcastLineView != null)
                        {
                            infoShoutcastLineView.setVisibility(View.GONE);
                        }

                        if (infoShoutcastTextView != null)
                        {
                            infoShoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View infoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View infoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView infoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // Only the description restores the saved scroll offset, since it is the field
                    // long enough to scroll.
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (infoDescriptionHeadingView != null)
                        {
                            infoDescriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (infoDescriptionLineView != null)
                        {
                            infoDescriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (infoDescriptionTextView != null)
                        {
                            infoDescriptionTextView.setText(infoDescription);
                            infoDescriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll view is looked up only when there is a description to
                            // show.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would use the old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (infoDescriptionHeadingView != null)
                        {
                            infoDescriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (infoDescriptionLineView != null)
                        {
                            infoDescriptionLineView.setVisibility(View.GONE);
                        }

                        if (infoDescriptionTextView != null)
                        {
                            infoDescriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case 3: // waiting for track info
                // With no pending item there is nothing to fetch and the spinner is dismissed.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    // Live streams are read over the network through DownloadCallback, unless the
                    // same URL already failed.
                    if (item.type.isLiveStream())
                    {
                        // Comparing against lastBadHtml means a stream URL that once returned no
                        // info is not fetched again; it shows only the title.
                        if (isDifferentFromLastBad(item.url))
                        {
                            pendingItem = item;
                            FetchTask.Callback streamCallback = new FetchTask.Callback()
                            {
                                @Override
                                public final void onResult(PlaybackResult result)
                                {
                                    if (result == null)
                                    {
                                        // Remember this one so it isn't read again
                                        lastBadHtml = item.url;
                                    }

                                    // A null result still reaches showTrackInfo, which then shows
                                    // only the title.
                                    showTrackInfo(item, result);
                                }
                            };
                            // The task is stored in loadTask so cancelling the spinner or
                            // destroying the activity can cancel it.
                            DownloadCallback streamTask = new DownloadCallback(streamCallback);
                            loadTask = streamTask;
                            streamTask.execute(item.url);
                        }
                        else
                        {
                            // Reading it failed before, so don't try again
                            showTrackInfo(item, PlaybackResult.empty());
                        }
                    }
                    else
                    {
                        // Other items get stream-independent info: assets are read from the APK,
                        // everything else over HTTP.
                        pendingItem = item;
                        FetchTask.Callback fetchCallback = new FetchTask.Callback()
                        {
                            @Override
                            public final void onResult(PlaybackResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };

                        // Assets are opened as file descriptors and read by AssetInfoTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask fetchTask = new AssetInfoTask(fetchCallback);
                            loadTask = fetchTask;

                            try
                            {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.audioFolder : null;
                                String assetFilename;

                                // Assets live under the playlist's audio folder when one is set:
                                // folder "audio" and file "a.mp3" open "audio/a.mp3"; an empty or
                                // null folder uses the file name as is.
                                if (folder != null && !"".equals(folder))
                                {
                                    assetFilename = folder + "/" + uri;
                                }
                                else
                                {
                                    assetFilename = uri;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which leads to the catch below.
                                AssetFileDescriptor fd = getAssets().openFd(assetFilename);
                                fetchTask.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // A failed open clears the fetch state, then on the handler's
                                // thread closes the spinner and shows an error toast.
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio314551.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Any other URL is fetched by HttpFetchTask, which also reports
                            // through fetchCallback.
                            HttpFetchTask fetchTask = new HttpFetchTask(fetchCallback);
                            loadTask = fetchTask;
                            fetchTask.execute(item.url);
                        }
                    }
                }
                // Nothing to fetch, so just dismiss the waiting dialog.
                else if (handler != null)
                {
                    // Removing the dialog is posted rather than done here, because the dialog is
                    // still being prepared at this point.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }

                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu)
    {
        MenuItem shuffle = optionsMenu.findItem(R.id.shuffle_mode);

        if (shuffle != null)
        {
            SubMenu shuffleMode = shuffle.getSubMenu();

            if (shuffleMode != null)
            {
                Playlist.ShuffleMode shuffleModePref = getShuffleModePref();
                int id = R.id.shuffle_mode_on;

                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                if (shuffleModePref == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem choice = shuffleMode.findItem(id);

                if (choice != null)
                {
                    choice.setChecked(true);
                }
            }
        }

        MenuItem repeat = optionsMenu.findItem(R.id.repeat_mode);

        if (repeat != null)
        {
            SubMenu repeatMode = repeat.getSubMenu();

            if (repeatMode != null)
            {
                Playlist.RepeatMode repeatModePref = getRepeatModePref();
                int id;

                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (repeatModePref)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem choice = repeatMode.findItem(id);

                if (choice != null)
                {
                    choice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Codes 1 to 3 are the storage requests from requestStorageAndSet; on a grant the stored
     * pendingTrackIndex supplies the track. Pending state is cleared afterwards for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // An empty grantResults array, which the comments note means a cancelled request, sets
        // nothing.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for unknown codes too, so a stale request cannot be finished by a later result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, the ad is refreshed and the
     * list is expanded again or reloaded according to the manager's stored status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Non-expandable lists come from resources and need no reload.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio314551_PlaylistManager.readStatus(this);

            // An EXPANDED status rebuilds the list; a SAVED status reloads the file if it is at
            // most one day old (86,400,000 ms).
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration-change instance as retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        wasPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch state, dialog text, refresh flags and title. The scroll offset is read from
     * the live dialog only while it shows, and only then stored; otherwise the restored offset
     * defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only when a fetch is in progress, and onCreate treats its
        // presence as that signal.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is taken from the view now because infoScrollY is not updated while the user
        // scrolls.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once, guarded by both flags, registers the three local receivers
     * if not yet registered, and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is reloaded here so changes made elsewhere apply on return.
        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still pending from playTrackAt is not duplicated.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if needed.
            Intent i = new Intent("com.priteren.titanicringtonesoffline.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so registrations stay paired
        // with the unregisters below.
        if (audioReceiver == null)
        {
            // Playback state, now-playing text, position, track change and error broadcasts all go
            // to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.priteren.titanicringtonesoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.priteren.titanicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.priteren.titanicringtonesoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.priteren.titanicringtonesoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.priteren.titanicringtonesoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService go to SetRingtoneReceiver.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.priteren.titanicringtonesoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // All five playlist manager broadcasts go to PlaylistManagerReceiver.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls refresh even before the service connects; without a service they show the
        // no-track state.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds, unregisters the receivers and drops the cached views that onStart and
     * refreshPlaybackUi look up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is busy so it is not asked to write a list it is
        // still producing.
        if (playlistExpandable && !Audio314551_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache sync task reads activity state in the background, so it is cancelled once the
        // activity stops.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // The service is unbound once connected, and also while a bind is still pending.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering matches each registration in onStart; the fields are set to null so the
        // next start registers again.
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so refreshPlaybackUi and the title setter look them up again
        // after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A primary color other than -1 becomes the controls' background; the content color then
     * retints the controls, with -1 leaving applyToolbarTheme to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contentColor)
    {
        // -1 means the swatch gave no primary color, so the background is left as it is.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);

            if (audioControls != null)
            {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        // The content color is used as the controls' primary tint.
        applyToolbarTheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.priteren.titanicringtonesoffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded lists replace the playlist
     * field, take the stored modes, sync with the service and refresh the list; a failed load
     * starts an expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // stillOnPlayer records, before the list is replaced, whether the service should take
            // the new list.
            String action = intent.getAction();
            boolean stillOnPlayer = false;

            if ("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service counts as on this player if it has no playlist or the same playlist
                // as the old one.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        // No service playlist or it matches our current one
                        stillOnPlayer = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio314551_PlaylistManager.getCurrentPlaylist();

                // Without a playlist from the manager nothing changes.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after playlist is set to the new list, which the
                    // method relies on.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // The loaded list is written back through the manager.
                    savePlaylist();

                    // stillOnPlayer hands the new list to the service even when
                    // syncServicePlaylist returned early for a differing service list.
                    if (stillOnPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, the manager is asked to build one from
                // resources.
                expandPlaylist();
            }
            else if ("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        // No service playlist or it matches our current one
                        stillOnPlayer = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio314551_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (stillOnPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if ("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.priteren.titanicringtonesoffline.Audio314551.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The ERROR broadcast names the failed step in the STATUS extra.
                String statusText = intent.getStringExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playback broadcasts to the controls and ignores all of them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The check runs before any action, so errors and text from another playlist do not
            // reach this screen either.
            if (!isPlayingThisPlaylist())
            {
                // Ignore if this is another playlist
                return;
            }

            // The STATE extra names a PlaybackState; each state sets buttons, blink and progress,
            // and every state change redraws the list rows.
            if ("com.priteren.titanicringtonesoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.STATE");
                intent.getIntExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }

                        break;
                    case Playing:
                        // Playing refreshes the whole player, which also restarts the progress
                        // loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused starts the blink on the elapsed time, which stopBlink ends when
                        // playback resumes or stops.
                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }

                // Rows redraw so their play state icons follow the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.priteren.titanicringtonesoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position update moves the bar and time text; a missing extra is treated as 0.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.priteren.titanicringtonesoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            }
            else if ("com.priteren.titanicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The now-playing text from the service replaces the title.
                String nowPlayingText = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped any other text becomes
                // an empty title, unless the title already shows no_track, matching the Stopped
                // handler.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);
            }
            else if ("com.priteren.titanicringtonesoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.priteren.titanicringtonesoffline.broadcast.ERROR".equals(action))
            {
                // This is an error from the service.
                final String errorText = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.ERROR_MESSAGE");

                // Error text replaces the track title until the next now-playing text or refresh.
                if (errorText != null)
                {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, cache service and playback service the task reads and updates;
         * onPostExecute redraws its list.
         */
        Audio314551 activity;

        /**
         * Walks every playlist item until cancelled and returns whether any cache entry changed. A
         * saved entry whose file is gone, or with storage unavailable, is unmarked; a DOWNLOADED
         * entry becomes saved if its file exists, else NONE. With the playback service present,
         * queued downloads restart, stale PLAYING or STREAMING entries become STOPPED, and the
         * playing track gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            // theChange becomes true as soon as any entry is changed, and decides whether
            // onPostExecute redraws.
            boolean theChange = false;

            // Without a playlist or a bound cache there is nothing to reconcile and the task
            // returns false.
            if (currentPlaylist != null && activity.audioCache != null)
            {
                boolean checkCacheState = CacheSettings.isStorageAvailable();
                boolean canStartDownloads = CacheSettings.isAutoDownloadEnabled();

                // With the playback service, the loop also reconciles playing states; without it,
                // only saved flags and downloaded files.
                if (activity.audioService != null)
                {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, each item is compared against AudioItem.empty()
                    // instead of the service's item.
                    AudioItem nowPlayingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.url;
                            boolean isNowPlaying = item.matches(nowPlayingItem);

                            // Only items the cache already tracks have their cache states
                            // reconciled.
                            if (activity.audioCache.isTracked(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(fromUri);

                                // A saved file must both exist and be on available storage to stay
                                // saved; otherwise the flag is cleared.
                                if (cacheItem.saved)
                                {
                                    if (!(checkCacheState && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCache.setSaved(fromUri, false);
                                        theChange = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes saved if its file exists;
                                    // otherwise its state goes back to NONE.
                                    if (checkCacheState && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCache.setSaved(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCache.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    theChange = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download enabled, queued entries restart their
                                // download; live streams and non-downloadable items are skipped.
                                if (canStartDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart any queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCache.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!playing || !isNowPlaying))
                                {
                                    // A PLAYING or STREAMING entry for a track not currently
                                    // playing from this playlist is set to STOPPED.
                                    activity.audioCache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    theChange = true;
                                }
                            }

                            // The track playing from this playlist takes the service's current
                            // state.
                            if (playing && isNowPlaying)
                            {
                                CacheItem.CacheState theState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        theState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        theState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    theState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state and the loop moves on.
                                    continue;
                                }

                                activity.audioCache.setStatus(fromUri, theState);
                                theChange = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service, only saved flags and DOWNLOADED entries are
                    // reconciled, as in the branch above.
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.url;

                            if (activity.audioCache.isTracked(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(fromUri);

                                // A saved entry whose file still exists is left alone.
                                if (cacheItem.saved)
                                {
                                    if (checkCacheState && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        continue;
                                    }

                                    activity.audioCache.setSaved(fromUri, false);
                                }
                                else
                                {
                                    // Entries in any state other than DOWNLOADED are skipped here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (checkCacheState && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCache.setSaved(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCache.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                theChange = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCache;
            }

            return theChange;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only for a run that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean theChangeResult = (Boolean) result;

            // The result is the Boolean returned by doInBackground, unboxed for the test.
            if (!isCancelled() && theChangeResult && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
