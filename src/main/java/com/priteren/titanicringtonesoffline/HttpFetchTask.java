/*
 * Supplies a remote source to TrackInfoTask by passing the URL to MediaMetadataRetriever with an
 * empty header map. The two constructors only choose which callback type the base class receives.
 */
package com.priteren.titanicringtonesoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file by its URL. */
public class HttpFetchTask extends TrackInfoTask<String> {

    public HttpFetchTask(TrackInfoCallback callback) {
        super(callback);
    }

    public HttpFetchTask(FetchTask.Callback listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
