/*
 * Handles each save request on the IntentService worker thread. It looks up the map that
 * AudioCacheService holds under the request's file name and writes it with AudioCacheMap.writeTo.
 * It then sends a local broadcast of the prefix plus SAVED or ERROR, carrying the file name.
 * AudioCacheUpdater uses the same startForeground helper, so both services show the same
 * notification id and channel.
 */
package com.priteren.titanicringtonesoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file, then reports SAVED or ERROR.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.priteren.titanicringtonesoffline.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.priteren.titanicringtonesoffline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service started with startForegroundService into the foreground. */
    static void startForeground(Service service) {
        // Expects the audio_cache channel to exist already, as this method does not create it.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, because a service started with
        // startForegroundService must enter the foreground soon after it starts.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR covers both cases: no map registered under the name, and a failed write.
        String result = "ERROR";
        // With no registered map, no file is touched.
        if (map != null) {
            try {
                map.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }
}
