package com.Torravel.LaguDidiKempotPopuler;

final class Audio564799$18 implements Runnable {
    final Audio564799 audio;
    final AudioItem item;

    Audio564799$18(Audio564799 audio564799, AudioItem audioItem) {
        this.audio = audio564799;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio564799.access$4500(this.audio);
        Audio564799.access$4700(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        Audio564799.access$4300(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
