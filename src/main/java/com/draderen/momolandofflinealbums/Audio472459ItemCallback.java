package com.draderen.momolandofflinealbums;

/**
 * Forwards the lookup's result and error message for one item to the activity.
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
	public final void onResult(AudioResult result)
	{
	audio.itemFetched(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// A cancelled lookup leaves the previous errorMessage unchanged.
		if (code == -1 || code == -3)
		{
		audio.errorMessage = message;
		}
	}

}
