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
		// Without a result all three addresses become empty strings, not null. The description is
		// always cleared and the track type comes from the item.
		if (result != null) {
			audio.streamAddress = result.artist;
			audio.offlineAddress = result.album;
			audio.downloadInfoAddress = result.genre;
		} else {//Don't leave null
			audio.streamAddress = "";
			audio.offlineAddress = "";
			audio.downloadInfoAddress = "";
		}
		audio.description = "";
		audio.trackType = item.type;
		audio.applyAudioInfo();
		audio.streamEnabled = true;
		audio.updateControls();
		audio.showDialog(2);
	}
}
