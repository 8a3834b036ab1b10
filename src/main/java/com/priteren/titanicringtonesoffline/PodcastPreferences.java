/*
 * Answers the player type without reading any setting: the context is ignored and the result is
 * always STREAM.
 */
package com.priteren.titanicringtonesoffline;

import android.content.Context;

/** The player settings; the app plays everything as a stream. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
