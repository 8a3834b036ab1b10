/*
 * Once run, it closes dialog 3, resets the activity's progress and track info fields and opens
 * dialog 2. The field values it leaves match those Audio314552TrackInfoCallback sets for a null
 * result.
 */
package com.priteren.titanicringtonesoffline;

/**
 * Shows dialog 2 with only the item's title and description. Every other track info field is
 * cleared.
 */
final class Audio314552TrackInfoFallback
    implements Runnable
{
    final Audio314552 outer;

    Audio314552TrackInfoFallback(Audio314552 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio314552.clearTrackProgress(outer);
        // Here prepareTrackDialog runs before the fields and showingTrackInfo are set, whereas the
        // callback calls it after setting them.
        Audio314552.prepareTrackDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        // Set before showDialog, as in the track info callback.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
