/*
 * Runs the checks inherited from SectionTest against the Audio314555 activity, which section()
 * names.
 */
package com.priteren.titanicringtonesoffline;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio314555Test extends SectionTest {

    @Override
    Class<? extends Activity> section() {
        return Audio314555.class;
    }
}
