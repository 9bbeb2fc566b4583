/*
 * Shows DIALOG_TRACK_INFO for one item once its track info arrives. It removes DIALOG_PROGRESS,
 * clears loadTask and trackInfoItem, and fills the fields from the item and the result.
 */
package com.Torravel.LaguDidiKempotPopuler;

final class Audio564844TrackInfoCallback implements TrackInfoListener {

	final Audio564844 audio;
	final AudioItem item;
	
	Audio564844TrackInfoCallback(Audio564844 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(Audio564844.DIALOG_PROGRESS);
		audio.loadTask = null;
		audio.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and year.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		// As in the empty case, the item's URL serves as the description.
		audio.trackInfoDescription = item.url;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(Audio564844.DIALOG_TRACK_INFO);
	}

}
