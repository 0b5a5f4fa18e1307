/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.draderen.momolandofflinealbums;

import android.widget.Toast;

final class Audio472459ToastRunnable
	implements Runnable
{
	final Audio472459 audio;

	Audio472459ToastRunnable(Audio472459 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
