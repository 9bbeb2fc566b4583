package com.Torravel.LaguDidiKempotPopuler;

/**
 * Shows the track info dialog with the received track info, or with empty
 * values if none was received.
 */
final class Audio564846Closure17 implements TrackInfoListener {
	/** The Audio instance. */
	final Audio564846 audio;
	/** The audio item. */
	final AudioItem item;
	/** Constructs the track info listener. */
	Audio564846Closure17(
			Audio564846 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void onTrackInfo(
			final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio564846.access$4500(audio);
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
		Audio564846.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio564846.access$4700(audio);
		audio.showDialog(2);
	}
}
