/*
 * Handles one intent at a time on the IntentService worker thread. It reads the serialized
 * AudioCacheMap named by the FILENAME extra, registers it with AudioCacheService and sends a local
 * broadcast whose action is the prefix plus a result word. The broadcast echoes the file name and
 * the MERGE_AND_DELETE flag, which this service only passes through for the receiver.
 */
package com.priteren.titanicringtonesoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file and hands the map to AudioCacheService through its registry, then
 * reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.priteren.titanicringtonesoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.priteren.titanicringtonesoffline.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.priteren.titanicringtonesoffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered before LOADED is sent, as the receiver looks it up there.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a successful read sends the action BROADCAST_PREFIX + "LOADED" with the
        // same file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
