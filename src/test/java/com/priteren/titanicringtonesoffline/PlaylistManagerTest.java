/*
 * Runs each section's PlaylistManager, an IntentService, through the same job. The job loads and
 * finds no file, expands an owned empty playlist from the section's resource arrays and saves it,
 * loads the saved file into the manager's static cache, saves again, and loads after a cancel.
 * use() points the helpers at one manager: its broadcast prefix, its log and its controller.
 * send() names the broadcasts it expects and waits for exactly that many new ones. Results are
 * also read from the STATUS key in the manager's SharedPreferences, and a second test writes the
 * JSON file by hand to cover stale and corrupt files.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = "com.priteren.titanicringtonesoffline.";
    /**
     * Prefix of the extras the managers read and write.
     */
    static final String X = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    private BroadcastLog log;
    private String section;
    private ServiceController<? extends IntentService> controller;

    /**
     * A fresh log per section; logs from earlier sections stay registered, but their filters name
     * other actions.
     */
    private void use(Class<? extends IntentService> manager, String name) {
        section = name;
        String b = P + name + ".PlaylistManager.broadcast.";
        log = new BroadcastLog(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED",
                b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
        controller = Robolectric.buildService(manager).create();
    }

    private Intent send(String action, String... expected) throws InterruptedException {
        // The file name is the section plus "_playlist.json", e.g. "Audio314551_playlist.json",
        // the same file the second test writes by hand.
        Intent intent = new Intent(P + section + ".PlaylistManager.action." + action)
                .putExtra(X + "FILENAME", section + "_playlist.json");
        int before = log.received.size();
        controller.withIntent(intent).startCommand(0, 1);
        // Waits for as many new broadcasts as expected, then compares names exactly, so a
        // different or extra broadcast already received fails the test.
        log.await(() -> log.received.size() >= before + expected.length);
        assertEquals(List.of(expected), log.names().subList(before, log.received.size()));
        // Returns the newest broadcast so callers can read its extras.
        return log.last();
    }

    private String status() {
        return app.getSharedPreferences(P + section + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private int array(String kind) {
        // Looks up the section's own arrays by name, e.g. "Audio314554_track_titles"; returns 0 if
        // none exists.
        return app.getResources().getIdentifier(section + "_track_" + kind, "array", app.getPackageName());
    }

    private void runJob(Supplier<Playlist> cache, Consumer<Playlist> setCache) throws Exception {
        // Nothing is saved yet, so the first load reports NOT_FOUND.
        assertEquals("NOT_FOUND", send("LOAD", "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // An empty playlist with id section + "/list"; its ownerClassName must survive the save
        // and the later load.
        Playlist.PlaylistBuilder owned = new Playlist.PlaylistBuilder(section + "/list", section);
        owned.ownerClassName = P + section;
        // The expand works on the playlist placed in the cache here, while the resource ids supply
        // its tracks.
        setCache.accept(owned.build());
        Intent expand = new Intent(P + section + ".PlaylistManager.action.EXPAND")
                .putExtra(X + "FILENAME", section + "_playlist.json")
                .putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", array("files"))
                .putExtra(X + "TITLES_RES_ID", array("titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(X + "TRACK_TYPES_RES_ID", array("types"));
        // Awaited directly instead of through send, because one intent yields both
        // PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        controller.withIntent(expand).startCommand(0, 2);
        log.await(() -> log.names().contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log.names());
        // Index 1 is PLAYLIST_EXPANDED; index 0 is the earlier PLAYLIST_NOT_LOADED.
        assertEquals(section + "/list", log.received.get(1).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("SAVED", status());

        // Clearing the cache forces the next load to read the file instead of reusing the object
        // in memory.
        setCache.accept(null);
        assertEquals(section + "/list", send("LOAD", "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        Playlist loaded = cache.get();
        assertEquals(2, loaded.size());
        assertEquals(P + section, loaded.ownerClassName);
        // For "Audio314554", substring(5) is "314554", giving "a314554_2.wav", the file
        // AudioServiceTest expects at index 1.
        assertEquals("a" + section.substring(5) + "_2.wav", loaded.getItem(1).url);
        assertEquals(app.getResources().getStringArray(array("titles"))[0], loaded.getItem(0).title);

        send("SAVE", "PLAYLIST_SAVED");
        // CANCEL carries no file name; the next LOAD then ends in ERROR with status
        // CANCELLED_LOADING.
        controller.withIntent(new Intent(P + section + ".PlaylistManager.action.CANCEL")).startCommand(0, 3);
        assertEquals("CANCELLED_LOADING", send("LOAD", "ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void managersLoadExpandSaveAndCancel() throws Exception {
        use(Audio314551_PlaylistManager.class, "Audio314551");
        // Each manager names its static cache accessors differently, so they are passed as method
        // references.
        runJob(Audio314551_PlaylistManager::getCurrentPlaylist, Audio314551_PlaylistManager::setCurrentPlaylist);
        use(Audio314552_PlaylistManager.class, "Audio314552");
        runJob(Audio314552_PlaylistManager::getSharedPlaylist, Audio314552_PlaylistManager::setSharedPlaylist);
        use(Audio314554_PlaylistManager.class, "Audio314554");
        runJob(Audio314554_PlaylistManager::getLastPlaylist, Audio314554_PlaylistManager::setLastPlaylist);
        use(Audio314555_PlaylistManager.class, "Audio314555");
        runJob(Audio314555_PlaylistManager::getLoadedPlaylist, Audio314555_PlaylistManager::setLoadedPlaylist);
        use(Audio314556_PlaylistManager.class, "Audio314556");
        runJob(Audio314556_PlaylistManager::getCurrentPlaylist, Audio314556_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void loadRejectsStaleAndCorruptFiles() throws Exception {
        use(Audio314551_PlaylistManager.class, "Audio314551");
        try (FileOutputStream out = app.openFileOutput("Audio314551_playlist.json", 0)) {
            // savedAt lies one hour (3,600,000 ms) in the future, and the manager reports such a
            // file as STALE.
            out.write(("{\"savedAt\":" + (System.currentTimeMillis() + 3600000) + "}").getBytes());
        }
        assertEquals("STALE", send("LOAD", "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        try (FileOutputStream out = app.openFileOutput("Audio314551_playlist.json", 0)) {
            // Truncated JSON, which must end as ERROR_LOADING with the FILENAME extra still set.
            out.write("{\"savedAt\":".getBytes());
        }
        Intent notLoaded = send("LOAD", "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(X + "STATUS"));
        assertNotNull(notLoaded.getStringExtra(X + "FILENAME"));
    }
}
