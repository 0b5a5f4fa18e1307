package com.draderen.momolandofflinealbums;

final class Audio472455$18 implements Runnable {
	
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455$18(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio472455.access$5300(audio);
		Audio472455.access$5500(audio);
		audio.relativeAddress = item.address;
		audio.streamAddress = "";
		audio.offlineAddress = "";
		audio.downloadInfoAddress = "";
		audio.description = "";
		audio.trackType = item.type;
		Audio472455.access$5100(audio);
		// Streaming is enabled even though every address is empty.
		audio.streamEnabled = true;//Enable streaming
		audio.showDialog(2);
	}
}
