/*
 * Runnable that closes dialog 3 of its Audio314555 activity and shows a long
 * unable_to_get_track_info toast; run it on the main thread.
 */
package com.priteren.titanicringtonesoffline;

import android.widget.Toast;

final class Audio314555ErrorRunnable implements Runnable {
    final Audio314555 owner;

    Audio314555ErrorRunnable(Audio314555 audio314555) {
        owner = audio314555;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
