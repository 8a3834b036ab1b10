/*
 * Turns a track info lookup for one AudioItem into the Audio314555 activity's track fields and
 * then shows dialog 2. Title and description come from the item and artist, album and year come
 * from the lookup. The shoutcast field is always blanked, and updateTrackInfoView runs once every
 * field is set.
 */
package com.priteren.titanicringtonesoffline;

final class Audio314555TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio314555 owner;

    Audio314555TrackInfoCallback(Audio314555 audio314555, AudioItem item) {
        owner = audio314555;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first; dialog 2 is shown only after all fields are set.
        owner.removeDialog(3);
        Audio314555.clearTrackProgress(owner);
        owner.trackTitle = item.title;
        // A null info blanks artist, album and year so values from an earlier track are not shown.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoView();
        // Set before showDialog(2), so the dialog is built while showingTrackInfo is already true.
        owner.showingTrackInfo = true;
        Audio314555.prepareTrackDialog(owner);
        owner.showDialog(2);
    }
}
