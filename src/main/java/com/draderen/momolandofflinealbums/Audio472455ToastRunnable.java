/*
 * Failure handler for a null lookup result: it closes dialog 3, then shows a long toast.
 */
package com.draderen.momolandofflinealbums;

import android.widget.Toast;

final class Audio472455ToastRunnable implements Runnable {
	
	final Audio472455 audio;
	
	Audio472455ToastRunnable(Audio472455 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
