package com.draderen.momolandofflinealbums;

final class Audio472459RefreshRunnable
	implements Runnable
{
	final Audio472459 audio;

	final AudioItem item;

	Audio472459RefreshRunnable(Audio472459 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same setup as the result listener, but with empty metadata. Here the controls are
		// refreshed before infoPending is set.
		audio.removeDialog(3);
		audio.cancelTrackInfo();

		audio.updateControls();

		audio.infoLocation = item.file;
		audio.infoTitle = "";
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoComment = "";
		audio.infoName = item.title;
		audio.applyAudioInfo();

		audio.infoPending = true;
		audio.showDialog(2);
	}
}
