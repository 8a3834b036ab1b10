/*
 * Runs the checks inherited from SectionTest against the Audio314556 activity, which section()
 * names.
 */
package com.priteren.titanicringtonesoffline;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio314556Test extends SectionTest {

    @Override
    Class<? extends Activity> section() {
        return Audio314556.class;
    }
}
