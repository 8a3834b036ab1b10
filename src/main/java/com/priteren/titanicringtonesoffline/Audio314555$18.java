package com.priteren.titanicringtonesoffline;

/**
 * Fallback that shows only the item's own title and description, with every other field blank.
 */
final class Audio314555$18 implements Runnable {
    final AudioItem item;
    final Audio314555 owner;

    Audio314555$18(Audio314555 audio314555, AudioItem audioitem) {
        owner = audio314555;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio314555.clearTrackProgress(owner);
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
