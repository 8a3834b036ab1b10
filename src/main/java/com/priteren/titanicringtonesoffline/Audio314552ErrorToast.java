/*
 * Keeps its Audio314552 activity and acts on it only when run; run it on the main thread, as the
 * toast and removeDialog are UI calls.
 */
package com.priteren.titanicringtonesoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio314552ErrorToast
implements Runnable
{
    final Audio314552 outer;

    Audio314552ErrorToast(Audio314552 activity)
    {
        outer = activity;
    }
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
