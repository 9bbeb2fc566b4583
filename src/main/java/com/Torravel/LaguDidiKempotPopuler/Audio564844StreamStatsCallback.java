/*
 * Passes a StreamInfoTask's listener stats for one item to Audio564844.showTrackInfo. A not-stats
 * or connection error records the stream URL in lastBadStatsUrl, and other codes are ignored.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564844StreamStatsCallback implements StreamInfoTask.ResultCallback {

	final Audio564844 audio;
	final AudioItem item;
	
	Audio564844StreamStatsCallback(Audio564844 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats result) {
       audio.showTrackInfo(item, result);
   }

   @Override
   public final void onStatus(String url, int errorCode) {
       if (errorCode == StreamInfoTask.ERROR_NOT_STATS || errorCode == StreamInfoTask.ERROR_CONNECTION)
       {
           audio.lastBadStatsUrl = url;
       }
   }
}
