package com.Torravel.LaguDidiKempotPopuler;

final class Audio564821Closure17 implements TrackInfoListener {
    final Audio564821 owner;
    final AudioItem item;

    Audio564821Closure17(Audio564821 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio564821.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio564821.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        Audio564821.access$4700(this.owner);
        this.owner.showDialog(2);
    }
}
