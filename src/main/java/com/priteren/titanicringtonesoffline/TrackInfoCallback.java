/*
 * Implemented by users of TrackInfoTask and called from its onPostExecute.
 */
package com.priteren.titanicringtonesoffline;

/** Receives a track's tags, or null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
