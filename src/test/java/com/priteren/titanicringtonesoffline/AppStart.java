/*
 * Smoke test of the whole app. It launches through the package's launch intent and clicks each row
 * of the launcher's list in turn. After each click, the Host helper hands over the started section
 * and runs its pending service starts, and the audio service must then be playing.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android would: launches the launcher from its manifest
 * intent, opens each section, lets it play its first track, and saves a PNG of each screen under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    static void savePng(Activity activity, String name) throws Exception {
        // Draws the whole window, decor included, at the root view's laid-out size; native
        // graphics mode makes the drawing produce real pixels.
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        // The device's decoder: every track decodes as one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host host = new Host();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from the Application
        // context rather than from an activity.
        app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ActivityController<Activity> launcher = host.startNextActivity();
        savePng(launcher.get(), "launcher");
        ListView sections = (ListView) launcher.get().findViewById(android.R.id.list);
        for (int i = 0; i < sections.getCount(); i++) {
            sections.performItemClick(sections.getChildAt(i), i, i);
            ActivityController<Activity> section = host.startNextActivity();
            host.deliverStartedServices();
            assertTrue(host.audioService.isPlaying());
            savePng(section.get(), section.get().getClass().getSimpleName());
            // Tears the section down before the next row is clicked, so each pass works with one
            // fresh section.
            section.pause().stop().destroy();
        }
    }
}
