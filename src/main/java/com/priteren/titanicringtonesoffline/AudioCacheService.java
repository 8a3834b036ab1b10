/*
 * Keeps the audio cache map for the selected cache file, starts downloads, deletions, saves and
 * loads, and reports every result as a local broadcast. Requests come through onStartCommand
 * actions or direct calls on the bound service; the work runs in FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater and FileDeleter, whose broadcasts return to four inner
 * receivers that update the map, pendingUrls, activeDownloads and the in-flight file names. A save
 * is due when lastUpdateTime is later than lastSaveTime, and the last finished download triggers
 * it and leaves the foreground. A static registry keyed by cache file name lets a map be found
 * again after a switch or a load. onCreate must run before any broadcast is sent, because it sets
 * localBroadcastManager.
 */
package com.priteren.titanicringtonesoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
    extends Service
    implements CacheEventListener
    {

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run earlier.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The map for currentFilename. selectCache and the merge handler replace it, and onDestroy
     * sets it to null, after which the public accessors return their empty defaults.
     */
    AudioCacheMap cacheMap;

    /**
     * An empty value means no cache file is selected yet; switchCache then keeps the current
     * entries for the first file chosen.
     */
    private String currentFilename = "";
    /**
     * Name of the file whose load is in flight; loadFile drops a second request for the same name,
     * and the loader receiver clears it on every outcome for that name.
     */
    private String loadingFilename;
    /**
     * Name of the file whose save is in flight; startSaver refuses a second save of that name, and
     * the saver receiver handles only broadcasts that name it.
     */
    private String savingFilename;
    /**
     * A file to load once the running save ends; each saver outcome loads it and clears it, and
     * loadFile clears it when it is the file being loaded.
     */
    private String pendingFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Stamped on every status change and after each load or merge; compared with lastSaveTime by
     * hasChanged.
     */
    private long lastUpdateTime;
    /**
     * Set to saveStartTime only when a save is confirmed, never to the confirmation time.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of started downloads not yet finished. Each end decrements it; at zero or below it is
     * clamped to zero, the map is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * URLs whose downloads are in flight. Null stands for empty: addPending creates it and every
     * receiver sets it back to null after removing the last URL.
     */
    private Set<String> pendingUrls;

    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheEventCallback listener;

    /**
     * Static, so all service instances in the process share it and it outlives onDestroy. Keyed by
     * cache file name, created lazily by putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public AudioCacheService()
        {
        super();
        // Field initializers run before the constructor body, so mapListener is already set here;
        // the cache listener is attached in onCreate.
        cacheMap = new AudioCacheMap(mapListener);
        }

    @Override
    public void onCreate()
        {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API level O; the id "audio_cache" must match the
        // one in getNotificationBuilder, and on older levels the builder ignores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel
                ("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            }

        // A map that is the shared EMPTY instance is replaced, so this service never attaches its
        // listener to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
            }
        // With this listener each status change in the map stamps lastUpdateTime and is broadcast
        // as STATUS_CHANGE.
        cacheMap.cacheListener = cacheListener;

        // The null checks register each receiver once per instance; onDestroy unregisters them and
        // sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priteren.titanicringtonesoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.priteren.titanicringtonesoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.priteren.titanicringtonesoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.priteren.titanicringtonesoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.priteren.titanicringtonesoffline.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if all its categories are in the filter, so
            // CATEGORY_DEFAULT must be listed for broadcasts that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
                }
            }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priteren.titanicringtonesoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.priteren.titanicringtonesoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.priteren.titanicringtonesoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting empty means no save is considered in flight, so the first startSaver
                // call is not blocked.
                savingFilename = "";
                }
            }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priteren.titanicringtonesoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.priteren.titanicringtonesoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.priteren.titanicringtonesoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.priteren.titanicringtonesoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
                }
            }

        if (updaterReceiver == null) {
            // These actions differ from AudioCacheSaver's SAVED, CANCELLED and ERROR by prefix, so
            // each receiver sees only its own worker.
            IntentFilter filter = new IntentFilter("com.priteren.titanicringtonesoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.priteren.titanicringtonesoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.priteren.titanicringtonesoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
                }
            }
        }

    @Override
    public IBinder onBind(Intent intent)
        {
        // Each bind returns a new binder around this instance; clients call the public methods on
        // the object directly.
        return new ServiceBinder<AudioCacheService>(this);
        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        // START and SET_ITEM only make sure the service is running; unknown actions are ignored.
        switch (intent.getAction()) {
            case "com.priteren.titanicringtonesoffline.AudioCache.action.START":
                break;
            case "com.priteren.titanicringtonesoffline.AudioCache.action.SAVE_CACHE": {
                String filename = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to currentFilename; if both are
                // empty the name stays null or empty and startSaver returns without saving.
                if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                    }
                // Without ONLY_IF_CHANGED the save always starts; with it, only when hasChanged,
                // e.g. lastUpdateTime 5000 and lastSaveTime 4000. Either way startSaver still
                // skips a file already being saved.
                if (!intent.getBooleanExtra("com.priteren.titanicringtonesoffline.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                    saveCache(filename);
                    }
                }
                break;
            case "com.priteren.titanicringtonesoffline.AudioCache.action.LOAD_CACHE": {
                String filename = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                    }
                // Ignored by loadFile when the name is empty or the same load is already running.
                loadFile(filename);
                }
                break;
            case "com.priteren.titanicringtonesoffline.AudioCache.action.SET_ITEM":
                break;
            case "com.priteren.titanicringtonesoffline.AudioCache.action.DOWNLOAD": {
                String url = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI");
                // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing
                // AUTOPLAY_INTENT leaves playIntent null.
                boolean overwrite = intent.getBooleanExtra("com.priteren.titanicringtonesoffline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", false);
                PendingIntent playIntent = intent.getParcelableExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY_INTENT");
                download(url, overwrite, autoplay, playIntent);
                }
                break;
            case "com.priteren.titanicringtonesoffline.AudioCache.action.DELETE": {
                String url = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI");
                deleteCached(url);
                }
                break;
            default:
                break;
            }
        // START_NOT_STICKY means the platform does not recreate the service after killing it
        // unless new start requests are pending.
        return Service.START_NOT_STICKY;
        }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, for failures where no message is
     * available.
     */
    void broadcastError()
        {
        Intent localIntent = new Intent();
        localIntent.setAction("com.priteren.titanicringtonesoffline.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
        }

    /**
     * Saves the current map under currentFilename only when hasChanged; called when the last
     * active download ends and in onDestroy.
     */
    private void saveIfChanged()
        {
        if (hasChanged()) {
            long uptime = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
            }
        }

    /**
     * Does nothing once cacheMap is null, as after onDestroy.
     */
    public final void setStatus(final String key, final CacheItem.CacheState status)
        {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
            }
        }

    /**
     * The intent carries only the file name; the map is registered under that name in the static
     * registry before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap map)
        {
        if (filename == null || filename.length() <= 0 || map == null) { return; }
        // One save per file at a time: a repeated request is dropped, not queued. hasChanged stays
        // true until SAVED, so a later saveIfChanged retries.
        if (filename.equals(savingFilename)) { return; }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra("com.priteren.titanicringtonesoffline.extra.FILENAME", filename);
        savingFilename = filename;
        // Stamped before the save starts; on SAVED it becomes lastSaveTime, so changes made while
        // the save runs still count as unsaved.
        saveStartTime = System.currentTimeMillis();
        // From API level O a service started this way has to call startForeground promptly, or the
        // platform stops it.
        ContextCompat.startForegroundService(this, intent);
        }

    final void loadFile(String filename)
        {
        // Empty names and a repeat of the load already in flight are dropped.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) { return; }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.priteren.titanicringtonesoffline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // Clearing pendingFilename keeps the saver receiver from starting this same load again
        // after the save ends.
        if (filename.equals(pendingFilename)) { pendingFilename = ""; }
        }

    /**
     * Sent after a load of the current file or a completed merge.
     */
    void broadcastLoaded(String filename)
        {
        Intent localIntent = new Intent();
        localIntent.setAction("com.priteren.titanicringtonesoffline.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
        }

    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    private void saveCache(String filename)
        {
        startSaver(filename, cacheMap);
        }

    /**
     * Sent when a load or save of the named file is cancelled.
     */
    void broadcastCancelled(String filename)
        {
        Intent localIntent = new Intent();
        localIntent.setAction("com.priteren.titanicringtonesoffline.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
        }

    /**
     * Example: status changed at 10000, save started at 9000 and confirmed gives lastSaveTime
     * 9000, so 10000 > 9000 and the next saveIfChanged writes again.
     */
    private boolean hasChanged()
        {
        return lastUpdateTime > lastSaveTime;
        }

    /**
     * Attached to every map this service creates or adopts; turns a deletion done by the map into
     * a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.OnDeleteListener mapListener =
        new AudioCacheMap.OnDeleteListener()
    {
    @Override
    public void onDeleted(String fromUri, String path, boolean result)
        {
        if (result) {
            broadcastDeleted(fromUri, path);
            }
        else {
            broadcastFailure(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Uses the same ERROR action as broadcastError; receivers tell them apart by the FILE key and
     * the ERROR_MESSAGE extra.
     */
    void broadcastFailure(String key, String errorMessage)
        {
        Intent localIntent = new Intent();
        localIntent.setAction("com.priteren.titanicringtonesoffline.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.priteren.titanicringtonesoffline.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(localIntent);
        }

    // ASSUMPTION: filename has already been checked for validity
    private void selectCache(String filename, boolean paintCurrent)
        {
        // An existing registry entry is reused. With no entry, an empty map (with paintCurrent,
        // the current one) is registered first and then filled by a load, so later lookups find
        // this same map.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            // With paintCurrent and an existing map, the same map object is registered under the
            // new name, so its entries are kept; otherwise a fresh empty map replaces it.
            if (!paintCurrent || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(mapListener);
                }
            this.cacheMap.cacheListener = cacheListener;
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            // The load fills the registered map later; its LOADED broadcast calls selectCache
            // again, which then finds this map in the registry.
            loadFile(filename);
            }
        else {
            // A registered map may carry listeners of an earlier instance, so this instance's
            // listeners are attached before it is used.
            cacheMap.mapListener = mapListener;
            cacheMap.cacheListener = cacheListener;
            // Entries of the map in use are merged into the registered one before it becomes
            // current, so nothing tracked so far is lost.
            if (paintCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
                }
            this.cacheMap = cacheMap;
            }
        currentFilename = filename;
        }

    /**
     * filename must not be null; an empty name is ignored.
     */
    public final void switchCache(final String filename)
        {
        if (filename.length() <= 0) { return; }
        if (cacheMap != null) {
            // Do nothing if filename hasn't changed
            if (filename.equals(currentFilename)) { return; }
            if (currentFilename == null || currentFilename.length() <= 0) {
                // No cache file selected yet: keep the current entries in the new one
                selectCache(filename, true);
                return;
                }
            // The old map is registered and saved under the old name before leaving it, so
            // switching back finds it in the registry; the save is skipped if that file is already
            // being saved.
            putCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
            }
        // Also reached when cacheMap is null, as after onDestroy; selectCache then creates or
        // adopts a map.
        selectCache(filename, false);
        }

    private CacheEventListener.CacheEventCallback cacheListener =
        new CacheEventListener.CacheEventCallback()
    {
    @Override
    public void onStatusChanged(String key, CacheItem.CacheState status)
        {
        // Every status change marks the map as unsaved; saveIfChanged and ONLY_IF_CHANGED saves
        // depend on this stamp.
        lastUpdateTime = System.currentTimeMillis();
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.priteren.titanicringtonesoffline.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.priteren.titanicringtonesoffline.extra.STATUS", status.name());
        statusIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(statusIntent);
        if (listener != null) {
            listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Sets only the downloaded flag, not the status; does nothing once cacheMap is null.
     */
    public final void setSaved(final String key, final boolean isSaved)
        {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, isSaved);
            }
        }

    public final void setProgress(final String key, final int progress)
        {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
            }
        }

    final boolean isPending(String url)
        {
        // Null-safe: false for a null URL or while no download is pending.
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
        }

    private void addPending(String url)
        {
        if (pendingUrls == null) {
            // Created on first use because the receivers reset it to null when it empties; adding
            // a URL twice keeps one entry.
            pendingUrls = new ArraySet<>();
            }
        pendingUrls.add(url);
        }

    /**
     * Returns false when there is nothing to delete: no map, empty key, no storage or the item is
     * not marked downloaded. True means the deletion was started or needed no file; the file's
     * outcome arrives later as DELETED or ERROR.
     */
    public final boolean deleteCached(final String key)
        {
        if (cacheMap == null || key == null || key.length() <= 0 || !CacheSettings.isStorageAvailable()) { return false; }
        if (!cacheMap.isDownloaded(key)) { return false; }
        final String path = cacheMap.getPath(key);
        // An item marked downloaded but with no stored path counts as done, and its state is left
        // unchanged.
        if (path == null || path.length() <= 0) { return true; }
        File file = new File(path);
        // Only an existing file goes to FileDeleter; a missing one just resets the item, with no
        // DELETED broadcast.
        if (file.exists()) {
            FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback()
                {
                @Override
                public void onResult(boolean result)
                    {
                    if (result) {
                        // Runs after FileDeleter finishes; the item is reset only if the file was
                        // removed.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, path);
                        }
                    else {
                        broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                };
            FileDeleter task = new FileDeleter(callback);
            task.execute(path);
            }
        else {
            cacheMap.setDownloaded(key, false);
            cacheMap.setStatus(key, CacheItem.CacheState.READY);
            }
        return true;
        }

    /**
     * Returns true when the URL is already pending, already cached or the download was started;
     * false for an empty URL, no map or no storage.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent playIntent)
        {
        // Checked first, so a repeated request neither starts a second download nor raises
        // activeDownloads.
        if (isPending(url)) { return true; }
        if (cacheMap != null && url != null && url.length() > 0) {
            // OVERWRITE skips the cache check; an item marked downloaded whose file is gone falls
            // through and is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(url)) {
                String path = cacheMap.getPath(url);
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.priteren.titanicringtonesoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", url);
                    localIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(localIntent);
                    return true;
                    }
                }
            if (CacheSettings.isStorageAvailable()) {
                // The same reused builder carries the progress later set by PROGRESS broadcasts;
                // only the text is reset here.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count is raised only for a download that is started. The receivers lower it
                // when a pending URL reports DOWNLOADED, CANCELLED or ERROR.
                activeDownloads++;
                // The same notification id on each call replaces the shown notification instead of
                // adding one.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is not checked; an existing directory is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                // The file name is stored before TO_PATH is read, so the downloader gets the path
                // built from the new name.
                String filename = cacheMap.createFilename(url);
                cacheMap.setFilename(url, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", url);
                downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TO_PATH", cacheMap.getPath(url));
                downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", autoplay);
                // Lets the receiver tell whether the result belongs to the file still selected; if
                // another file has been selected since, DOWNLOADED is handed to AudioCacheUpdater.
                downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY_INTENT", playIntent);
                    }
                downloadIntent.putExtra("com.priteren.titanicringtonesoffline.extra.OVERWRITE", overwrite);
                // Web pages returned instead of audio are rejected
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // Passed to the downloader as a list of types it must not accept for this audio
                // file.
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.priteren.titanicringtonesoffline.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableTypes);
                startService(downloadIntent);
                addPending(url);
                return true;
                }
            }
        return false;
        }

    public final boolean download(String url)
        {
        // Same as a download without overwrite, autoplay or play intent.
        return download(url, false, false, null);
        }

    public final void cancelDownload(String url)
        {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(url);
            // Only queued or running downloads get a cancel request; the count is lowered when the
            // downloader's CANCELLED broadcast arrives, not here.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.priteren.titanicringtonesoffline.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", url);
                intent.putExtra("com.priteren.titanicringtonesoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.priteren.titanicringtonesoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
                }
            }
        }

    // Loads another cache file to merge it into the current one and delete it afterwards
    public final void loadCache(String filename)
        {
        // filename must not be null; an empty name is ignored.
        if (filename.length() <= 0) { return; }
        boolean notFound = false;
        // Files already merged or found missing are flagged by markNotFound and skipped here.
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        // The current file is never merged into itself; the loader answers with LOADED carrying
        // MERGE_AND_DELETE.
        if (!notFound && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.priteren.titanicringtonesoffline.extra.FILENAME", filename);
            intent.putExtra("com.priteren.titanicringtonesoffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
            }
        }

    public final CacheItem getCacheItem(String key)
        {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
            }
        // Without a map the caller gets an empty item rather than null.
        return CacheItem.empty();
        }

    public final boolean isTracked(String key)
        {
        if (cacheMap != null) {
            return cacheMap.contains(key);
            }
        return false;
        }

    public final boolean isDownloaded(String key)
        {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
            }
        return false;
        }

    public final String getPath(String key)
        {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
            }
        // An empty string, not null, when no map is set.
        return "";
        }

    // The absolute path of a file name inside the cache directory
    public final String getCachedPath(String fileName)
        {
        // Unlike the other accessors this has no null check, so cacheMap must be set when it is
        // called.
        return new File(cacheMap.getDirectory(), fileName).getAbsolutePath();
        }

    /**
     * Tells clients the file for the URL is now at path.
     */
    final void broadcastDownloaded(String key, String path)
        {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.priteren.titanicringtonesoffline.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", key);
        statusIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(statusIntent);
        }

    /**
     * Tells clients the cached file for the URL was removed.
     */
    final void broadcastDeleted(String key, String path)
        {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.priteren.titanicringtonesoffline.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", key);
        statusIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(statusIntent);
        }

    private NotificationCompat.Builder getNotificationBuilder()
        {
        // One builder is made and then reused, so text and progress set by one build stay on the
        // next. Only-alert-once keeps repeated progress updates silent, and ongoing keeps the user
        // from dismissing it.
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            }
        return notificationBuilder;
        }

    /**
     * Each action has its own independent check. Results are accepted when they name the current
     * cache file or a URL the current map tracks.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without AUDIO_CACHE_FILENAME never counts as the current file and is
            // handled only if the current map tracks its URL.
            boolean isCurrentFile =
                audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.priteren.titanicringtonesoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URL pending even when it was started elsewhere, so its end is
                        // counted; the clamp at zero keeps activeDownloads from going negative for
                        // such URLs.
                        addPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.priteren.titanicringtonesoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.priteren.titanicringtonesoffline.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                        }
                    }
                }

            if ("com.priteren.titanicringtonesoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.TO_PATH");
                        // Marks the item downloaded before the status changes, so a listener
                        // reacting to DOWNLOADED sees the flag set; the status change also stamps
                        // lastUpdateTime.
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean startPlayer =
                            intent.getBooleanExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", false);
                        if (startPlayer) {
                            PendingIntent playIntent =
                                intent.getParcelableExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                // A play intent whose sender cancelled it is ignored.
                                try { playIntent.send(); } catch (PendingIntent.CanceledException ignore) { }
                                }
                            }

                        // Computed before the URL leaves pendingUrls, since isPending is false
                        // afterwards.
                        boolean localActiveDownloads = isCurrentFile || isPending(uri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                            }
                        broadcastDownloaded(uri, path);
                        // Example: two downloads started give 2; the first DOWNLOADED leaves 1 and
                        // the notification stays; the second gives 0, saves if changed and removes
                        // the notification.
                        if (localActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                }
                            }
                        }

                    // The download belongs to another cache file: record it there
                    if (!isCurrentFile) {
                        // This also runs when the current map tracks the URL and was updated
                        // above, so both cache files record the download.
                        String path = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.TO_PATH");
                        if ((audioCacheFilename != null && !audioCacheFilename.isEmpty()) &&
                            (uri != null && !uri.isEmpty()) &&
                            (path != null && !path.isEmpty())) {
                            Intent updaterService =
                                new Intent("com.priteren.titanicringtonesoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All download extras, the AUTOPLAY ones included, go along; the
                            // updater's SAVED handler reads AUTOPLAY and AUTOPLAY_INTENT from the
                            // broadcast it receives.
                            if (intent != null) { updaterService.putExtras(intent.getExtras()); }
                            updaterService.putExtra("com.priteren.titanicringtonesoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterService.putExtra("com.priteren.titanicringtonesoffline.extra.KEY", uri);
                            updaterService.putExtra("com.priteren.titanicringtonesoffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                            }
                        }
                    }
                }

            if ("com.priteren.titanicringtonesoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {

                        // Missing byte counts default to 0.
                        long bytes = intent.getLongExtra("com.priteren.titanicringtonesoffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.priteren.titanicringtonesoffline.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.TO_PATH");
                        // Example: "/data/files/cache/a1.mp3" gives "a1.mp3"; a path without a
                        // separator is used whole and a null path gives an empty text.
                        String filename = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) { pos = path.lastIndexOf('\\'); }
                            if (pos >= 0) {
                                filename = path.substring(pos + 1);
                                }
                            else {
                                filename = path;
                                }
                            }

                        // Example: 1048576 total and 262144 received fills a quarter of the bar;
                        // the values are cast to int for setProgress.
                        Notification notification =
                            getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)bytes, false)
                                .build();
                        // The same id as in startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }

            if ("com.priteren.titanicringtonesoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        // The status changes for any accepted URL, but the count drops only for
                        // the current file or a pending URL.
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        if (isCurrentFile || isPending(uri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) { pendingUrls = null; }
                                }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                }
                            }
                        }
                    }
                }

            if ("com.priteren.titanicringtonesoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.ERROR_MESSAGE");
                        // With a message the error names the URL; without one the generic error
                        // with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            broadcastFailure(uri, message);
                            }
                        else {
                            broadcastError();
                            }

                        // Same bookkeeping as for CANCELLED: only the current file or a pending
                        // URL lowers the count.
                        if (isCurrentFile || isPending(uri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) { pendingUrls = null; }
                                }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }

    @Override
    public void onDestroy()
        {
        // Receivers go first, so no worker callback reaches this instance while its state is torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
            }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver =  null;
            // Clearing savingFilename here lets the final saveIfChanged start even if an earlier
            // save of the same file is still running.
            savingFilename = "";
            }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
            }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
            }

        // The save starts after the saver receiver is gone, so this instance never sees its
        // confirmation.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are removed to keep it
            // from calling into this destroyed instance.
            cacheMap.cacheListener = null;
            cacheMap.mapListener = null;
            }
        cacheMap = null;

        super.onDestroy();
        }

    @Override
    public void onLowMemory()
        {
        super.onLowMemory();
        }

    @Override
    public void onTaskRemoved(Intent rootIntent)
        {
        super.onTaskRemoved(rootIntent);
        }

    @Override
    public boolean onUnbind(Intent intent)
        {
        // Returning true makes the platform call onRebind when clients bind again.
        return true;
        }

    /**
     * A null map removes the entry; an empty name is ignored.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap map)
        {
        if (filename == null || filename.length() <= 0) { return; }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
            }
        if (cacheMaps == null) { return; }
        if (map != null) {
            cacheMaps.put(filename, map);
            }
        else {
            cacheMaps.remove(filename);
            }
        }

    /**
     * The flag is written with apply, so it reaches disk asynchronously. loadCache reads it under
     * the same "notfound_" key.
     */
    private static void markNotFound(final Context context, final String filename)
        {
        // An empty name is ignored and nothing is written.
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
            }
        }

    /**
     * Returns null for an empty name, an empty registry or an unknown name.
     */
    public static AudioCacheMap getCacheMap(final String filename)
        {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) { return null; }
        return cacheMaps.get(filename);
        }

    /**
     * MERGE_AND_DELETE tells the loadCache merges apart from loads of the current file; only
     * broadcasts naming loadingFilename end a normal load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.priteren.titanicringtonesoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.priteren.titanicringtonesoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean oldCacheDeleted = false;
                        // A do-while(false) block lets each check break out; oldCacheDeleted is
                        // true only if every step ran.
                        do {
                            // set up loaded cacheMap for merge with current cacheMap
                            if (filename == null || filename.length() <= 0) { break; }
                            if (filename.equals(currentFilename)) { break; }
                            // The loaded map is looked up in the registry by file name; without it
                            // nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map == null) { break; }
                            if (map != null) {
                                map.mapListener = mapListener;
                                map.cacheListener = cacheListener;
                                // Example: current file "a", merging "b": b's map receives a's
                                // entries, becomes cacheMap and is registered under "a", and "b"
                                // is removed from the registry below.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                    }
                                cacheMap = map;
                                // If no file is selected, currentFilename is empty and putCacheMap
                                // ignores the call.
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The merged cache file is deleted; the result is ignored
                                FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback()
                                    {
                                    @Override
                                    public void onResult(boolean result)
                                        {
                                        }
                                    };
                                FileDeleter task = new FileDeleter(callback);
                                task.execute(path);
                                }
                            // The merged file is flagged whether or not its deletion succeeds, so
                            // loadCache does not request it again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                                }
                            oldCacheDeleted = true;
                            } while (false);
                        if (oldCacheDeleted) {
                            // Stamping the update time marks the merged map as unsaved, so the
                            // next saveIfChanged writes it under the current file.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            }
                        }
                    else if (filename.equals(currentFilename)) {
                        // Adopts the map the loader registered and merges in entries changed while
                        // the load ran.
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) { pendingFilename = ""; }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                        }
                    else if (filename.equals(loadingFilename)) {
                        // A finished load of a file no longer current only clears the in-flight
                        // marker; its map stays in the registry.
                        loadingFilename = "";
                        }
                    }
                }
            else if ("com.priteren.titanicringtonesoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FILENAME");
                // Only a cancel of the load in flight is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                    }
                }
            else if ("com.priteren.titanicringtonesoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FILENAME");
                // For a merge, a missing file is flagged so loadCache stops requesting it, and no
                // error is broadcast.
                if (intent.getBooleanExtra("com.priteren.titanicringtonesoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                    }
                }
            else if ("com.priteren.titanicringtonesoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.priteren.titanicringtonesoffline.extra.MERGE_AND_DELETE", false);
                // Errors while loading a file for a merge are not reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                    }
                }
            }
        }

    /**
     * Every outcome for the saved file clears savingFilename and then starts a load waiting in
     * pendingFilename; cancel and error leave lastSaveTime unchanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.priteren.titanicringtonesoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is stamped only on confirmation, so hasChanged stays true after
                    // a failed or cancelled save. It takes the save's start time, so changes made
                    // while the save ran are saved again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.priteren.titanicringtonesoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.priteren.titanicringtonesoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // A load queued during the save starts only after the save has finished.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                        }
                    }
                }
            else if ("com.priteren.titanicringtonesoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The map stays marked as changed, so the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                        }
                    }
                }
            else if ("com.priteren.titanicringtonesoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                        }
                    }
                }
            }
        }

    /**
     * Handles results for downloads recorded in a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.priteren.titanicringtonesoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.PATH");

                    boolean startPlayer =
                        intent.getBooleanExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY", false);
                    if (startPlayer) {
                        PendingIntent playIntent =
                            intent.getParcelableExtra("com.priteren.titanicringtonesoffline.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try { playIntent.send(); } catch (PendingIntent.CanceledException ignore) { }
                            }
                        }

                    // Only a pending URL lowers activeDownloads; DOWNLOADED is broadcast in both
                    // cases.
                    boolean localActiveDownloads = isPending(key);
                    if (localActiveDownloads) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                            }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            }
                        }
                    else {
                        broadcastDownloaded(key, path);
                        }
                    }
                }
            else if ("com.priteren.titanicringtonesoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancel for a URL that is not pending changes nothing.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                            }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            }
                        }
                    }
                }
            else if ("com.priteren.titanicringtonesoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.priteren.titanicringtonesoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Errors are not broadcast here; only the pending bookkeeping and the count
                    // are updated.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                            }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }
