package com.Torravel.LaguDidiKempotPopuler;

/**
 * Shows the track info dialog with the received track info, or with empty
 * values if none was received.
 */
final class Audio564846TrackInfoCallback implements TrackInfoListener {
	/** The Audio instance. */
	final Audio564846 audio;
	/** The audio item. */
	final AudioItem item;
	/** Constructs the track info listener. */
	Audio564846TrackInfoCallback(
			Audio564846 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void onTrackInfo(
			final TrackInfo trackInfo) {
		audio.removeDialog(Audio564846.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoYear = trackInfo.year;
			audio.trackInfoAlbum = trackInfo.album;
		} else {
			// Defaults.
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
			audio.trackInfoAlbum = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.url;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(Audio564846.DIALOG_TRACK_INFO);
	}
}
