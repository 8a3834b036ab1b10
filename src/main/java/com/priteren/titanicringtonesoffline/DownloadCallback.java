/*
 * Reads a live stream's status off the main thread. doInBackground builds the status page URL from
 * the stream's protocol, host and port, reads the whole body, strips everything outside the body
 * element and parses the comma-separated fields into a PlaybackResult. On failure it returns null
 * and records an error code. onPostExecute passes that code to onError when the listener is a
 * ResultListener, and then always calls onResult, even with null.
 */
package com.priteren.titanicringtonesoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status of a SHOUTcast live stream from its server's 7.html page: listeners, peak,
 * maximum, unique listeners, bitrate and the song playing.
 */
public class DownloadCallback extends FetchTask<String, PlaybackResult> {

    /** Also told of a failure: -1 when the page could not be read, -3 when it is not 7.html. */
    public interface ResultListener extends FetchTask.Callback {
        void onError(String url, int errorCode);
    }

    private final FetchTask.Callback listener;
    private String url;
    private int errorCode;

    public DownloadCallback(FetchTask.Callback listener) {
        this.listener = listener;
    }

    @Override
    protected PlaybackResult doInBackground(String... urls) {
        // Only the first URL is used; it is kept so onPostExecute can name it in onError.
        url = urls[0];
        String body;
        try {
            URL stream = new URL(url);
            // The stream's own path is dropped. A port of -1, when the URL names none, makes URL
            // use the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
        String[] fields = body.replaceAll("(?is).*<body>|</body>.*", "").split(",", 7);
        try {
            // Fields are reordered to match the constructor: status comes from field 1, and unique
            // listeners from field 4 come before peak and max.
            return new PlaybackResult(Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (RuntimeException e) {
            // A short body gives an index error and a non-number a NumberFormatException; both
            // mean the page is not in the expected form.
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaybackResult result) {
        if (result == null && listener instanceof ResultListener) {
            ((ResultListener) listener).onError(url, errorCode);
        }
        listener.onResult(result);
    }
}
