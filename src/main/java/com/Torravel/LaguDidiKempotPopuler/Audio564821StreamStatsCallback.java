package com.Torravel.LaguDidiKempotPopuler;

final class Audio564821Closure16 implements StreamInfoTask.ResultCallback {
    final Audio564821 owner;
    final AudioItem item;

    Audio564821Closure16(Audio564821 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        Audio564821.access$2900(this.owner, this.item, stats);
    }

    @Override
    public final void onStatus(String htmlString, int statusCode) {
        // Keep the raw response only for the status codes -3 and -1
        if(statusCode == -3 || statusCode == -1) {
            this.owner.lastLoadedUrl = htmlString;
        }

    }
}
