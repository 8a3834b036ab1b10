package com.priteren.titanicringtonesoffline;

/**
 * Forwards a playback result for one item and records the text of selected errors.
 */
final class Audio314552$16
implements DownloadCallback.ResultListener
{
    final Audio314552 outer;
    final AudioItem item;

    Audio314552$16(
            Audio314552 Audio314552_Ref, 
            AudioItem audioitem)
    {
        super();
        outer = Audio314552_Ref;
        item = audioitem;
    }
    @Override
    public final void onResult(PlaybackResult result)
    {
        outer.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastBadHtml. All other codes are dropped.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
