/*
 * Hands a StreamInfoTask's listener stats for one item to Audio564847.showTrackInfo. Only the
 * not-stats and connection error codes touch lastBadStatsUrl, and every other status leaves it as
 * it is.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564847StreamStatsCallback implements StreamInfoTask.ResultCallback {

	final AudioItem item;
	final Audio564847 audio;

	Audio564847StreamStatsCallback(Audio564847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		audio.showTrackInfo(item, stats);
	}

	@Override
	public final void onStatus(String url, int errorCode) {
		// Remember the stream whose stats page could not be had or read
		if (errorCode == StreamInfoTask.ERROR_NOT_STATS || errorCode == StreamInfoTask.ERROR_CONNECTION) {
			audio.lastBadStatsUrl = url;
		}
	}

}
