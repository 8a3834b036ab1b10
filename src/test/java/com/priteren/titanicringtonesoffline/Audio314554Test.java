/*
 * Runs SectionTest's checks against Audio314554 and adds one: choosing the home item starts
 * Activity000 and finishes the section.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio314554Test extends SectionTest {

    @Override
    Class<? extends Activity> section() {
        return Audio314554.class;
    }

    @Test
    public void upLeadsBackToTheLauncher() {
        // android.R.id.home is the item the action bar's up button sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Reads the next intent the application was asked to start, as Robolectric recorded it.
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
