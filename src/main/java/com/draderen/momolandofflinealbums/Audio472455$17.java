package com.draderen.momolandofflinealbums;

final class Audio472455$17 implements ExpandListener {
	
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455$17(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onExpandResult (ExpandResult result) {
		audio.removeDialog(3);
		Audio472455.access$5300(audio);
		audio.relativeAddress = item.address;
		// Without a result all three addresses become empty strings, not null. The description is
		// always cleared and the track type comes from the item.
		if (result != null) {
			audio.streamAddress = result.streamAddress;
			audio.offlineAddress = result.offlineAddress;
			audio.downloadInfoAddress = result.downloadInfoAddress;
		} else {//Don't leave null
			audio.streamAddress = "";
			audio.offlineAddress = "";
			audio.downloadInfoAddress = "";
		}
		audio.description = "";
		audio.trackType = item.type;
		Audio472455.access$5100(audio);
		audio.streamEnabled = true;
		Audio472455.access$5500(audio);
		audio.showDialog(2);
	}
}
