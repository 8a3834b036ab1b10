/*
 * Abstract base for one section's UI tests: a subclass names the section's activity, and resource
 * names are built from that class's simple name. openFromLauncher builds Activity000, clicks the
 * list entry whose text equals the section's title, then lets Host start the resulting activity
 * and deliver the services it started. The app's real AudioService comes from Host and is shared
 * by activity and test. Each test acts through views, menus and dialogs and then calls
 * host.deliverStartedServices, so recorded intents reach their services before the assertions.
 * Media decodes as one second and external storage reports as mounted.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

/** The jobs of one ringtone section, opened from the launcher as a person would. */
public abstract class SectionTest {
    static final String P = "com.priteren.titanicringtonesoffline.";
    final Application app = RuntimeEnvironment.getApplication();
    Host host;
    AudioService service;
    ActivityController<Activity> controller;
    Activity activity;
    /**
     * The section's track titles, compared against rows, the player and dialogs.
     */
    String[] titles;

    abstract Class<? extends Activity> section();

    /**
     * Joins the section class's simple name and the suffix, e.g. "_track_titles", and looks the
     * name up as the given resource type; 0 if absent.
     */
    private int resource(String kind, String suffix) {
        return app.getResources().getIdentifier(section().getSimpleName() + suffix, kind, app.getPackageName());
    }

    @Before
    public void openFromLauncher() throws Exception {
        // The device's decoder: every track decodes as one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Mounted storage lets the set-sound flow write into the public Alarms directory, which a
        // test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        titles = app.getResources().getStringArray(resource("array", "_track_titles"));
        host = new Host();
        service = host.audioService;
        // Activity000's list holds the sections' titles, and the one matching this section is
        // clicked by position.
        ListView sections = Robolectric.buildActivity(Activity000.class).setup().get().findViewById(android.R.id.list);
        String title = app.getString(resource("string", "_activity_title"));
        for (int i = 0; i < sections.getCount(); i++) {
            if (title.equals(sections.getItemAtPosition(i))) {
                // Clicked with no view; every entry whose text matches gets a click.
                sections.performItemClick(null, i, i);
            }
        }
        // The click only records the start intent; Host builds and shows the activity.
        controller = host.startNextActivity();
        activity = controller.get();
        // Delivers the services the new activity started; the first test expects playback already
        // running after this.
        host.deliverStartedServices();
    }

    /**
     * Clicks, then delivers any services the click started, so state is settled before assertions.
     */
    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.deliverStartedServices();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Null if the row at that position is not laid out.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    void contextMenu(int position, int entry) throws Exception {
        // The long press shows the context menu as an AlertDialog, whose list is searched by
        // label.
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView entries = ((AlertDialog) menu).getListView();
        String label = app.getString(entry);
        for (int i = 0; i < entries.getCount(); i++) {
            if (label.equals(entries.getItemAtPosition(i).toString())) {
                // Matched by label text rather than position, so menu order doesn't matter.
                entries.performItemClick(entries.getChildAt(i), i, i);
            }
        }
        host.deliverStartedServices();
    }

    /** The user's choice on the system's write-settings screen. */
    void allowWriteSettings(int mode) {
        // Sets the app op for writing settings; MODE_ERRORED leads the app to the system's
        // write-settings screen, MODE_ALLOWED lets it continue.
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** Playback moves on a little while the test works. */
    static void assertNear(int expected, int position) {
        // Window [expected, expected + 100): for 400, anything from 400 to 499 passes.
        assertTrue(position + " is not near " + expected, position >= expected && position < expected + 100);
    }

    String sharedText() {
        // Takes the next recorded activity start, which must be a plain ACTION_SEND.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listPlaysTracksAndControlsActOnTheService() throws Exception {
        // Opening already started playback, and the list shows two rows.
        assertTrue(service.isPlaying());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        row(1).performClick();
        host.deliverStartedServices();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        // 1000 ms is shown as "0:01".
        assertEquals("0:01", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag on the bar would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNear(500, service.getPosition());

        click(R.id.pause);
        assertTrue(service.isPaused());
        // Pausing shows the play button, and resuming shows pause again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertNear(500, service.getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);
        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreSetAndKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // After the activity is destroyed, the service is switched to OFF behind its back;
        // reopening must bring back ALL_TRACKS and SEQUENTIAL.
        controller.pause().stop().destroy();
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        openFromLauncher();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void contextMenuShowsInfoSetsSoundsAndShares() throws Exception {
        contextMenu(1, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(app.getResources().getStringArray(resource("array", "_track_descriptions"))[1],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        info.dismiss();

        // SetRingtoneServiceTest.MediaProvider is registered under the media store authority to
        // take the inserts that setting a sound makes.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // Starts with writing settings not allowed, so confirming sends the app to the settings
        // screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the screen returns RESULT_OK; the app then asks for storage
        // permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result callback is invoked by hand with the permission granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliverStartedServices();
        // Polls until the default alarm URI is set, since the work runs off the main thread.
        new BroadcastLog().await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        String file = app.getResources().getStringArray(resource("array", "_track_files"))[1];
        // The file is copied into the public Alarms directory under its resource file name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), file).exists());

        contextMenu(0, R.string.audio_context_menu_share);
        // The share text is listening_to formatted with row 0's title.
        assertEquals(app.getString(R.string.listening_to, titles[0]), sharedText());
    }

    /**
     * After recreation Android restores the waiting dialog itself, here while the playlist manager
     * still loads the list; Robolectric's activity keeps no such dialogs, so the test restores it.
     */
    @Test
    public void waitingDialogRestoredWhileTheListLoadsDoesNotCrash() throws Exception {
        // AsyncTasks submitted from here on are held by the paused executor and not run during
        // this test.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        contextMenu(0, R.string.audio_context_menu_track_info);
        // STATUS LOADING makes the recreated activity see the list as still loading.
        app.getSharedPreferences(P + section().getSimpleName() + ".PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        // onCreateDialog and onPrepareDialog are protected, so reflection calls them with dialog
        // id 3, as the restore would.
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        prepare.invoke(controller.get(), 3, create.invoke(controller.get(), 3));
        // The test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void optionsMenuSharesGoesToCurrentAndStops() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles[0]), sharedText());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // This toast is the expected result of going to the current track in this state.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliverStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationReopensWithoutRestartAndRecreationKeepsTheInfo() throws Exception {
        row(1).performClick();
        host.deliverStartedServices();
        // Seeks to 300 ms, then reopens through the notification and expects a position near it.
        int position = 300;
        service.seekTo(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The notification's contentIntent is taken before the activity is destroyed and is sent
        // afterwards.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Application.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        controller.pause().stop().destroy();
        notification.contentIntent.send();
        // Sending the intent only records the start, so Host builds the activity it names.
        controller = host.startNextActivity();
        activity = controller.get();
        host.deliverStartedServices();
        // The notification reopens the same section, and the service was not restarted: still
        // playing track 1 near 300 ms.
        assertEquals(section(), activity.getClass());
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertNear(position, service.getPosition());

        contextMenu(1, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreated while the info dialog is open; the dialog must show again with its title and
        // scroll view.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertNotNull(info.findViewById(R.id.scrollview));
        // Recreation must not stop playback.
        assertFalse(service.isStopped());
    }
}
