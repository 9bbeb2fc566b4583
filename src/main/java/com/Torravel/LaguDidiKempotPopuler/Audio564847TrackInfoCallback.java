/*
 * Fills Audio564847's track info fields for one item when its lookup answers, then shows dialog 2.
 * It first removes dialog 3 and clears loadTask, and it clears pendingInfoItem last. The title
 * comes from the item and the URL serves as the description.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564847TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Audio564847 audio;

	Audio564847TrackInfoCallback(Audio564847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.loadTask = null;
		audio.trackInfoTitle = item.title;
		// A null result sets year, artist and album to empty strings.
		if (trackInfo != null) {
			audio.trackInfoYear = trackInfo.year;
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
		} else {
			audio.trackInfoYear = "";
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.url;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingInfoItem = null;
		audio.showDialog(2);	
	}

}
