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

		audio.importLocation = item.file;

		if (result != null)
		{
			audio.importTitle = result.title;
			audio.importArtist = result.artist;
			audio.importAlbum = result.album;
		}
		else
		{
			audio.importTitle = "";
			audio.importArtist = "";
			audio.importAlbum = "";
		}

		audio.importComment = "";

		audio.importName = item.title;

		audio.applyAudioInfo();

		audio.importPending = true;

		audio.updateControls();

		audio.showDialog(2);
	}
}
