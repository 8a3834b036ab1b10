/*
 * Sends a download result for one search item to Audio314554.showTrackInfo. On error it stores the
 * url in lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.priteren.titanicringtonesoffline;

final class Audio314554ResultListener implements DownloadCallback.ResultListener {
	final Audio314554 audio;
	final AudioItem    searchItem;
	
	Audio314554ResultListener(final Audio314554 audio, final AudioItem searchItem) {
		this.audio      = audio;
		this.searchItem = searchItem;
	}
	
	@Override
	public final void onResult(final PlaybackResult track) {
		audio.showTrackInfo(searchItem, track);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		switch (errorCode) {
			case -3 :
			case -1 :
				// Only these error codes keep the failed value
				audio.lastBadHtml = url;
				break;
		}
	}
}
