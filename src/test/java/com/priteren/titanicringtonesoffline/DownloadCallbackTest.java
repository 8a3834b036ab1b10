/*
 * Runs DownloadCallback against a loopback HttpServer and checks how the body of a status page
 * becomes a PlaybackResult or an error code. fetch passes a URL ending in /live, but the server
 * serves only /7.html, so the success case holds only if the callback requests /7.html on the same
 * host and port. Listener calls are collected in order. Success ends with a single result; a
 * failure shows as an error code followed by a null result.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadCallbackTest {

    /** Fetches the status of a stream from a loopback server whose 7.html page holds body. */
    private List<Object> fetch(String body, int code) throws Exception {
        // Port 0 lets the system pick a free port, which the URL reads back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            // The length comes from body.length(), which equals the byte count for these ASCII
            // bodies.
            ex.sendResponseHeaders(code, body.length());
            ex.getResponseBody().write(body.getBytes());
            ex.close();
        });
        server.start();
        List<Object> calls = new ArrayList<>();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        new DownloadCallback(new DownloadCallback.ResultListener() {
            @Override
            public void onResult(PlaybackResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String failedUrl, int errorCode) {
                // The failing URL reported must be the one passed to execute.
                assertEquals(url, failedUrl);
                calls.add(errorCode);
            }
        }).execute(url);
        // && binds tighter than ||: the wait ends on a null entry, the second call of a failure,
        // or on exactly one non-null call, a parsed result. Example: a 404 yields [-1, null].
        new BroadcastLog().await(() -> calls.contains(null) || calls.size() == 1 && calls.get(0) != null);
        server.stop(0);
        return calls;
    }

    @Test
    public void readsTheStatusPageAndReportsFailures() throws Exception {
        // The asserts give the field order: current 12, status 1, peak 40, max 100, unique 9 and
        // bitrate 128. Everything after the sixth comma, "Song, Part 2", is the song, so commas
        // inside the title survive.
        List<Object> calls = fetch("<html><body>12,1,40,100,9,128,Song, Part 2</body></html>", 200);
        PlaybackResult result = (PlaybackResult) calls.get(0);
        assertEquals(1, result.status);
        assertEquals(12, result.currentListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Song, Part 2", result.getCurrentSong());

        calls = fetch("missing", 404);
        // An HTTP 404 is reported as -1, followed by onResult(null).
        assertEquals(-1, calls.get(0));
        assertNull(calls.get(1));
        calls = fetch("<html><body>not a status</body></html>", 200);
        // A 200 page without the comma-separated fields is reported as -3, again followed by a
        // null result.
        assertEquals(-3, calls.get(0));
        assertNull(calls.get(1));
    }
}
