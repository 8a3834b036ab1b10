/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and binds to AudioService in onStart so the transport buttons, seek bar
 * and title follow the service. Three local broadcast receivers, registered in onStart and removed
 * in onStop, carry playback state, playlist-manager results and ringtone results back to the
 * screen. Shuffle and repeat modes are kept in a private SharedPreferences file and copied onto
 * both this screen's playlist and the service's. Row context-menu groups route a track to
 * ringtone, notification or alarm setting after a settings and storage permission check, to
 * sharing, to a track-info dialog, or to AudioCacheService downloads. CacheSyncTask reconciles
 * cache records with files on disk and with what the service is playing.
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
 * The screen is its own click listener for the control buttons (onClick) and its own row-click and
 * row-context-menu listener for PlaylistAdapter, which is constructed with this activity in those
 * roles in updateAdapter.
 */
public class Audio314554 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts while the service holds this screen's playlist;
     * isPlayingPlaylist is checked first, so broadcasts about another playlist leave these
     * controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.priteren.titanicringtonesoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.STATE");
                intent.getIntExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name: an unknown name makes
                // valueOf throw IllegalArgumentException, and a missing extra (null) makes it
                // throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateAsString)) {

                    // A track is about to start, so progress and elapsed time go back to 0:00
                    // before a duration is known, and the pause button is shown ahead of actual
                    // playback.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The title is blanked unless it already shows the no-track text, so a stopped
                    // player shows an empty title rather than the last track's name.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlayerControls re-reads duration and position from the service and,
                    // because the service is playing, schedules the one-second progress updater.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A paused player is marked by making the elapsed time blink; every other
                    // state calls stopBlinking, which restores it to visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the per-row play, pause and stream
                // indicators match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position is put straight into the seek bar, whose maximum
            // updatePlayerControls sets from getDuration, so both values share the service's
            // units; TimeFormat turns the same number into the elapsed-time label.
            if ("com.priteren.titanicringtonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.priteren.titanicringtonesoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.priteren.titanicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is replaced by the no-track string so the title never
                // goes blank for that reason.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // While the service is stopped, new text is blanked if the title already shows
                    // something other than the no-track string; when it shows no-track, the
                    // incoming text is displayed instead.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // Of the remaining actions only ERROR enters this block, where its message, if any,
            // replaces the title; a TRACK_CHANGED broadcast ends here with no effect.
            if (!"com.priteren.titanicringtonesoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.priteren.titanicringtonesoffline.broadcast.ERROR".equals(action)) {
                String error_message = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings AudioCacheService's per-URL records in line
     * with the cached files and with what AudioService is playing. It reads everything through the
     * activity field, which must be set before execute because it is dereferenced unchecked, and
     * its result is a Boolean telling onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio314554 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Without a playlist or a bound cache service there is nothing to reconcile; false
            // makes onPostExecute skip the redraw.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
                return false;
            }
            // When storage is unavailable keepCached is false, every file check below counts the
            // file as missing, so saved flags are cleared and DOWNLOADED records drop to NONE.
            boolean keepCached = CacheSettings.isStorageAvailable();
            boolean useDownloadQueue = CacheSettings.isAutoDownloadEnabled();
            boolean refreshListView = false; //indicate to the UI that it's necessary to trigger dataSetChanged()
            if (activity.audioService != null) {
                // When the service plays a different playlist, playingItem is only a placeholder;
                // itemIsPlaying is consulted below only together with isSamePlaylist, so its value
                // then has no effect.
                boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                // isCancelled is checked before each item, so onStop's cancel(true) ends the pass
                // between items rather than finishing the whole list.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.url;
                        boolean itemIsPlaying = item.matches(playingItem);
                        // Only URLs the cache service already tracks get their file records
                        // checked; untracked items still receive the playing-state update further
                        // down.
                        if (activity.cacheService.isTracked(itemUri)) {
                            //sync the saved status from the filesystem to the cache service
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            // A record marked saved whose file no longer exists (or whose path is
                            // empty) is unmarked so the row stops showing a saved indicator.
                            if (cacheItem.saved) {
                                //verify cached file still exists
                                boolean fileExists = false;
                                if (keepCached &&
                                        activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    File file = new File(activity.cacheService.getCachedPath(cacheItem.filePath));
                                    fileExists = file.exists();
                                }
                                if (!fileExists) {
                                    activity.cacheService.setSaved(itemUri, false);
                                    refreshListView = true; //update the displayed download status indicator
                                }
                            } else {
                                // A DOWNLOADED but unsaved record is promoted to saved when its
                                // file exists and reset to NONE when it does not; either outcome
                                // changes the row, so the redraw flag is set.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepCached &&
                                            activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.cacheService.getCachedPath(cacheItem.filePath));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setSaved(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshListView = true; //update the displayed download status indicator
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // QUEUED items are started only when auto-download is enabled and the
                            // item is downloadable and not a live stream; other queued items stay
                            // queued.
                            if (useDownloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isSamePlaylist || !itemIsPlaying) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    refreshListView = true; //update the displayed download status indicator
                                }
                            }
                        }
                        // The item the service is on gets STREAMING, PLAYING or PAUSED from the
                        // live service state; in any other state continue skips the status write
                        // and leaves the redraw flag unchanged for this item.
                        if (isSamePlaylist && itemIsPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            refreshListView = true; //update the displayed download status indicator
                        }
                    }
                }
            } else {
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.url;
                        if (activity.cacheService.isTracked(itemUri)) {
                            //sync the saved status from the filesystem to the cache service
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            if (cacheItem.saved) {
                                //verify cached file still exists
                                boolean fileExists = false;
                                if (keepCached &&
                                        activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    File file = new File(activity.cacheService.getCachedPath(cacheItem.filePath));
                                    fileExists = file.exists();
                                }
                                if (!fileExists) {
                                    activity.cacheService.setSaved(itemUri, false);
                                    refreshListView = true;
                                }
                            } else {
                                // Records that are neither saved nor DOWNLOADED need no file check
                                // here, so the loop moves to the next item.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = false;
                                if (keepCached &&
                                        activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    File file = new File(activity.cacheService.getCachedPath(cacheItem.filePath));
                                    fileExists = file.exists();
                                }
                                if (fileExists) {
                                    activity.cacheService.setSaved(itemUri, true);
                                } else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                refreshListView = true;
                            }
                        }
                    }
                }
            }
            return refreshListView;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // doInBackground returns a Boolean on every path, so this unboxing cannot see null.
            boolean doRefreshDisplay = (Boolean) resultObject;
            // A cancelled task or a pass that changed nothing leaves the list as it is; otherwise
            // the adapter is told its data changed, which is safe here because onPostExecute runs
            // on the UI thread.
            if (isCancelled() || !doRefreshDisplay) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles broadcasts from this section's playlist manager, whose action names all start with
     * managerPrefix(). The playlist produced by a load or expand is read from the manager's static
     * slot through managerPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // playNow is computed while the playlist field still holds the old list: the
                // service is given the new one only if it has none or was holding this screen's
                // previous playlist.
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences and stamped onto the arriving playlist, so the
                // user's current shuffle and repeat choice overrides whatever the loaded list
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = managerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The field is replaced first, then merged with the service's state, shown,
                    // and saved back through the manager; the later playNow handoff resets the
                    // resume position so playback starts at the beginning of a track.
                    mergeLoadedPlaylist(playlist);
                    updateAdapter();
                    updateIndicatorsFromPrefs();
                    savePlaylistFile();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerControls();
                    // A service already paused on this playlist gets its blinking time restored,
                    // as onServiceConnected does on a fresh bind.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // No usable saved file (missing or older than the requested maximum age), so the
            // playlist is rebuilt from the resource arrays instead.
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like a load, except nothing is saved here because expandPlaylist asked the
            // manager to save after expanding, and the refresh spinner is stopped whether or not a
            // playlist arrived.
            if ((managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {

                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = managerPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    mergeLoadedPlaylist(playlist);
                    updateAdapter();
                    updateIndicatorsFromPrefs();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshIndicator();
                return;
            }

            // Only the ERROR action enters; PLAYLIST_SAVED needs no screen change. Among error
            // statuses only ERROR_EXPANDING alters the UI, by stopping the refresh spinner started
            // in expandPlaylist.
            if (!(managerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)
                    && (managerPrefix() + "broadcast.ERROR").equals(action)) {
                String statusAsString = intent.getStringExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.STATUS");
                if (statusAsString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.priteren.titanicringtonesoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * One static checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached with the "material" setting.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();
    private static boolean enabledByDefault = true;

    /**
     * -1 means no label resource has been resolved yet; onCreate fills it from
     * ThemeColors.getLabelId, and sharing uses it in the fallback text when a track yields no
     * description.
     */
    int sourceStringId = -1;
    int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A pending set-as request (1 ringtone, 2 notification, 3 alarm) and its row index, carried
     * across the write-settings screen and the storage permission dialog; -1 in both means nothing
     * is pending.
     */
    private int permissionRequest = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set when bindService is
     * called; onStop unbinds if either is set and clears both, so onStart binds only once per
     * start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All five menu switches start true and nothing here changes them; they gate the context-menu
     * entries and whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Toggled on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it, such
     * as the track-info display, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once by
     * updateAdapter or onServiceConnected, which reset it to -1 after using it.
     */
    private int autoPlayTrack = -1;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheEventListener cacheEventListener;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Mirror of the text last written to the title view; it survives recreation through the saved
     * state and is compared against the no-track string to decide whether to retitle.
     */
    private String statusText;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists, so
     * onCreateOptionsMenu can start it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification; the first adapter update or
     * service connection then plays track 0 once and clears it.
     */
    private boolean startupPlay;
    private boolean retainingInstance;

    /**
     * These fields hold the contents of the track-info dialog (id 2), filled by showTrackInfo and
     * written into and read back from the saved state.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Item whose info is being fetched for dialog 3; it is set when the fetch is requested and
     * cleared when the fetch finishes, fails or is cancelled, and it is saved with the instance
     * state.
     */
    AudioItem gettingTrackItem;
    FetchTask trackInfoTask;
    /**
     * Stream URL for which isNewHtml returns false, so its info is shown at once without a new
     * fetch; volatile so a value written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the info dialog; captured in
     * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Builds the share text inside the listening_to string. With a title it appends the non-empty
     * album, artist and year in that order and then the URL; for example title "Song", empty
     * album, artist "A", year "1997" and url "u" give "Song (A, 1997) u". Without a title only the
     * URL is used, and a null track yields listening_to with an empty argument.
     */
    private String describeTrack(AudioItem track) {
        StringBuilder result = new StringBuilder();
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                StringBuilder buffer = new StringBuilder(title);
                if (hasAlbum || hasArtist || hasYear) {
                    buffer.append(" (");
                    if (hasAlbum) {
                        buffer.append(album);
                        if (hasArtist) {
                            buffer.append(", ");
                            buffer.append(artist);
                        }
                        if (hasYear) {
                            buffer.append(", ");
                            buffer.append(year);
                        }
                    } else if (hasArtist) {
                        buffer.append(artist);
                        if (hasYear) {
                            buffer.append(", ");
                            buffer.append(year);
                        }
                    } else if (hasYear) {
                        buffer.append(year);
                    }
                    buffer.append(")");
                }
                if (track.hasUrl()) {
                    if (buffer.length() > 0) {
                        buffer.append(" ");
                    }
                    buffer.append(track.url);
                }
                result.append(buffer.toString());
            } else {
                String source = track.url;
                if (source != null && source.length() > 0) {
                    result.append(track.url);
                }
            }
        }
        return getString(R.string.listening_to, result.toString());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1) for a row no longer bound,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Out-of-range positions or a missing playlist leave the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when hasPhoneHardware reports a phone radio (or
            // cannot tell).
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // The spots where a section built on this screen differs from it.

    int titleRes() {
        return R.string.Audio314554_activity_title;
    }

    int filesRes() {
        return R.array.Audio314554_track_files;
    }

    int titlesRes() {
        return R.array.Audio314554_track_titles;
    }

    int descriptionsRes() {
        return R.array.Audio314554_track_descriptions;
    }

    int trackTypesRes() {
        return R.array.Audio314554_track_types;
    }

    int rowLayoutRes() {
        return R.layout.audio_list_row_audio314554;
    }

    /** Starts the names of the playlist and cache files. */
    String sectionName() {
        return "Audio314554";
    }

    /**
     * Set as builder.id on every playlist this screen builds, and the playlist's id is what the
     * auto-play intent passes as PLAYLIST_ID.
     */
    String playlistKey() {
        return "Audio314554/playlist_794984_417767_314554";
    }

    Class<?> managerClass() {
        return Audio314554_PlaylistManager.class;
    }

    /**
     * Prepended to every action sent to and received from the playlist manager, so the receiver
     * registered in onStart matches only this section's manager.
     */
    String managerPrefix() {
        return Audio314554_PlaylistManager.getPrefix();
    }

    Intent managerLoadIntent(String fileName) {
        return Audio314554_PlaylistManager.createLoadIntent(this, fileName);
    }

    PlaylistStatus managerStatus() {
        return Audio314554_PlaylistManager.readStatus(this);
    }

    boolean isManagerLoadingOrExpanding() {
        return Audio314554_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isManagerExpanding() {
        return Audio314554_PlaylistManager.isExpanding(this);
    }

    boolean isManagerSavingOrExpanding() {
        return Audio314554_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The manager exchanges playlists through a static slot: results are read here after LOADED or
     * EXPANDED, and setManagerPlaylist fills it before SAVE or EXPAND is started.
     */
    Playlist managerPlaylist() {
        return Audio314554_PlaylistManager.getLastPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio314554_PlaylistManager.setLastPlaylist(playlist);
    }

    DownloadCallback.ResultListener streamInfoListener(AudioItem item) {
        return new Audio314554ResultListener(this, item);
    }

    TrackInfoCallback trackInfoListener(AudioItem item) {
        return new Audio314554TrackInfoCallback(this, item);
    }

    Runnable trackInfoFallback(AudioItem item) {
        return new Audio314554TrackInfoRunnable(this, item);
    }

    Runnable missingTrackReport() {
        return new Audio314554ErrorRunnable(this);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen opened by requestWriteSettingsThenSet. The
     * permission is re-checked instead of reading resultCode; if granted the pending set-as
     * request resumes, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequest != -1 && permissionItemIndex != -1) {
                        setTypeWithPermission(permissionRequest, permissionItemIndex);
                    }
                } else {
                    permissionRequest = -1;
                    permissionItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons go to AudioService as startService intents; play, pause and stop do
     * nothing until the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent = null;
        switch (view.getId()) {

            // The service is handed this screen's playlist before the play intent, so play always
            // means these tracks, starting from the playlist's current index (0 without a
            // playlist).
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                } else {
                    return;
                }

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                } else {
                    return;
                }

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                } else {
                    return;
                }

            // When the service holds this playlist the request goes to the service; otherwise only
            // the local selection moves back and the list redraws, with nothing played.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                break;

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any mode other than
            // SEQUENTIAL counts as on and is switched off.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast for the new mode.
            case R.id.indicator_repeat:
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id picks the
     * action: 1 to 3 set-as, 4 share, 6 info, 11 download and auto-play, 12 download, 13 cancel
     * download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete cached. An id of -1 or an
     * unknown group goes to super; groups that break fall through to returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;

        boolean positionReset = false;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // With settings writable the storage-permission step runs at once; otherwise the
                // user is sent to the write-settings screen first and the request resumes in
                // onActivityResult.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setTypeWithPermission(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTypeWithPermission(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTypeWithPermission(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem sharedTrack = playlist.getItem(index);
                            if (sharedTrack != null) {
                                String text = describeTrack(sharedTrack);
                                // Falls back to the source label when the description comes back
                                // empty.
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to, ThemeColors.resolveString(this, sourceStringId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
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
                    break;
                // Only records the item and shows progress dialog 3; the actual fetch is started
                // from onPrepareDialog when that dialog is prepared.
                case 6:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            gettingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Builds a PLAY intent for AudioService carrying the row index, playlist id,
                // manager prefix, title and a PendingIntent that reloads the playlist file, then
                // wraps it so the cache service can fire it once the download finishes. Each
                // PendingIntent takes a fresh request code so the two never replace one another.
                case 11: {
                    if (playlist != null &&
                            (track = playlist.getItem(index)) != null &&
                            track.isDownloadable() &&
                            !track.type.isLiveStream()) {
                        int autoPlayCode = RequestCodes.nextRequestCode();

                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent autoPlay = new Intent("com.priteren.titanicringtonesoffline.audio.action.PLAY", null, this, AudioService.class);

                        autoPlay.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX", index);
                        autoPlay.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlay.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlay.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                managerPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlay.putExtra("com.priteren.titanicringtonesoffline.extra.TITLE", title);
                        }
                        Intent loadPlaylist = managerLoadIntent(sectionName() + "_playlist.json");
                        autoPlay.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(),
                                        loadPlaylist, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayCode, autoPlay, 0);
                        // A null PendingIntent is reported to the user and the menu item still
                        // counts as handled.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service receives the download call directly; otherwise the
                        // same request, with the auto-play flag and intent, goes to
                        // AudioCacheService as a DOWNLOAD intent.
                        if (cacheService != null) {
                            cacheService.download(track.url, false, true, autoPlayIntent);
                        } else {
                            Intent download = new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            download.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", track.url);

                            download.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", true);

                            download.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(download);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Plain download without auto-play; like group 11 it is offered only for
                // downloadable items that are not live streams.
                case 12: {
                    if (playlist != null &&
                            (track = playlist.getItem(index)) != null &&
                            track.isDownloadable() &&
                            !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.url);
                        } else {
                            Intent service
                                    = new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", track.url);
                            service.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", false);
                            startService(service);
                        }
                        return true;
                    }
                    break;
                }
                case 13:
                    if (playlist != null &&
                            cacheService != null &&
                            (track = playlist.getItem(index)) != null) {
                        cacheService.cancelDownload(track.url);
                        return true;
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop apply only when the row is the service's current track in this
                // same playlist; the resume position is cleared and restoring disabled before the
                // intent is sent.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        Intent pause
                                = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                        return true;
                    }
                    break;
                // On the service's current track this rewinds playback to 0 and zeroes the cached
                // progress; on any other row only the cached progress is zeroed, and only when the
                // cache service is bound.
                case 18:
                    if (audioService != null && playlist != null) {

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            positionReset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                positionReset = true;
                            }
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19: {
                    if (playlist != null &&
                            (track = playlist.getItem(index)) != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(track.url);
                            return true;
                        }
                        Intent delete = new Intent("com.priteren.titanicringtonesoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", track.url);
                        startService(delete);
                        return true;
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleRes());
        // Inflates the player controls into the stub; NO_ID keeps the id given in the inflated
        // layout rather than replacing it with the stub's, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since the list is configured here without a null
        // check and used unchecked elsewhere.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceStringId == -1) {
            sourceStringId = ThemeColors.getLabelId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the track-info fields and flags written in onSaveInstanceState; a saved
        // in-progress item also counts as restoring track info, which changes the load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack selects a row to play once the playlist and service are ready;
            // fromNotification suppresses the startup play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from the notification plays automatically; a
        // recreation or a notification tap keeps the current playback.
        startupPlay = (savedInstanceState == null && !fromNotification);
        // When the manager is idle, an expandable playlist is requested from the saved file (the
        // reply arrives in PlaylistManagerReceiver), while a fixed one is built directly from the
        // resource arrays and shown at once.
        if (!isManagerLoadingOrExpanding()) {

            playlistExpandable
                    = Playlist.isExpandable(this, trackTypesRes(),
                    filesRes());
            if (playlistExpandable) {
                needRefreshAction = true;
                // one day, unless track info is being shown or restored
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ?
                        86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = playlistKey();
                builder = builder.fromResources(this, filesRes(),
                        titlesRes(),
                        descriptionsRes(),
                        trackTypesRes());
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // The manager is already working, so its broadcast will deliver the playlist; on a
            // fresh start the flags are recomputed, and an expansion in progress shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this, trackTypesRes(),
                        filesRes());
                needRefreshAction = playlistExpandable;
            }
            if (isManagerExpanding()) {
                startRefreshIndicator();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 3 is the progress dialog shown while track info is fetched, 2 the info
     * panel whose view is kept in trackInfoView and filled in onPrepareDialog. Both are built once
     * per id until removeDialog discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch, forgets its
                        // item, and removes dialog 3 so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing the info dialog either way clears showingTrackInfo,
                                // so onPrepareDialog stops refilling it and a saved state no
                                // longer restores it.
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
                return alert;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item can host it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and the service reference dropped so no callback works on
        // this destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stop, refresh, repeat, share and go-to-current items count as handled; the shuffle items,
     * and repeat items while there is no playlist, leave handled false and are also passed to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The scroll position is saved before expanding, so updateAdapter can scroll back to
            // it when the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text plus the current item's URL; without a
            // service track it describes the playlist's current item, and if both yield nothing it
            // shares the source label.
            case R.id.share:
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(
                            R.string.listening_to, ThemeColors.resolveString(this, sourceStringId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The first fully visible row and the playlist's player state and index are committed to the
     * activity's own preferences; updateAdapter reads the row back to restore the scroll position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item;
        TextView textView;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the info panel from the track fields; each of artist, album, year, stream
            // status and description is hidden together with its heading and divider when empty.
            case 2:
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView != null) {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackTitle != null &&
                                trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would have no content height to move
                                // within.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            // Starts the fetch for the item picked in the context menu. A live stream is fetched
            // through DownloadCallback unless its URL equals lastBadHtml, in which case info is
            // shown at once from an empty result.
            case 3:
                item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            gettingTrackItem = item;
                            DownloadCallback.ResultListener listener = streamInfoListener(item);
                            DownloadCallback fetchTask = new DownloadCallback(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, PlaybackResult.empty());
                        return;
                    }
                    gettingTrackItem = item;
                    TrackInfoCallback listener = trackInfoListener(item);
                    // An asset is opened under the playlist's audio folder, e.g. folder "audio"
                    // and url "a.mp3" open "audio/a.mp3". openFd throws IOException for a missing
                    // or compressed asset; the fetch state is then cleared and the fallback
                    // runnable posted.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(trackInfoFallback(item));
                            }
                            return;
                        }
                    }
                    // Any other item is fetched over HTTP from its URL.
                    HttpFetchTask httpTask = new HttpFetchTask(listener);
                    trackInfoTask = httpTask;
                    httpTask.execute(new String[]{item.url});
                    return;
                }
                // With no item recorded, the missing-track report is posted instead of a fetch.
                if (handler != null) {
                    handler.post(missingTrackReport());
                    return;
                }
                return;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the modes stored in preferences, so
     * the menu agrees with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenuModes = shuffleMenu.getSubMenu();
            if (shuffleMenuModes != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int shuffleMenuItemId = -1;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuItemId = R.id.shuffle_mode_on;
                }
                shuffleMenu = shuffleMenuModes.findItem(shuffleMenuItemId);
                if (shuffleMenu != null) {
                    shuffleMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMenuModes = repeatMenu.getSubMenu();
            if (repeatMenuModes != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                repeatMenu = repeatMenuModes.findItem(repeatMenuItemId);
                if (repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending action (1, 2 or 3) passed to requestPermissions; 3 maps to
     * type 4 because setTrackAs and getSetTypeName use 1, 2 and 4. The pending request is cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
     * expansion, a SAVED one a reload of the file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdHelper.refresh();
        PlaylistStatus status = managerStatus();
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            // one day
            loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description's scroll offset is read from the live view only while the info dialog is
     * shown; the other fields go in as they are, so onCreate can restore them under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action unless a bind is already done or pending, then
     * registers the three local receivers, each only if not already registered;
     * LocalBroadcastManager delivers only broadcasts sent inside this app process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.priteren.titanicringtonesoffline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.priteren.titanicringtonesoffline.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.priteren.titanicringtonesoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.priteren.titanicringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.priteren.titanicringtonesoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.priteren.titanicringtonesoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.priteren.titanicringtonesoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.priteren.titanicringtonesoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(managerPrefix() + "broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(managerPrefix() + "broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, intentFilter);
            }
        }
        // Runs before the bind completes, so controls first show the no-service state until
        // onServiceConnected calls it again.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written back unless the manager is already saving or expanding, in which
        // case that operation does the writing.
        if (playlistExpandable) {
            if (!isManagerSavingOrExpanding()) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is unbound as well. Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views forces a fresh lookup; a null trackTitleView also makes
        // updatePlayerControls retitle from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * -1 means no toolbar color; otherwise it also becomes the controls background, and the
     * indicator color is passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int indicatorColor) {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(indicatorColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the active color is the primary color of the toolbar theme, otherwise the given
     * indicator color; the inactive color is the theme's secondary color derived from it. Play,
     * pause, skip and the time labels use the active color, shuffle and repeat the inactive one
     * until their indicators are updated.
     */
    private void applyThemeColors(int indicatorColor) {
        int resId;
        if (indicatorColor == -1) {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            activeColor = indicatorColor;
        }
        inactiveColor = activeColor;
        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, resId), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Seeds the manager's slot with an empty playlist carrying this screen's id, modes and owner
     * class, then sends the resource ids and file name with SAVE_AFTER_EXPANDING true; the result
     * returns as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent(
                managerPrefix() + "action.EXPAND",
                null,
                getApplicationContext(),
                managerClass());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = playlistKey();
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        setManagerPlaylist(builder.build());
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILES_RES_ID", filesRes());
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", titlesRes());
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes());
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesRes());
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", sectionName() + "_playlist.json");
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, including the
     * menu code 3, so callers translate 3 to 4 first.
     */
    private String getSetTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The file name is fixed and carries no section name.
     */
    private SharedPreferences getPrefs() {
        Context context = this;
        return context.getSharedPreferences(
                "com.priteren.titanicringtonesoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF; an unrecognised stored name makes valueOf throw. The fallbacks to
     * the playlist, the service, and finally OFF apply only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String repeatModeString;
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        } else {
            repeatModeString = null;
        }
        if (repeatModeString != null) {
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode: a missing key yields SEQUENTIAL and the fallbacks apply only
     * without a preferences object.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String shuffleModeString;
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        } else {
            shuffleModeString = null;
        }
        if (shuffleModeString != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist considers this screen's;
     * most control updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so it counts as
     * available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as phone hardware present; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Despite the parameter name this receives a stream URL; null and the URL in lastBadHtml both
     * give false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The manager replies with PLAYLIST_LOADED if the saved file is usable under the given maximum
     * age, otherwise PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long limit) {
        Intent intent = new Intent(managerPrefix() + "action.LOAD", null,
                this, managerClass());
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", sectionName() + "_playlist.json");
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", limit);
        startService(intent);
    }

    /**
     * Hands the arriving playlist to the bound service while keeping the service's place in it. A
     * service holding some other playlist is left alone; if its list differs from this screen's
     * but is the same playlist, its current index carries over, or when that slot no longer holds
     * the playing item, the item is searched in the new list by identity then by URL, e.g. found
     * at 5 makes 5 current. A service without a playlist simply receives the new one.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        int playingIndex;
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // keep the track the service is on selected in the loaded playlist
                    playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(playingIndex), audioService
                                            .getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playingIndex = loadedPlaylist.indexOf(item);
                            if (playingIndex == -1) {
                                playingIndex = loadedPlaylist.indexOfSource(item.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list inherits the service's playback state so row indicators stay
                // correct after the swap.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Stores the pending request and asks for consent first; the negative button and cancelling
     * both drop the request.
     */
    private void requestWriteSettingsThenSet(int request, int i) {
        this.permissionRequest = request;
        permissionItemIndex = i;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The package URI opens this app's own write-settings page, and the
                            // answer comes back in onActivityResult with code 50.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.priteren.titanicringtonesoffline");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                permissionRequest = -1;
                                permissionItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * -1 means no row is fully visible, so the list is restored to the top.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The slot is filled before the service starts so the manager saves the current playlist
     * rather than a stale one.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(managerPrefix() + "action.SAVE", null,
                this, managerClass());
        intent.putExtra("com.priteren.titanicringtonesoffline.PlaylistManager.extra.FILENAME", sectionName() + "_playlist.json");
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and preferences in that
     * order; commit writes synchronously so the next getRepeatMode sees it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list and also the service's list unless both are the
     * same instance, so one object is not shuffled twice; switching off only changes the mode and
     * reshuffles nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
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
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on is shown in the active color, any other mode in the inactive color with the plain
     * shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, the other modes the plain repeat icon; both repeat modes
     * end tinted with the active color, OFF with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateIndicatorsFromPrefs() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * type is 1 ringtone, 2 notification or 4 alarm. External storage must be mounted, the index
     * valid, the track not a live stream, and ringtones need phone hardware; then the item, audio
     * folder and type go to SetRingtoneService, which answers through the RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setTrackAs(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneHardware() && type == 1) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.priteren.titanicringtonesoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The action (1, 2 or 3) doubles as the permission request code, so onRequestPermissionsResult
     * can resume it. When a rationale should be shown the system request waits for the user's OK;
     * with permission already held the action runs at once and the pending state is cleared.
     */
    private void setTypeWithPermission(int action, int index) {
        permissionRequest = action;
        permissionItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio314554.this,
                                        new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        permissionRequest);
                                return;
                            default:
                                permissionRequest = -1;
                                permissionItemIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                    action);
            return;
        }
        switch (action) {
            case 1:
                setTrackAs(index, 1);
                break;
            case 2:
                setTrackAs(index, 2);
                break;
            case 3:
                setTrackAs(index, 4);
                break;
            default:
                break;
        }
        permissionRequest = -1;
        permissionItemIndex = -1;
    }

    /**
     * One Toast is reused, so rapid mode changes replace the visible text instead of queueing a
     * toast each.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Forgets the finished fetch and its item. */
    static void clearTrackProgress(Audio314554 activity) {
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
    }

    /** The info dialog is shown from its top. */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /** Drops the previous info dialog, so the next one is built for the new track. */
    static void prepareTrackDialog(Audio314554 activity) {
        activity.removeDialog(2);
    }

    /**
     * Clears the fetch state at once, then posts the display to the handler so dialog work happens
     * on the UI thread even when called from a background callback. With a stream result the title
     * becomes station name, a blank line and the current song, and the status block lists online
     * state, listeners, peak, maximum and bitrate; otherwise only the item title is used.
     */
    void showTrackInfo(final AudioItem item, final PlaybackResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(3);
                                 String nl = System.getProperty("line.separator");
                                 // result.status is read as a flag: any non-zero value shows the
                                 // online text, 0 the offline text.
                                 if (result != null && result != PlaybackResult.empty()) {
                                     String songTitle = result.getCurrentSong();
                                     if (songTitle.length() > 0) {
                                         songTitle = item.title + nl + nl + result.getCurrentSong();
                                     } else {
                                         songTitle = item.title;
                                     }
                                     trackTitle = songTitle;
                                     String status = getString(
                                             result.status != 0 ? R.string.metadata_status_online :
                                                     R.string.metadata_status_offline) + nl +
                                             getString(R.string.metadata_current_listeners,
                                                     result.currentListeners,
                                                     result.uniqueListeners) + nl +
                                             getString(R.string.metadata_peak_listeners,
                                                     result.peakListeners) + nl +
                                             getString(R.string.metadata_max_listeners,
                                                     result.maxListeners) + nl +
                                             getString(R.string.metadata_bitrate,
                                                     result.bitrate);
                                     trackShoutcast = status;
                                 } else {
                                     trackTitle = item.title;
                                     trackShoutcast = "";
                                 }
                                 trackArtist = "";
                                 trackAlbum = "";
                                 trackYear = "";
                                 trackDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 isNewHtml(item.url);
                             }
                         });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE versus the rest).
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The selection moves first; if the adapter has no item there or the service is not bound,
     * nothing plays. Otherwise the service gets this playlist with a fresh start position and a
     * PLAY intent for the row, and an unbound screen binds with that intent so onServiceConnected
     * refreshes the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (track == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setRestorePosition(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.priteren.titanicringtonesoffline.extra.TRACK_INDEX", position);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerControls();
        }
    }

    /**
     * Puts a spinner in the refresh item's action slot; if the menu has not been built yet, the
     * flag makes onCreateOptionsMenu start it later.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by saveListState. An auto-play row plays when the service is stopped, or paused on a
     * different playlist; otherwise a startup launch plays row 0 under the same test. For example
     * a service paused on this same playlist keeps its paused track.
     */
    private void updateAdapter() {
        PlaylistAdapter adapter = null;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    rowLayoutRes());
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playIt;
            if (autoPlayTrack >= 0) {
                playIt = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playIt)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startupPlay = false;
            } else {
                if (!startupPlay) {
                    return;
                }
                playIt = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playIt)) {
                    playTrackAt(0);
                }
                startupPlay = false;
            }
        }
    }

    /**
     * Without a service on this playlist the bar is disabled and every label reset to the no-track
     * state. Otherwise the bar maximum is the service duration, a position or duration of -1 shows
     * 0:00, a playing service schedules the one-second updater, and user drags seek only while
     * this playlist is playing.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // Retitles from the service when the title view has not been looked up yet or
                // still shows the no-track text, so a message or a blank title set by the receiver
                // is not overwritten.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeStamp;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeStamp = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeStamp = "0:00";
                }
                setCurrentTime(timeStamp);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeStamp = TimeFormat.format(duration);
                } else {
                    timeStamp = "0:00";
                }
                setTotalTime(timeStamp);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * On connect the service reference is taken from the binder and controls refreshed. If the
     * service already holds this same non-empty playlist, the screen adopts the service's instance
     * so both share one current index; otherwise the service receives this screen's list. A
     * pending auto-play row, or row 0 on startup, is then played once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null &&
                        currentPlaylist.size() != 0) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(currentPlaylist);
                    if (serviceHasPlaylist) {
                        playlist = currentPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startupPlay = false;
                } else if (startupPlay) {
                    playTrackAt(0);
                    startupPlay = false;
                }
            }
            updateIndicatorsFromPrefs();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to the shared cache file and then this section's
     * own cache file is loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            String groupName = "audio_cache.dat";
            cacheService.switchCache(groupName);
            groupName = sectionName() + "_cache.dat";
            cacheService.loadCache(groupName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheEventListener = null;
        }
    };

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Returns early if the time view has not been looked up yet; otherwise blinking stops and the
     * time is left visible.
     */
    private void stopBlinking() {
        if (blinkTask == null || currentTimeView == null) {
            return;
        }
        blinkTask.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * The playing argument counts only while the service holds this playlist; exactly one of play
     * and pause is visible, the pause button while playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        ImageButton button = playButton;
        if (button == null) {
            button = playButton = (ImageButton)findViewById(R.id.play);
        }
        if (button != null) {
            if (playing) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        button = pauseButton;
        if (button == null) {
            button = pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (button != null) {
            if (playing) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the bar and elapsed time and reschedules itself every 1000 ms only while the
     * service is playing; a null seek bar, as left by onStop, ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                String timeStamp;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeStamp = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(position);
                    timeStamp = "0:00";
                }
                setCurrentTime(timeStamp);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible; it is started on pause
     * and stopped by stopBlinking.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    if (currentTimeView == null) {
                                                        return;
                                                    }
                                                    if (blinkVisible) {
                                                        currentTimeView.setVisibility(View.VISIBLE);
                                                    } else {
                                                        currentTimeView.setVisibility(View.INVISIBLE);
                                                    }
                                                    blinkVisible = !blinkVisible;
                                                }
                                            });
}
