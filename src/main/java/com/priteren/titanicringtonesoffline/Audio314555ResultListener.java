/*
 * onResult passes the result along with its item to showTrackInfo, so the activity knows which
 * track the result belongs to. onError changes only lastBadHtml and shows nothing.
 */
package com.priteren.titanicringtonesoffline;

/**
 * Listener bound to one item and its owner.
 */
final class Audio314555ResultListener implements DownloadCallback.ResultListener {
    final AudioItem item;
    final Audio314555 owner;

    Audio314555ResultListener(Audio314555 audio314555, AudioItem item) {
        owner = audio314555;
        this.item = item;
    }

    @Override
    public final void onResult(PlaybackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        switch (error) {
            // The default case comes first but matches only codes not listed below, because case
            // order has no effect in a switch.
            default:
                return;

            // Codes -3 and -1 keep the URL in lastBadHtml; every other code is ignored.
            case -3:
            case -1: 
                owner.lastBadHtml = url;
                return;
        }
    }
}
