/*
 * Runs queued download requests one at a time on the IntentService worker thread. onHandleIntent
 * reads the URL, target path, Accept header, rejected MIME types, overwrite flag and timestamp
 * from the request, then downloadFile holds a wifi lock while DownloadHelper.download writes the
 * file and reports through a ProgressListener. Each stage is announced as a LocalBroadcastManager
 * broadcast that copies the request's extras. Cancel requests arrive on the main thread in
 * onStartCommand and set the volatile cancelled flags that the worker and the listener read;
 * onDestroy sets them as well. broadcastManager is set in onCreate and must exist before any
 * broadcast.
 */
package com.priteren.titanicringtonesoffline;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL
            = "com.priteren.titanicringtonesoffline.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI
            = "com.priteren.titanicringtonesoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH
            = "com.priteren.titanicringtonesoffline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER
            = "com.priteren.titanicringtonesoffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES
            = "com.priteren.titanicringtonesoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE
            = "com.priteren.titanicringtonesoffline.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP
            = "com.priteren.titanicringtonesoffline.extra.TIMESTAMP";
    /**
     * Public keys that receivers read from the progress, downloaded and error broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES
            = "com.priteren.titanicringtonesoffline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES
            = "com.priteren.titanicringtonesoffline.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE
            = "com.priteren.titanicringtonesoffline.extra.ERROR_MESSAGE";

    public static final String BROADCAST_DOWNLOADING
            = "com.priteren.titanicringtonesoffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS
            = "com.priteren.titanicringtonesoffline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED
            = "com.priteren.titanicringtonesoffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED
            = "com.priteren.titanicringtonesoffline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR
            = "com.priteren.titanicringtonesoffline.FileDownloader.broadcast.ERROR";

    /**
     * Replaced for each download in downloadFile and read on the main thread by onStartCommand and
     * onDestroy to pass a cancel on to a running download.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Written on one thread and read on the other: the worker writes the request fields and
     * onStartCommand reads them on the main thread. A requestTimestamp of 0 means the request
     * carried no timestamp.
     */
    private volatile boolean cancelled;
    private volatile long requestTimestamp;
    private volatile String currentUrl;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a file to the local filesystem.
     *
     * @param url THe remotely accessible URL of the file to be downloaded.
     * @param path The path to the local file system where the file should be saved.
     * @param acceptHeader The HTTP "Accept" header value
     * @param unacceptableMimeTypes A collection of mime types that are unacceptable for this download
     * @param overwrite Whether to overwrite the local file if one already exists.
     * @param intent The original intent that resulted in this call.
     * @return A File object representing the downloaded file, or null if the download failed.
     */
    private File downloadFile(String url, String path, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        // Returns null without sending any broadcast.
        if (url == null || path == null) {
            return null;
        }
        File toFile = new File(path);
        // When the target is a directory, the file name is guessed from the URL alone, with no
        // Content-Disposition or MIME type to go on.
        if (toFile.isDirectory()) {
            String child = URLUtil.guessFileName(url, null, null);

            if (child == null) {
                // This is not an IOException, so the catch below does not handle it and it leaves
                // downloadFile.
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));

            }
            toFile = new File(toFile, child);
        }

        // An existing file counts as success: no DOWNLOADING broadcast is sent, and onHandleIntent
        // then sends DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        boolean downloaded = false;

        // Acquired before the try so the finally block can release it whichever way the download
        // ends.
        WifiManager.WifiLock lock = acquireWifiLock();

        try {
            String toPath = toFile.getAbsolutePath();
            Intent bIntent = new Intent();
            bIntent.setAction(BROADCAST_DOWNLOADING);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                bIntent.putExtras(intent.getExtras());
            bIntent.putExtra(EXTRA_FROM_URI, url);
            bIntent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(bIntent);

            // The listener keeps its own copy of the request intent, so its progress broadcasts
            // carry the request's extras.
            progressListener = new ProgressListener(url, new Intent(intent));
            DownloadHelper.download(url, toFile, acceptHeader, unacceptableMimeTypes,
                    progressListener);
            // Reached only if download returns without an IOException; any other outcome leaves
            // the result null.
            downloaded = true;
        } catch (IOException e) {
            e.printStackTrace();
            // The error broadcast carries the exception message; downloadFile then returns null.
            broadcastError(url, e.getMessage(), intent);
        }
        finally {
            // The lock may be unheld if acquire failed, so it is released only when held.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return downloaded ? toFile : null;
    }

    /**
     * Carries the URL but no target path.
     */
    private void broadcastCancelled(String url, Intent intent) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_CANCELLED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bIntent.putExtras(intent.getExtras());
        bIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastError(String url, String errorMessage, Intent intent) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bIntent.putExtras(intent.getExtras());
        bIntent.putExtra(EXTRA_FROM_URI, url);
        bIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Create and acquire a non-reference-counted wifi lock.
     *
     * @return The wifi lock acquired.
     */
    private WifiManager.WifiLock acquireWifiLock() {
        // Uses the application context to look up the wifi service.
        WifiManager manager = (WifiManager)
                getApplicationContext().getSystemService(WIFI_SERVICE);

        WifiManager.WifiLock result =
                manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        if (result != null) {
            // When the lock is not reference-counted, a single release frees it however many times
            // it was acquired.
            result.setReferenceCounted(false);
            try {
                result.acquire();
            }
            catch (UnsupportedOperationException ex) {
                // The failure is only logged, and the lock is returned unheld.
                ex.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also reached after stopSelf from a cancel, so the worker and the running listener both
        // see the cancel.
        cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its queued intent is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so that onStartCommand can match incoming cancel requests against the
        // download in progress. A missing timestamp reads as 0, and overwrite defaults to true.
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URL or path ends here with an error broadcast, before any download starts.
        if (currentUrl == null || path == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destFile = downloadFile(currentUrl, path, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);

        // Checked after downloadFile returns, so a cancel suppresses DOWNLOADED even if the file
        // was fully written. This CANCELLED broadcast carries the request's extras, unlike the one
        // sent from onStartCommand with the cancel's extras.
        if (cancelled) {
            broadcastCancelled(currentUrl, intent);
            return;
        }

        if (destFile != null) {
            String url = currentUrl;
            String absoluteFileName = destFile.getAbsolutePath();

            Intent bIntent = new Intent();
            bIntent.setAction(BROADCAST_DOWNLOADED);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                bIntent.putExtras(intent.getExtras());
            bIntent.putExtra(EXTRA_FROM_URI, url);
            bIntent.putExtra(EXTRA_TO_PATH, absoluteFileName);
            broadcastManager.sendBroadcast(bIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can take effect while a
        // download is still running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel matches unless both timestamps are set and the cancel is older.
                // Example: for a request stamped 1000, a cancel stamped 900 is ignored, while one
                // stamped 1000 or 1200 matches.
                boolean match = timestamp == 0 || requestTimestamp == 0 ||
                        timestamp >= requestTimestamp;

                // A cancel with no URL stops whatever is running, one with an empty URL stops
                // nothing, and any other URL must equal the current one.
                if (url == null || (url.length() > 0 && url.equals(currentUrl) && match)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    broadcastCancelled(currentUrl, intent);
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, including cancels, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to DownloadHelper; its cancelled flag is set from the main thread while the helper
     * calls it on the worker.
     */
    private final class ProgressListener implements DownloadHelper.ProgressCallback {
        volatile boolean cancelled;

        private long totalBytes;
        private String url;
        private Intent intent;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The larger of 5% of the total and 2 MiB. Example: a 100 MiB total gives 5 MiB, a 10
            // MiB total gives 2 MiB, and a total that is still 0 gives 2 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, it sends no more progress broadcasts and returns true.
            if (!cancelled) {
                broadcastProgress(url, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until the helper sets it, and progress broadcasts report that value.
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String url, long progressBytes, long totalBytes, Intent intent) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PROGRESS);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bIntent.putExtras(intent.getExtras());
        bIntent.putExtra(EXTRA_FROM_URI, url);
        bIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        bIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(bIntent);
    }
}
