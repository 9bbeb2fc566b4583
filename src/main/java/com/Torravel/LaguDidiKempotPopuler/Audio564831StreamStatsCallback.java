/*
 * Receives the outcome of a StreamInfoTask run for one AudioItem. Listener stats go to the owner's
 * onTrackInfoLoaded together with that item. A not-stats or connection error status stores the
 * stream's URL in lastBadStatsUrl, and any other status code changes nothing.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564831StreamStatsCallback implements StreamInfoTask.ResultCallback {
    final Audio564831 owner;
    final AudioItem item;

    Audio564831StreamStatsCallback(Audio564831 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        this.owner.onTrackInfoLoaded(this.item, stats);
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        // Remember the stream whose stats page could not be had or read
        if(statusCode == StreamInfoTask.ERROR_NOT_STATS || statusCode == StreamInfoTask.ERROR_CONNECTION) {
            this.owner.lastBadStatsUrl = url;
        }

    }
}
