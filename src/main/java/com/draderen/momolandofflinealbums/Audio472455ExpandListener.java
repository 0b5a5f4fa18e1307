package com.draderen.momolandofflinealbums;

final class Audio472455ExpandListener implements ExpandListener {
	
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455ExpandListener(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onExpandResult (ExpandResult result) {
		audio.removeDialog(3);
		audio.cancelTrackInfo();
		audio.relativeAddress = item.file;
		// Without a result, artist, album and genre become empty strings, not null. The description
		// is always cleared and the track type comes from the item.
		if (result != null) {
			audio.trackArtist = result.artist;
			audio.trackAlbum = result.album;
			audio.trackGenre = result.genre;
		} else {//Don't leave null
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.description = "";
		audio.trackType = item.type;
		audio.applyAudioInfo();
		audio.showTrackInfo = true;
		audio.updateControls();
		audio.showDialog(2);
	}
}
