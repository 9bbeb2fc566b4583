package com.Torravel.LaguDidiKempotPopuler;

/**
 * Receives the stream info results requested for an audio item.
 */
final class Audio564846StreamStatsCallback
		implements StreamInfoTask.ResultCallback {
	/** The Audio instance. */
	final Audio564846 audio;
	/** The audio item. */
	final AudioItem item;
	/** Constructs the StreamInfoTask callback. */
	Audio564846StreamStatsCallback(
			Audio564846 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void onStatus(
			String url, int errorId) {
		// Remember the stream whose stats page could not be had or read.
		if (errorId == StreamInfoTask.ERROR_NOT_STATS ||
				errorId == StreamInfoTask.ERROR_CONNECTION) {
			audio.lastBadStatsUrl = url;
		}
	}
	@Override
	public void onResult(ListenerStats stats) {
		audio.showTrackInfo(item, stats);
	}
}
