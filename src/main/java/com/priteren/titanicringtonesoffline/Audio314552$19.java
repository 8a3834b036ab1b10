package com.priteren.titanicringtonesoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio314552$19
implements Runnable
{
    final Audio314552 outer;

    Audio314552$19(Audio314552 Audio314552_Ref)
    {
        super();
        outer = Audio314552_Ref;
        
    }
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
