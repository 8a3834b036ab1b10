/*
 * Runnable that shows dialog 2 with only the item's title and description, setting artist, album,
 * year and shoutcast to empty strings.
 */
package com.priteren.titanicringtonesoffline;

final class Audio314556TrackInfoFallback implements Runnable {

	final Audio314556 activity;
	final AudioItem item;

	Audio314556TrackInfoFallback(Audio314556 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		activity.removeDialog(3);
		activity.clearTrackInfoProgress();

		activity.refreshOptionsMenu();

		// These are the values a null TrackInfo gives in Audio314556TrackInfoCallback, so both
		// paths fill the fields alike.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
