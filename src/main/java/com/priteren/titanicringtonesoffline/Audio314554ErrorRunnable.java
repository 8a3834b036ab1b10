/*
 * Removes dialog 3 from the given Audio314554 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.priteren.titanicringtonesoffline;

import android.widget.Toast;

final class Audio314554ErrorRunnable implements Runnable {
	final Audio314554 audio;
	
	Audio314554ErrorRunnable(final Audio314554 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
