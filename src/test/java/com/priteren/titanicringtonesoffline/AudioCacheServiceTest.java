/*
 * Exercises AudioCacheService end to end against a local HTTP server. Each command goes in as an
 * intent through Robolectric's ServiceController, and the Host helper runs the work the service
 * started. A BroadcastLog then waits for the resulting broadcast, whose name is asserted. One test
 * walks a file through download, save, reload and delete and checks both the disk and the cache
 * state; the other checks that a failed download is marked ERROR and stays so after a cache
 * switch.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.priteren.titanicringtonesoffline.";
    /**
     * Not real audio; the tests only compare these bytes with the downloaded file.
     */
    static final byte[] BODY = "RIFF-audio-bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private BroadcastLog log;
    private ServiceController<AudioCacheService> controller;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted so it counts as available to the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only paths ending in .mp3 succeed; anything else, such as /missing.wav, gets a 404
            // with the same body.
            boolean found = ex.getRequestURI().getPath().endsWith(".mp3");
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(found ? 200 : 404, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.start();
        String b = P + "AudioCache.broadcast.";
        log = new BroadcastLog(b + "DOWNLOADED", b + "DELETED", b + "SAVED", b + "ERROR");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent send(String action, String extra, String value, String expected) throws Exception {
        // Remembers how many broadcasts were already logged, so the assertion looks only at the
        // first one this command produced.
        int before = log.received.size();
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, 1);
        host.deliverStartedServices();
        log.await(() -> log.received.size() > before);
        assertEquals(expected, log.names().get(before));
        return log.received.get(before);
    }

    @Test
    public void downloadsDeletesSavesAndLoads() throws Exception {
        String url = url("/tone.mp3");
        AudioCacheService service = controller.get();
        String path = send("DOWNLOAD", "FROM_URI", url, "DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(path.startsWith(service.getCachedPath("")));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.isDownloaded(url));
        // A second download of a file already on disk is expected to stop foreground without any
        // work run through the host.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url))
                .startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());

        send("SAVE_CACHE", "FILENAME", "audio_cache.dat", "SAVED");
        BroadcastLog loader = new BroadcastLog(P + "AudioCacheLoader.broadcast.LOADED");
        // Loads twice, each time after clearing the static map entry, so each pass must read the
        // saved file again and broadcast LOADED once more; loads copies load because the lambda
        // needs an effectively final value.
        for (int load = 1; load <= 2; load++) {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
            controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE")
                    .putExtra(P + "extra.FILENAME", "audio_cache.dat")).startCommand(0, 3);
            host.deliverStartedServices();
            int loads = load;
            loader.await(() -> loader.received.size() == loads);
        }
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isDownloaded(url));
        assertEquals(path, loaded.getPath(url));

        send("DELETE", "FROM_URI", url, "DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        // After deletion the entry stays in the cache as READY rather than being removed.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void failedDownloadIsMarkedError() throws Exception {
        String url = url("/missing.wav");
        send("DOWNLOAD", "FROM_URI", url, "ERROR");
        assertEquals(CacheItem.CacheState.ERROR, controller.get().getCacheItem(url).state);
        assertFalse(controller.get().isDownloaded(url));
        // Switching to another cache file must keep the ERROR mark on the failed URL.
        controller.get().switchCache("first_switch.dat");
        assertEquals(CacheItem.CacheState.ERROR, controller.get().getCacheItem(url).state);
    }
}
