/*
 * Exercises FileDownloader as a started service against a loopback HttpServer with four routes: a
 * 3000-byte audio file, an HTML page, a 404, and a slow route that sends half its body and then
 * waits on a latch. Each request intent names the source URL, the target path, an Accept header
 * and the MIME types to refuse. The service reports through local broadcasts, which BroadcastLog
 * records while the download runs on another thread. Tests check the broadcast sequence, its
 * extras, and whether the target file exists afterwards. tearDown stops the server and releases
 * the latch, so a blocked slow handler can finish.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String P = "com.priteren.titanicringtonesoffline.";
    /**
     * 3000 bytes; the progress and total extras are checked against this length, and the saved
     * file against these contents.
     */
    static final byte[] BODY = new byte[3000];

    private HttpServer server;
    /**
     * Holds the /slow handler after its first half; counted down by the cancel test and by
     * tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private BroadcastLog log;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", ex -> reply(ex, 200, "audio/wav"));
        server.createContext("/page", ex -> reply(ex, 200, "text/html; charset=utf-8"));
        server.createContext("/missing", ex -> reply(ex, 404, "audio/wav"));
        server.createContext("/slow", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 6000 bytes but sends 3000 first and flushes them, so the client is
            // mid-download while the handler blocks.
            ex.sendResponseHeaders(200, BODY.length * 2);
            OutputStream out = ex.getResponseBody();
            out.write(BODY);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            out.write(BODY);
            ex.close();
        });
        server.start();
        dir = Files.createTempDirectory("dl").toFile();
        log = new BroadcastLog(P + "FileDownloader.broadcast.DOWNLOADING",
                P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.DOWNLOADED",
                P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR");
    }

    /**
     * All three plain routes send the same BODY with the given status and Content-Type. The 404
     * still carries a body, so its error must come from the status code.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String type)
            throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, BODY.length);
        ex.getResponseBody().write(BODY);
        ex.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Runs after stop, to free a handler still blocked on the latch; counting down a latch
        // that is already zero has no effect.
        release.countDown();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * text/html is listed as unacceptable, so /page ends in ERROR even though it answers 200.
     */
    private Intent request(String path, File to) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url(path))
                .putExtra(P + "extra.TO_PATH", to.getAbsolutePath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<>(List.of("text/html")));
    }

    private ServiceController<FileDownloader> start(String path, File to) {
        // The start command is delivered right after create; the download runs off the test
        // thread, so callers must await its broadcasts.
        return Robolectric.buildService(FileDownloader.class, request(path, to)).create().startCommand(0, 1);
    }

    @Test
    public void downloadWritesFileAndBroadcastsProgress() throws Exception {
        File to = new File(dir, "tone.wav");
        start("/tone.wav", to);
        log.await(() -> log.names().contains("DOWNLOADED"));
        // Exactly one PROGRESS arrives for the 3000-byte body, and it reports both progress and
        // total as 3000.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), log.names());
        assertEquals(3000L, log.received.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(3000L, log.received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // The DOWNLOADED broadcast carries the target path back in the TO_PATH extra.
        assertEquals(to.getAbsolutePath(), log.received.get(2).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndInError() throws Exception {
        for (String path : new String[]{"/page", "/missing"}) {
            // One log serves both paths, so it is cleared to look at each path's broadcasts alone.
            log.received.clear();
            // Target file named after the path, e.g. "/page" becomes "page".
            File to = new File(dir, path.substring(1));
            start(path, to);
            log.await(() -> log.names().contains("ERROR"));
            assertEquals(List.of("DOWNLOADING", "ERROR"), log.names());
            assertNotNull(log.received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            // An error leaves no file behind at the target path.
            assertFalse(to.exists());
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File to = new File(dir, "slow.wav");
        ServiceController<FileDownloader> controller = start("/slow", to);
        log.await(() -> log.names().contains("DOWNLOADING"));
        // CANCEL names the download by the same FROM_URI as the running one, and is sent with
        // start id 2.
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", url("/slow"))).startCommand(0, 2);
        // The second half is released only after the cancel intent is delivered, so the download
        // cannot complete before the cancel.
        release.countDown();
        // lastIndexOf exceeds indexOf only once CANCELLED has been received at least twice, so the
        // wait lasts until a second CANCELLED arrives.
        log.await(() -> log.names().lastIndexOf("CANCELLED") > log.names().indexOf("CANCELLED"));
        assertFalse(log.names().contains("DOWNLOADED"));
        assertFalse(to.exists());
    }

    @Test
    public void cancelOfAnotherDownloadIsNoDownload() throws Exception {
        // Created without a start intent, so the CANCEL for /slow arrives while nothing is
        // downloading.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", url("/slow"))).startCommand(0, 1);
        controller.withIntent(request("/tone.wav", new File(dir, "tone.wav"))).startCommand(0, 2);
        log.await(() -> log.names().contains("DOWNLOADED"));
        // The earlier cancel for another URL must not touch this download: the same three
        // broadcasts as a plain download, with no CANCELLED.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), log.names());
    }
}
