/*
 * TrackInfoListener that copies metadata from a TrackInfo, or empty strings when none arrives,
 * into the Audio564799 track-info fields, taking title and url from the AudioItem, then clears
 * pending state and swaps dialog 3 for dialog 2.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564799TrackInfoCallback implements TrackInfoListener {
    final Audio564799 audio;
    final AudioItem item;

    Audio564799TrackInfoCallback(Audio564799 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.infoTitle = this.item.title;
        // A null trackInfo still shows the dialog, just with blank artist, album and year.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoReady = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
