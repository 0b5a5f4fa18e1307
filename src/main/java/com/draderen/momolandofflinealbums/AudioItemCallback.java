package com.draderen.momolandofflinealbums;

/**
 * Relays a lookup for one AudioItem back to Audio472461: a result goes to itemFetched together
 * with the item, while errors can only update errorMessage.
 */
final class AudioItemCallback implements AudioLookup.ItemCallback {
	final AudioItem item;
	final Audio472461 audio;

	AudioItemCallback(final Audio472461 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult result) {
		audio.itemFetched(this.item, result);
	}

	/**
	 * Only codes -1 and -3 store the message; any other code leaves it unchanged.
	 */
	@Override
	public final void onError(final String message, final int code) {
		switch (code) {
		case -1:
		case -3:
			audio.errorMessage = message;
			return;
		default:
			return;
		}
	}
}
