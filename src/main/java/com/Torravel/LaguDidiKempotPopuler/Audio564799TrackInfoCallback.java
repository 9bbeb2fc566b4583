package com.Torravel.LaguDidiKempotPopuler;

final class Audio564799$17 implements TrackInfoListener {
    final Audio564799 audio;
    final AudioItem item;

    Audio564799$17(Audio564799 audio564799, AudioItem audioItem) {
        this.audio = audio564799;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio564799.access$4500(this.audio);
        this.audio.infoTitle = this.item.title;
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
        Audio564799.access$4300(this.audio);
        this.audio.trackInfoReady = true;
        Audio564799.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
