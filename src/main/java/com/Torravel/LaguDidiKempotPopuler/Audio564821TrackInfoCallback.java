/*
 * Fills the owner's track info fields for one AudioItem from a lookup result, then shows the
 * owner's dialog 2. It first removes dialog 3 and clears the owner's pendingTask and pendingItem.
 * The title and description come from the item, and artist, album and year come from the result.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564821TrackInfoCallback implements TrackInfoListener {
    final Audio564821 owner;
    final AudioItem item;

    Audio564821TrackInfoCallback(Audio564821 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, not null. Shoutcast is
        // always empty.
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
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
