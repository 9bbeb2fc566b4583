/*
 * Shows Audio564844's DIALOG_TRACK_INFO with no looked-up details. It first removes
 * DIALOG_PROGRESS and clears loadTask and trackInfoItem, and it leaves artist, album, year and
 * shoutcast empty.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564844EmptyTrackInfo implements Runnable {
	
	final Audio564844 audio;
	final AudioItem item;
	
	Audio564844EmptyTrackInfo(Audio564844 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio564844.DIALOG_PROGRESS);
		audio.loadTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		// The item's URL, not its description field, fills the description.
		audio.trackInfoDescription = item.url;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio564844.DIALOG_TRACK_INFO);
    }

}
