/*
 * Fallback run by itemFetched when the result has no tags: it closes dialog 3, ends the lookup,
 * keeps only the item's file and type, blanks the rest and shows dialog 2.
 */
package com.draderen.momolandofflinealbums;

final class Audio472455RefreshRunnable implements Runnable {
	
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455RefreshRunnable(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelTrackInfo();
		audio.updateControls();
		audio.relativeAddress = item.file;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.description = "";
		audio.trackType = item.type;
		audio.applyAudioInfo();
		audio.showTrackInfo = true;
		audio.showDialog(2);
	}
}
