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
        Audio314555.access$5300(owner);
        Audio314555.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio314555.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
