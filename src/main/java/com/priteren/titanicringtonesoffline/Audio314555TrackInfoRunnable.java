/*
 * When run, it closes dialog 3, resets progress through the activity's static helper, fills the
 * Audio314555 track fields from its AudioItem and opens dialog 2. It leaves the same field values
 * that Audio314555TrackInfoCallback sets for a null info.
 */
package com.priteren.titanicringtonesoffline;

/**
 * Fallback that shows only the item's own title and description, with every other field blank.
 */
final class Audio314555TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio314555 owner;

    Audio314555TrackInfoRunnable(Audio314555 audio314555, AudioItem item) {
        owner = audio314555;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio314555.clearTrackProgress(owner);
        // prepareTrackDialog runs here before the fields are set, whereas the callback calls it
        // after setting showingTrackInfo.
        Audio314555.prepareTrackDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
