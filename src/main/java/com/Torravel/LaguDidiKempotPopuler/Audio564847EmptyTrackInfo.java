/*
 * Shows the owner's dialog 2 with only the item's title and URL, using the URL as the description.
 * It first removes dialog 3 and clears loadTask and pendingInfoItem. Year, artist, album and
 * shoutcast become empty strings.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564847EmptyTrackInfo implements Runnable {

	final AudioItem item;
	final Audio564847 audio;

	Audio564847EmptyTrackInfo(Audio564847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {		
		audio.removeDialog(3);
		audio.loadTask = null;
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoYear = "";
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.url;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);	
	}

}
