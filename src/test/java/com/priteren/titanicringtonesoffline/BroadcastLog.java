/*
 * Collects, in arrival order, the Intents that LocalBroadcastManager delivers for the given
 * actions, so tests can assert on their names and extras. await pumps the main looper for results
 * that services produce on their own threads; constructed with no actions, it serves only as that
 * polling loop.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records the app's local broadcasts of the given actions, as a receiver of the app would. */
class BroadcastLog extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    BroadcastLog(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding the default category lets intents that carry CATEGORY_DEFAULT match as well,
        // since every category on an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last part of each received action, in order. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the text after the last dot, so
            // "com.priteren.titanicringtonesoffline.broadcast.STATE_CHANGED" becomes
            // "STATE_CHANGED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    Intent last() {
        // Throws IndexOutOfBoundsException when nothing has been received.
        return received.get(received.size() - 1);
    }

    /** Runs the main looper until done holds, while services work on their own threads. */
    void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 seconds. Each pass drains the main looper, where local broadcasts are
        // delivered, then sleeps 5 ms to let worker threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checks the condition once more after the loop; on timeout, the message lists the action
        // names received so far.
        assertTrue("timed out: " + names(), done.getAsBoolean());
    }
}
