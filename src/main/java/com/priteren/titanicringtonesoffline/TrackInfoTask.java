/*
 * Subclasses only choose how the retriever opens a source, through setSource. doInBackground reads
 * title, artist, album and year from the first source, and onPostExecute passes the result to the
 * callback. Any failure yields null, and the retriever is released on every path.
 */
package com.priteren.titanicringtonesoffline;

import android.media.MediaMetadataRetriever;

/** Reads a track's tags with MediaMetadataRetriever and hands them to a TrackInfoCallback. */
public abstract class TrackInfoTask<Params> extends FetchTask<Params, TrackInfo> {
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** For a listener of stream results: a file has no stream status, so it gets an empty one. */
    TrackInfoTask(final FetchTask.Callback listener) {
        this((TrackInfoCallback) info -> listener.onResult(PlaybackResult.empty()));
    }

    /** Points the retriever at the source. */
    abstract void setSource(MediaMetadataRetriever retriever, Params source) throws Exception;

    @Override
    @SafeVarargs
    protected final TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read; any later ones are ignored.
            setSource(retriever, sources[0]);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (Exception e) {
            // A failure in setSource or in extraction reaches the callback as null.
            return null;
        } finally {
            try {
                // Errors from release are swallowed so they cannot replace the result being
                // returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
