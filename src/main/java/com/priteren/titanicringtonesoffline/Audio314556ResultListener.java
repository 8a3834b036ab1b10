package com.priteren.titanicringtonesoffline;

final class Audio314556ResultListener implements DownloadCallback.ResultListener {

	final Audio314556 activity;
	final AudioItem item;

	Audio314556ResultListener(Audio314556 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final PlaybackResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int error) {
		// Only error codes -3 and -1 keep the failed URL on the activity. Every other code is
		// ignored.
		switch (error) {
			case -3:
			case -1:
				activity.lastBadHtml = url;
				break;
		}
	}
}
