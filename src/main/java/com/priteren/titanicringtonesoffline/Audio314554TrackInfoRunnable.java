/*
 * Shows dialog 2 with only the search item's title and description, with artist, album, year and
 * shoutcast left empty.
 */
package com.priteren.titanicringtonesoffline;

final class Audio314554TrackInfoRunnable implements Runnable {
	final Audio314554 audio;
	final AudioItem    searchItem;
	
	Audio314554TrackInfoRunnable(final Audio314554 audio, final AudioItem searchItem) {
		this.audio      = audio;
		this.searchItem = searchItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio314554.clearTrackProgress(audio);
		// Unlike the callback path, prepareTrackDialog runs here before the track fields are set.
		Audio314554.prepareTrackDialog(audio);
		audio.trackTitle         = searchItem.title;
		audio.trackArtist        = "";
		audio.trackAlbum         = "";
		audio.trackYear          = "";
		audio.trackShoutcast     = "";
		audio.trackDescription   = searchItem.description;
		audio.updateTrackInfoView();
		audio.showingTrackInfo   = true;
		audio.showDialog(2);
	}
}
