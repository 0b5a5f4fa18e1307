package com.draderen.momolandofflinealbums;

final class Audio472455ItemCallback implements AudioLookup.ItemCallback {
	
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455ItemCallback(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult (AudioResult result) {
		// Passes the result on together with the item this listener was made for.
		audio.itemFetched(item, result);
	}
	
	@Override
	public final void onError (String message, int code) {
		// Only codes -3 and -1 store the message; every other code is ignored.
		switch (code) {
		case -3:
		case -1:
			audio.errorMessage = message;
			break;
		default:
			break;
		}
	}	
}
