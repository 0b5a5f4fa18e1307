package com.draderen.momolandofflinealbums;

import android.content.DialogInterface;

/**
 * Forwards dialog choices and text for one item to the activity.
 */
final class Audio472459ItemCallback
	implements AudioLookup.ItemCallback
{
	final Audio472459 audio;

	final AudioItem item;

	Audio472459ItemCallback(Audio472459 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult choice)
	{
	audio.itemFetched(item, choice);
	}

	@Override
	public final void onError(String text, int button)
	{
		// Negative or cancel leaves the previous dialogInput unchanged.
		if (button == DialogInterface.BUTTON_POSITIVE || button == DialogInterface.BUTTON_NEUTRAL)
		{
		audio.dialogInput = text;
		}
	}

}
