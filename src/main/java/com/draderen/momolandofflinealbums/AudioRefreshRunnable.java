/*
 * Shows track info for an item with title and path only: artist, album, year and comment are
 * blanked. Controls refresh before the fields are set, and dialog 3 is replaced by dialog 2.
 */
package com.draderen.momolandofflinealbums;

final class AudioRefreshRunnable implements Runnable {
	final AudioItem item;
	final Audio472461 audio;

	AudioRefreshRunnable(final Audio472461 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelTrackInfo();
		audio.updateControls();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoPath = item.file;
		audio.applyAudioInfo();
		audio.infoRequested = true;
		audio.showDialog(2);
	}
}
