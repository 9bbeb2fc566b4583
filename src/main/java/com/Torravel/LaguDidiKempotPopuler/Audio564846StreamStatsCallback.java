package com.Torravel.LaguDidiKempotPopuler;

/**
 * Receives the stream info results requested for an audio item.
 */
final class Audio564846Closure16
		implements StreamInfoTask.ResultCallback {
	/** The Audio instance. */
	final Audio564846 audio;
	/** The audio item. */
	final AudioItem item;
	/** Constructs the StreamInfoTask callback. */
	Audio564846Closure16(
			Audio564846 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void onStatus(
			String errorMessage, int errorId) {
		// Store the error message for the error codes -3 and -1.
		if (errorId == -3 ||
				errorId == -1) {
			audio.lastMetadataHtml = errorMessage;
		}
	}
	@Override
	public void onResult(ListenerStats stats) {
		Audio564846.access$2900(audio, item, stats);
	}
}
