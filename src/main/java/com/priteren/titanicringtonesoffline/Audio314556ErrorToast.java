/*
 * Runnable that, when run, drops the activity's dialog 3 and shows the unable_to_get_track_info
 * string in a long toast.
 */
package com.priteren.titanicringtonesoffline;

import android.widget.Toast;

final class Audio314556ErrorToast implements Runnable {

	final Audio314556 activity;

	Audio314556ErrorToast(Audio314556 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast
				.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
