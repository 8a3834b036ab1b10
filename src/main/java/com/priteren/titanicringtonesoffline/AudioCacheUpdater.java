/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread. It uses the map registered
 * under the given file name, or reads it from disk, or starts an empty one, and registers it. It
 * then records the key as downloaded under the file's name and writes the map back. A SAVED
 * broadcast carries every extra of the request, while ERROR carries only the key.
 */
package com.priteren.titanicringtonesoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map other than the current one and saves that map's
 * file, then reports SAVED (with the request's extras) or ERROR. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.priteren.titanicringtonesoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.priteren.titanicringtonesoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.priteren.titanicringtonesoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.priteren.titanicringtonesoffline.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.priteren.titanicringtonesoffline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // Starts out as ERROR and is replaced only after writeTo succeeds, so an IOException at
        // any step reports ERROR.
        Intent result = new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_KEY, key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map with no delete listener; any other read
                    // error goes to the outer catch.
                    map = new AudioCacheMap(null);
                }
                // Registered before the write, so a later request for the same file name reuses
                // this instance.
                AudioCacheService.putCacheMap(filename, map);
            }
            // Only the file name is kept, so a PATH ending in /cache/audio/abc.mp3 stores abc.mp3,
            // and getPath joins it with the cache directory again.
            map.setFilename(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            map.setDownloaded(key, true);
            // The status is set last of the three updates and also reaches the map's cacheListener
            // when one is set.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(this, filename);
            // putExtras copies the request's extras, so the receiver gets the key, path and cache
            // file name back.
            result = new Intent(BROADCAST_PREFIX + "SAVED").putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
