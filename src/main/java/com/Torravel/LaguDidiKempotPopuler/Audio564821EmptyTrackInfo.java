/*
 * Runnable that fills the Audio564821 track-info fields from the AudioItem alone, keeping its
 * description, blanking artist, album, year and shoutcast, then clears pending state and swaps
 * dialog 3 for dialog 2.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564821EmptyTrackInfo implements Runnable {
    final Audio564821 owner;
    final AudioItem item;

    Audio564821EmptyTrackInfo(Audio564821 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Set only after all fields are filled, before dialog 2 opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
