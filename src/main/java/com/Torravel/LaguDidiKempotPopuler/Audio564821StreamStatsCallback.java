/*
 * Result callback for a StreamInfoTask on Audio564821: stats go with the AudioItem to
 * showTrackInfo, and a not-stats or connection status stores the url in lastBadStatsUrl.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564821StreamStatsCallback implements StreamInfoTask.ResultCallback {
    final Audio564821 owner;
    final AudioItem item;

    Audio564821StreamStatsCallback(Audio564821 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        // The stats are paired with the item fixed at construction.
        this.owner.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        // Remember the stream whose stats page could not be had or read
        if(statusCode == StreamInfoTask.ERROR_NOT_STATS || statusCode == StreamInfoTask.ERROR_CONNECTION) {
            this.owner.lastBadStatsUrl = url;
        }

    }
}
