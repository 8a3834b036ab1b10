/*
 * Runs a task repeatedly on the main looper. Each tick runs the task and then posts itself again
 * half a second later, so the chain continues until stop removes the pending tick.
 */
package com.priteren.titanicringtonesoffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread between start and stop. */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task means each interval is timed from the end of the
                // previous run.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts blinking; a running blink is restarted, not doubled. */
    public void start() {
        // Removing any pending tick first keeps at most one chain alive.
        stop();
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
