package com.draderen.momolandofflinealbums;

final class Audio472455ItemCallback implements AudioLookup.ItemCallback {
	
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455ItemCallback(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult (AudioResult choice) {
		// Passes the choice on together with the item this listener was made for.
		audio.itemFetched(item, choice);
	}
	
	@Override
	public final void onError (String errorMsg, int source) {
		// Only sources -3 and -1 store the message; every other source is ignored.
		switch (source) {
		case -3:
		case -1:
			audio.errorMessage = errorMsg;
			break;
		default:
			break;
		}
	}	
}
