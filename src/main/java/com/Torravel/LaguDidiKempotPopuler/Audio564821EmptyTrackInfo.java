package com.Torravel.LaguDidiKempotPopuler;

final class Audio564821Closure18 implements Runnable {
    final Audio564821 owner;
    final AudioItem item;

    Audio564821Closure18(Audio564821 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio564821.access$4500(this.owner);
        Audio564821.access$4700(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio564821.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
