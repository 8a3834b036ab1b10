package com.priteren.titanicringtonesoffline;

/**
 * Fills in the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio314552$17
implements TrackInfoCallback
{
    final Audio314552 outer;
    final AudioItem item;

    Audio314552$17(Audio314552 Audio314552_Ref, AudioItem audioitem)
    {
        super();
        outer = Audio314552_Ref;
        item = audioitem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio314552.clearTrackProgress(outer);
        outer.trackInfoTitle = item.title;
        // With no result the fields are cleared to empty strings, so no values from a previous
        // track remain.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        // Set before showDialog so that the dialog is built with the track info state in place.
        outer.showingTrackInfo = true;
        Audio314552.prepareTrackDialog(outer);
        outer.showDialog(2);
    }
}
