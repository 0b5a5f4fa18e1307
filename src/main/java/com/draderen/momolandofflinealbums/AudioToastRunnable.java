/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.draderen.momolandofflinealbums;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {
	private final Audio472461 audio;

	AudioToastRunnable(final Audio472461 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
