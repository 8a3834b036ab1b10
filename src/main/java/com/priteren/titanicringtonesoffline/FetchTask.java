/*
 * Fixes AsyncTask's progress type to Void and defines the callback that receives a PlaybackResult;
 * subclasses supply the background work.
 */
package com.priteren.titanicringtonesoffline;

import android.os.AsyncTask;

/** A background fetch of a track's info; results reach the listener on the main thread. */
public abstract class FetchTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Callback {
        void onResult(PlaybackResult result);
    }
}
