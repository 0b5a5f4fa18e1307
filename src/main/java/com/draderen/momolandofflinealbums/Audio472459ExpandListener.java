/*
 * Fills the activity's track-info fields from a tag lookup's result, or with empty strings when
 * the result is null. It then applies them, marks the info as pending, refreshes the controls and
 * swaps dialog 3 for dialog 2.
 */
package com.draderen.momolandofflinealbums;

final class Audio472459ExpandListener
	implements ExpandListener
{
	final Audio472459 audio;

	final AudioItem item;

	Audio472459ExpandListener(Audio472459 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onExpandResult(ExpandResult result)
	{
		audio.removeDialog(3);
		audio.cancelTrackInfo();

		audio.infoLocation = item.file;

		if (result != null)
		{
			audio.infoTitle = result.title;
			audio.infoArtist = result.artist;
			audio.infoAlbum = result.album;
		}
		else
		{
			audio.infoTitle = "";
			audio.infoArtist = "";
			audio.infoAlbum = "";
		}

		audio.infoComment = "";

		audio.infoName = item.title;

		audio.applyAudioInfo();

		audio.infoPending = true;

		audio.updateControls();

		audio.showDialog(2);
	}
}
