/*
 * Streams a URL into a file. The response must have a 2xx code and an allowed MIME type. The body
 * is copied into a sibling ".part" file while progress is reported in steps of the callback's
 * threshold. The part file is renamed over the target only when the copy completes without a
 * cancel. setTotalBytes is called before any onProgress call.
 */
package com.priteren.titanicringtonesoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a callback that can cancel the
 * transfer.
 */
public final class DownloadHelper {

    public interface ProgressCallback {
        int getUpdateThreshold();

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Downloads url into toFile through a temporary file, so a failed or cancelled transfer
     * leaves no partial file behind. A cancel returns normally; failures throw IOException.
     */
    public static void download(String url, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; a status outside 200 to 299 fails before any body
            // is read.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before matching, so "text/html; charset=utf-8" is
                // compared as "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type: " + mimeType);
                    }
                }
            }
            // An unknown length of -1 is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            File parent = toFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // If the directories cannot be made, opening the output stream below throws
                // instead.
                parent.mkdirs();
            }
            File tempFile = new File(toFile.getPath() + ".part");
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // With a threshold of 8192 and reads of 4096 bytes, onProgress fires at 8192,
                    // 16384 and so on; a threshold of 0 or less reports after every read.
                    if (total - reported >= callback.getUpdateThreshold()) {
                        reported = total;
                        cancelled = callback.onProgress(total);
                    }
                }
                // Reports the bytes after the last threshold step, so an uncancelled callback
                // always sees the final total; an empty body gives no call.
                if (!cancelled && reported != total) {
                    cancelled = callback.onProgress(total);
                }
            } catch (IOException e) {
                // The streams are already closed when this runs, so the part file can be removed.
                tempFile.delete();
                throw e;
            }
            if (cancelled) {
                tempFile.delete();
            } else if (!tempFile.renameTo(toFile)) {
                tempFile.delete();
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
