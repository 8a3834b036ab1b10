/*
 * Robolectric tests start SetRingtoneService with an intent carrying an audio item, a folder and a
 * ringtone type, then check the broadcast it sends, the file it writes, the media rows it inserts
 * and the stored default sound. The set helper builds that intent, records the service's success
 * and error broadcasts, starts the service and blocks until a broadcast and a toast have both
 * arrived. MediaProvider is registered under the MediaStore authority before set runs, so the
 * service's inserts land in its row map, which the tests then read back.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra and action names are the service's qualified class name plus a dot, e.g. P +
     * "AUDIO_ITEM".
     */
    static final String P = "com.priteren.titanicringtonesoffline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every set call, so tests read broadcasts from the latest run only.
     */
    private BroadcastLog log;

    private Playlist playlist() {
        String[] files = app.getResources().getStringArray(R.array.Audio314554_track_files);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        return builder.addTracks(files, app.getResources().getStringArray(R.array.Audio314554_track_titles),
                files, app.getResources().getStringArray(R.array.Audio314554_track_types)).build();
    }

    private void set(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", "audio")
                .putExtra(P + "RINGTONE_TYPE", type);
        log = new BroadcastLog(P + "RINGTONE_SET", P + "ERROR");
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waiting for both a broadcast and a toast keeps the later toast-text assertion from
        // running before the toast exists.
        log.await(() -> !log.received.isEmpty() && ShadowToast.getLatestToast() != null);
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        AudioItem item = playlist().getItem(1);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The same item is set three times, once per type, each writing into a different public
        // directory.
        for (int i = 0; i < 3; i++) {
            set(item, types[i]);
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "a314554_2.wav");
            // The copy must have exactly this byte count, so a partial write fails.
            assertEquals(16044, file.length());
            ContentValues values = media.rows.get(file.getAbsolutePath());
            assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            // Only the flag matching the current type is true: for i = 1, IS_NOTIFICATION is true
            // and IS_RINGTONE and IS_ALARM are false.
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j, values.getAsBoolean(flags[j]));
            }
            // The id in the saved default URI must be the id the provider gave this file's row.
            assertEquals(values.getAsString("_id"),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).getLastPathSegment());
        }
        // Three distinct paths give three rows; a repeated path would overwrite its row in the
        // map.
        assertEquals(3, media.rows.size());
        // The latest toast comes from the final iteration, the alarm type.
        assertEquals("Tone 784 Hz is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamEndsInError() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Playlist stream = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"http://127.0.0.1:9/live"},
                new String[]{"Live"}, new String[]{""}, new String[]{"stream"}).build();
        set(stream.getItem(0), RingtoneManager.TYPE_RINGTONE);
        // The last broadcast received must be the error action, not RINGTONE_SET.
        assertEquals(P + "ERROR", log.last().getAction());
        // A failed run leaves no default ringtone stored.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Stand-in for the device's media store: keeps rows by file path, each given an id. */
    public static class MediaProvider extends ContentProvider {
        final Map<String, ContentValues> rows = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is taken before the put, so the first new path gets id 1 and the returned URI
            // ends in 1.
            values.put("_id", rows.size() + 1);
            rows.put(values.getAsString(MediaStore.MediaColumns.DATA), values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The first selection argument is the file path; returns 1 when a row for it existed,
            // otherwise 0.
            return rows.remove(selectionArgs[0]) == null ? 0 : 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
