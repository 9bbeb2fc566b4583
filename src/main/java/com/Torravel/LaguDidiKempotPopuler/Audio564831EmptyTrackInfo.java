/*
 * Shows the owner's dialog 2 for an item that has no looked-up details. It first removes dialog 3
 * and clears trackInfoTask and pendingItem. Then it takes the title and description from the item
 * and sets artist, album, year and shoutcast to empty strings.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564831EmptyTrackInfo implements Runnable {
    final Audio564831 owner;
    final AudioItem item;

    Audio564831EmptyTrackInfo(Audio564831 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
