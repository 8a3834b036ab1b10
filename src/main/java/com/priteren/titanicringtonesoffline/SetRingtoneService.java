/*
 * Runs as an IntentService: each request carries a track, an optional asset folder and a
 * RingtoneManager type, and is handled on the service's worker thread. onHandleIntent checks the
 * type through typeName, then setAsDefault copies the audio from the app's assets or its URL into
 * a public folder, registers the file with MediaStore and makes that entry the default sound.
 * Success and failure each end in a local broadcast and a long toast; a failure's broadcast
 * carries its message.
 */
package com.priteren.titanicringtonesoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms folder, adds it to MediaStore with the matching flag and makes
 * it the default for that type. The outcome is broadcast and shown in a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.priteren.titanicringtonesoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to 0, which matches none of TYPE_RINGTONE (1), TYPE_NOTIFICATION
        // (2) or TYPE_ALARM (4), so typeName rejects it.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String message;
        try {
            // Resolving the name first makes an unknown type fail with IllegalArgumentException
            // before any file is written; it is caught below as a RuntimeException.
            String name = typeName(type);
            message = getString(R.string.ringtone_set, setAsDefault(item, folder, type), name);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            // An exception without a message falls back to the generic failure text, so the
            // broadcast and the toast never carry null.
            message = e.getMessage() == null ? getString(R.string.unable_to_set_ringtone) : e.getMessage();
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", message));
        }
        final String toast = message;
        // The toast is created and shown on the main thread rather than on the worker thread that
        // runs onHandleIntent.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException(getString(R.string.unable_to_set_ringtone));
        }
    }

    /** Returns the title the track was set under. */
    private String setAsDefault(AudioItem item, String folder, int type) throws IOException {
        // A missing item, or one whose type reports a live stream, is refused with the generic
        // message that onHandleIntent then shows.
        if (item == null || item.type.isLiveStream()) {
            throw new IOException(getString(R.string.unable_to_set_ringtone));
        }
        // Any type other than ringtone or notification lands in Alarms; typeName has already
        // rejected unknown types before this runs.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs also returns false when the folder already exists, so its result is not checked;
        // a folder that still cannot be made makes the FileOutputStream below throw.
        dir.mkdirs();
        // Keeps the part after the last slash, e.g. "tones/horn.mp3" gives "horn.mp3"; a URL with
        // no slash is used whole because lastIndexOf returns -1.
        String fileName = item.url.substring(item.url.lastIndexOf('/') + 1);
        // A file of the same name from an earlier request is overwritten by the stream below.
        File file = new File(dir, fileName);
        // Asset tracks are opened under the folder when one is given, e.g. folder "tones" and url
        // "horn.mp3" open "tones/horn.mp3"; other tracks are read from their URL. Both streams
        // close whether the copy ends or fails.
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url)
                : new URL(item.url).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }

        String title = TextUtils.isEmpty(item.title) ? fileName : item.title;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Removing any row for the same path first keeps one MediaStore entry per file when a
        // track is set again.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        Uri uri = getContentResolver().insert(table, values);
        // A null result means no entry was created, reported with the generic message.
        if (uri == null) {
            throw new IOException(getString(R.string.unable_to_set_ringtone));
        }
        // Points the chosen type's system default at the new entry; a RuntimeException thrown here
        // is caught in onHandleIntent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return title;
    }
}
