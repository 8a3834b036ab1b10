/*
 * Receives the result of a track info lookup for one AudioItem and writes it into the Audio314552
 * activity's trackInfo fields, which updateTrackInfoView then displays. The item supplies the
 * title and description; the lookup supplies artist, album and year.
 */
package com.priteren.titanicringtonesoffline;

/**
 * Fills in the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio314552TrackInfoCallback
implements TrackInfoCallback
{
    final Audio314552 outer;
    final AudioItem item;

    Audio314552TrackInfoCallback(Audio314552 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before any field changes, and dialog 2 is opened only at the end,
        // after the view has been refreshed.
        outer.removeDialog(3);
        Audio314552.clearTrackProgress(outer);
        outer.trackInfoTitle = item.title;
        // With no result the fields are cleared to empty strings, so no values from a previous
        // track remain.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked whether or not info is null, so it never keeps a value
        // from an earlier track.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        // Set before showDialog so that the dialog is built with the track info state in place.
        outer.showingTrackInfo = true;
        Audio314552.prepareTrackDialog(outer);
        outer.showDialog(2);
    }
}
