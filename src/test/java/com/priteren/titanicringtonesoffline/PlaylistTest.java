/*
 * Unit checks of Playlist's navigation rules: how advance and previous behave at the ends of the
 * list under each RepeatMode and AdvanceReason, and that shuffle visits every track once after the
 * current one while getItem keeps its original order.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priteren.titanicringtonesoffline.Playlist.AdvanceReason;
import com.priteren.titanicringtonesoffline.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count tracks whose file, title and description are all "t<i>.wav"; the types array is
     * left empty.
     */
    static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
        }
        return new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, new String[0]).build();
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowRepeatMode() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        playlist.repeatMode = RepeatMode.OFF;
        // At the last index with OFF, both reasons return -1 and the current index stays 2.
        assertEquals(-1, playlist.advance(AdvanceReason.AUTOMATIC));
        assertEquals(-1, playlist.advance(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on an AUTOMATIC advance; a MANUAL advance at the end still gives
        // -1.
        assertEquals(2, playlist.advance(AdvanceReason.AUTOMATIC));
        assertEquals(-1, playlist.advance(AdvanceReason.MANUAL));
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous then wraps back from 0 to 2.
        assertEquals(0, playlist.advance(AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With OFF, previous on the first track stays at 0 instead of returning -1.
        assertEquals(0, playlist.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrent() {
        Playlist playlist = tracks(20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(7);
        // Advances until -1; add returns false on a repeat, so any track visited twice fails.
        // Track 7 is counted up front as the starting track.
        for (int index; (index = playlist.advance(AdvanceReason.AUTOMATIC)) >= 0; ) {
            assertTrue(played.add(index));
        }
        assertEquals(20, played.size());
        // getItem(7) is still t7.wav, so shuffling changes only the visiting order, not item
        // positions.
        assertEquals("t7.wav", playlist.getItem(7).url);
    }
}
