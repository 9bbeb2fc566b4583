package com.Torravel.LaguDidiKempotPopuler;

final class Audio564799$16 implements StreamInfoTask.ResultCallback {
    final Audio564799 audio;
    final AudioItem item;

    Audio564799$16(Audio564799 audio564799, AudioItem audioItem) {
        this.audio = audio564799;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(final ListenerStats stats) {
        Audio564799.access$2900(this.audio, this.item, stats);
    }
    
    @Override
    public final void onStatus(final String errorMessage, final int position) {
        switch (position) {
            case -3: {
                this.audio.streamError = errorMessage;
            }
            case -1: {
                this.audio.streamError = errorMessage;
            }
            default: {}
        }
    }
}
