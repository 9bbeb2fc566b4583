/*
 * Runnable that fills the Audio564799 track-info fields from the AudioItem alone, leaving artist,
 * album, year and comment empty, and swaps dialog 3 for dialog 2.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564799EmptyTrackInfo implements Runnable {
    final Audio564799 audio;
    final AudioItem item;

    Audio564799EmptyTrackInfo(Audio564799 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        this.audio.trackInfoScrollY = 0;
        // The ready flag is set only after every field is filled, just before dialog 2 opens.
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
