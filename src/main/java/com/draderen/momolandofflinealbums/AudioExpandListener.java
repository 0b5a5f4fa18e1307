/*
 * Fills the track-info fields of Audio472461 from an expansion result, blanking artist, album and
 * year when the result is null. It then applies them, marks info as requested, refreshes the
 * controls and swaps dialog 3 for dialog 2.
 */
package com.draderen.momolandofflinealbums;

final class AudioExpandListener implements ExpandListener {

	final AudioItem item;
	final Audio472461 audio;

	AudioExpandListener(final Audio472461 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onExpandResult(final ExpandResult result) {
		audio.removeDialog(3);
		audio.cancelTrackInfo();
		audio.infoTitle = item.title;
		if (result != null) {
			audio.infoArtist = result.artist;
			audio.infoAlbum = result.album;
			audio.infoYear = result.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoPath = item.file;
		audio.applyAudioInfo();
		audio.infoRequested = true;
		audio.updateControls();
		audio.showDialog(2);
	}
}
