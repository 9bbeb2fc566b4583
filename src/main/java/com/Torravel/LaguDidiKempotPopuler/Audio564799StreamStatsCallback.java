/*
 * Result callback for a StreamInfoTask: listener stats go with the AudioItem to showTrackInfo,
 * while a not-stats or connection status records the failing url on Audio564799.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564799StreamStatsCallback implements StreamInfoTask.ResultCallback {
    final Audio564799 audio;
    final AudioItem item;

    Audio564799StreamStatsCallback(Audio564799 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ListenerStats stats) {
        this.audio.showTrackInfo(this.item, stats);
    }
    
    @Override
    public final void onStatus(final String url, final int statusCode) {
        switch (statusCode) {
            // Falls through into the next case, which stores the same url; any other status is
            // ignored.
            case StreamInfoTask.ERROR_NOT_STATS: {
                this.audio.lastBadStatsUrl = url;
            }
            case StreamInfoTask.ERROR_CONNECTION: {
                this.audio.lastBadStatsUrl = url;
            }
            default: {}
        }
    }
}
