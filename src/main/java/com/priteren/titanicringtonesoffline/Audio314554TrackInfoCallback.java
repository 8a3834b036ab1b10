/*
 * Sets Audio314554's track fields from the search item and the looked-up track info, then replaces
 * dialog 3 with dialog 2. A null track leaves artist, album and year empty, and shoutcast is
 * always cleared.
 */
package com.priteren.titanicringtonesoffline;

final class Audio314554TrackInfoCallback implements TrackInfoCallback {
	final Audio314554 audio;
	final AudioItem    searchItem;
	
	Audio314554TrackInfoCallback(final Audio314554 audio, final AudioItem searchItem) {
		this.audio      = audio;
		this.searchItem = searchItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo track) {
		audio.removeDialog(3);
		Audio314554.clearTrackProgress(audio);
		audio.trackTitle         = searchItem.title;
		if (track != null) {
			audio.trackArtist    = track.artist;
			audio.trackAlbum     = track.album;
			audio.trackYear      = track.year;
		}
		else {
			audio.trackArtist    = "";
			audio.trackAlbum     = "";
			audio.trackYear      = "";
		}
		audio.trackShoutcast     = "";
		audio.trackDescription   = searchItem.description;
		// The view is refreshed only after all fields are set, so it shows one consistent track.
		audio.updateTrackInfoView();
		audio.showingTrackInfo   = true;
		Audio314554.prepareTrackDialog(audio);
		audio.showDialog(2);
	}
	
}
