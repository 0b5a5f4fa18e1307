package com.draderen.momolandofflinealbums;

import android.content.DialogInterface;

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
	 * Only the positive and neutral buttons store the url as dialog text; any other button leaves
	 * it unchanged.
	 */
	@Override
	public final void onError(final String url, final int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
		case DialogInterface.BUTTON_NEUTRAL:
			audio.dialogText = url;
			return;
		default:
			return;
		}
	}
}
