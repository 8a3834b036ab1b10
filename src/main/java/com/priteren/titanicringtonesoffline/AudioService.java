/*
 * Keeps at most one MediaPlayer and a Stopped, Preparing, Playing or Paused state, driven by
 * onStartCommand actions and by the player's callbacks. play releases any old player and prepares
 * a new one asynchronously; onPrepared starts it, and completion moves through the playlist or
 * stops. A play request for a playlist that is not current waits in pendingPlaylistId while its
 * load PendingIntent runs. The playlist manager then calls onPlaylistLoaded, which hands the list
 * over on the main thread through the static weak instance. Every change goes out as a local
 * broadcast, and the service enters the foreground when playback starts and leaves it on stop.
 */
package com.priteren.titanicringtonesoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the APK, remote files and
 * streams by URL. It is bound by the activities, started with the play, pause, stop, next and
 * previous actions, and reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.priteren.titanicringtonesoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, for the playlist managers' hand-overs from their worker threads. */
    private static volatile WeakReference<AudioService> instance = new WeakReference<>(null);

    /** Position to resume the next prepared track at, when restoring is allowed. */
    public int resumePosition;
    /**
     * Set only by setRestorePosition; onPrepared seeks to resumePosition only while this is true.
     */
    private boolean restorePosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; resuming, position, duration and
     * seeking all check it before using the player.
     */
    private boolean prepared;
    private boolean streaming;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /** A play request waiting for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * The track index captured together with pendingPlaylistId and played once that playlist
     * arrives.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so a hand-over posted after destruction finds null
        // and is dropped.
        instance = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        // releasePlayer accepts a missing player, so destroying the service while stopped does no
        // harm.
        releasePlayer();
        instance = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, matches no branch and only returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the current playlist index is used, or 0 when no
            // playlist is set.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist == null ? 0 : playlist.getCurrentIndex());
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The request waits for a load only when both extras are present and the id differs
            // from the current playlist. For example, id B while playlist A is set waits for B,
            // but a request for A plays at once.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // The requested title is shown at once, before any track is prepared.
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent drops the wait, so no later load starts playback
                    // and nothing is reported.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // A negative index from advance or previous means there is no track to move to, and
            // nothing changes.
            int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (index >= 0) {
                play(index);
            }
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            int index = playlist.previous();
            if (index >= 0) {
                play(index);
            }
        }
        return START_NOT_STICKY;
    }

    /** Called on a manager's worker thread once a playlist file has been loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper so that the playlist, the pending request and the player are
        // changed only on the main thread, where onStartCommand and the player callbacks also run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance.get();
                // Only a playlist whose id matches the waiting request is taken. A late or
                // unrelated load is ignored, and so is one that arrives after
                // setRestorePosition(false) cleared the wait.
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** Called on a manager's worker thread before the source playlist is replaced. */
    static void onPlaylistExpanded(final Playlist source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance.get();
                if (service != null && source != null && source.id != null
                        && source.id.equals(service.pendingPlaylistId)) {
                    // Only the wait is cleared; nothing plays and the current playlist stays as it
                    // was.
                    service.pendingPlaylistId = null;
                }
            }
        });
    }

    private void play(int index) {
        // With no playlist or an invalid index, everything stays unchanged and no broadcast is
        // sent.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming needs the Paused state, a prepared player and the very same item object,
        // compared by identity; anything else restarts the track with a new player.
        if (state == PlaybackState.Paused && prepared && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before anything else changes, so two players never exist at
        // once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Both URL and STREAM tracks count as streaming.
        streaming = !item.isAsset();
        // An item with an empty title shows its url instead.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.url : item.title);
        setState(PlaybackState.Preparing);
        // TRACK_CHANGED is sent even when the same track is restarted.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset path is joined as folder/url, so folder audio with url a.mp3 opens
                // audio/a.mp3; an empty folder uses the url alone.
                String folder = playlist.audioFolder;
                // The descriptor is closed as soon as setDataSource returns, since the player
                // keeps its own hold on the file.
                try (AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // Preparation finishes later in onPrepared, or in onError when it fails.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Synchronous failures, such as a missing asset or a rejected URL, stop the service
            // and broadcast ERROR with the exception's message.
            fail(e.getMessage());
        }
    }

    private void pause() {
        // In any other state pausing does nothing; a track that is still Preparing will start once
        // it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state, but the service stays alive while activities are still
        // bound to it.
        stopSelf();
    }

    private void fail(String message) {
        // stop runs first, so the Stopped state broadcast comes before the ERROR broadcast.
        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, message == null ? "" : message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there was no player.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A position of 0 or less starts the track at its beginning.
        if (restorePosition && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides the next index for an automatic advance; with no playlist the index
        // is -1, and any negative index stops the service.
        int index = playlist == null ? -1 : playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        if (index >= 0) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        if (newState == PlaybackState.Playing) {
            // Each switch to Playing calls startForeground again, which rebuilds the notification
            // with the current text.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // Preparing and Paused keep the foreground state; only Stopped leaves it and removes
            // the notification.
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        // null becomes an empty string, so getNowPlayingText never returns null.
        nowPlayingText = text == null ? "" : text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    /** The playing notification; touching it reopens the activity that owns the playlist. */
    private android.app.Notification buildNotification() {
        // Channels exist only from API 26 on, and the channel is created again each time a
        // notification is built.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID,
                            getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            // The class name comes from the playlist. The fromNotification extra tells the opened
            // activity where it came from, and SINGLE_TOP reuses that activity when it is already
            // on top.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means each build replaces the extras of the
            // same PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only stores the list; playback starts and stops with the actions. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes from the network rather than the APK. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Elapsed milliseconds, or -1 when unknown. */
    public int getPosition() {
        // -1 before onPrepared and after any release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length in milliseconds, or -1 when unknown, as for a live stream. */
    public int getDuration() {
        // currentItem is set whenever prepared is true, because play assigns it before preparing;
        // a live stream always reports -1.
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Ignored until prepared. POSITION_CHANGED carries the requested position, not the one
            // the player reaches.
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** Allows or cancels the service's own deferred start: the resume position and a waiting play. */
    public void setRestorePosition(boolean restore) {
        restorePosition = restore;
        if (!restore) {
            // Turning restore off also cancels a waiting playlist load, so onPlaylistLoaded will
            // not start playback.
            pendingPlaylistId = null;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        // The action strings are exposed so that callers can build start intents for this service.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
