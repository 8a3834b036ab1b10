package com.priteren.titanicringtonesoffline;

/**
 * Listener bound to one item and its owner.
 */
final class Audio314555$16 implements DownloadCallback.ResultListener {
    final AudioItem item;
    final Audio314555 owner;

    Audio314555$16(Audio314555 audio314555, AudioItem audioitem) {
        owner = audio314555;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaybackResult playbackresult) {
        owner.showTrackInfo(item, playbackresult);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            default:
                return;

            // Codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
            case -3:
            case -1: 
                owner.lastBadHtml = s;
                return;
        }
    }
}
