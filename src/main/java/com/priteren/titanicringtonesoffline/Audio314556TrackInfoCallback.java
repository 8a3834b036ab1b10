/*
 * Fills the activity's track-info fields from a TrackInfo result and the item, then refreshes the
 * options menu and shows dialog 2.
 */
package com.priteren.titanicringtonesoffline;

final class Audio314556TrackInfoCallback implements TrackInfoCallback {

	final Audio314556 activity;
	final AudioItem item;

	Audio314556TrackInfoCallback(Audio314556 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {

		activity.removeDialog(3);
		activity.clearTrackInfoProgress();

		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings
		// rather than kept from an earlier track.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;

		activity.refreshOptionsMenu();

		activity.showDialog(2);
	}
}
