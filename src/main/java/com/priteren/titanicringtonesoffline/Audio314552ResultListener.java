/*
 * Binds one AudioItem to its Audio314552 activity so that a lookup result is shown against the
 * right track. onResult passes both the item and the result to showTrackInfo. onError only ever
 * writes the activity's lastBadHtml field and shows nothing.
 */
package com.priteren.titanicringtonesoffline;

/**
 * Forwards a playback result for one item and records the text of selected errors.
 */
final class Audio314552ResultListener
implements DownloadCallback.ResultListener
{
    final Audio314552 outer;
    final AudioItem item;

    Audio314552ResultListener(Audio314552 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
    @Override
    public final void onResult(PlaybackResult result)
    {
        outer.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String url, int error)
    {
        // Only codes -3 and -1 store the URL in lastBadHtml. All other codes are dropped.
        if(error == -3 || error == -1)
            outer.lastBadHtml = url;
    }
}
