/*
 * Drives a real AudioService under Robolectric with start-command intents, then checks the results
 * in two places: the local broadcasts a BroadcastLog records, and the service's own getters. setUp
 * makes every media source decode as one second of audio. It then builds the playlist from the
 * app's Audio314554 string arrays and gives it to the service before any test sends a command.
 * send delivers one action with a track index and then drains the main looper, so broadcasts and
 * player callbacks have landed before the next assertion. The end-of-track test moves the looper
 * clock forward one track length at a time so each track completes.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's broadcast actions and extras; each key is this prefix plus a
     * suffix such as "extra.STATE".
     */
    static final String P = "com.priteren.titanicringtonesoffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    private BroadcastLog log;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The device's decoder: every source decodes as one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The log is registered before the service exists, so the first STATE_CHANGED and
        // TRACK_CHANGED broadcasts of a play command are already captured.
        log = new BroadcastLog(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.POSITION_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        Resources res = app.getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio314554/list", "list");
        playlist = builder.addTracks(res.getStringArray(R.array.Audio314554_track_files),
                res.getStringArray(R.array.Audio314554_track_titles),
                res.getStringArray(R.array.Audio314554_track_descriptions),
                res.getStringArray(R.array.Audio314554_track_types)).build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The playlist must be set before the first play intent, because play with index 1 selects
        // from it.
        service.setPlaylist(playlist);
    }

    /**
     * Every intent carries the index extra, and pause, previous, next and stop are sent with 0;
     * the start id is always 1.
     */
    private void send(String action, int index) {
        controller.withIntent(new Intent(action, null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the whole log and keeps overwriting, so it returns the state of the newest broadcast
     * that has a STATE extra. Position and text broadcasts lack that extra and don't reset it.
     * Returns null if no such broadcast came.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : log.received) {
            if (intent.hasExtra(P + "extra.STATE")) {
                state = intent.getStringExtra(P + "extra.STATE");
            }
        }
        return state;
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertTrue(log.names().containsAll(List.of("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED")));
        assertEquals(app.getResources().getStringArray(R.array.Audio314554_track_titles)[1],
                service.getNowPlayingText());
        assertEquals("a314554_2.wav", service.getCurrentItem().url);
        // 1000 ms comes from the media info provider set in setUp.
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), 0);
        assertEquals("Paused", lastState());
        // seekTo is called directly rather than by intent; its broadcast is only seen after the
        // looper is drained, so the idle must come before log.last().
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, log.last().getIntExtra(P + "extra.SEEK_POSITION", -1));
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        // assertNear accepts 400 up to 499, because playback moves on after resuming.
        SectionTest.assertNear(400, service.getPosition());

        // From index 1, previous lands on index 0, whose file is a314554_1.wav.
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("a314554_1.wav", service.getCurrentItem().url);
        send(service.getNextAction(), 0);
        assertEquals("a314554_2.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), 0);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
    }

    /**
     * Advancing the paused clock by 1000 ms, the faked track length, lets the shadow player reach
     * the end of the track and report completion.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // With ONE_TRACK, the finished track 1 starts again and the index stays at 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from index 1 to 0, which shows index 1 is the playlist's last track.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, track 0 advances to 1; the end of that last track then stops playback and
        // broadcasts the Stopped state.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        finishTrack();
        assertEquals("Stopped", lastState());
        assertFalse(service.isPlaying());
    }
}
