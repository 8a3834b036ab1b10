package com.priteren.titanicringtonesoffline;

import android.widget.Toast;

final class Audio314555$19 implements Runnable {
    final Audio314555 owner;

    Audio314555$19(Audio314555 audio314555) {
        owner = audio314555;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
