package com.Torravel.LaguDidiKempotPopuler;

final class Audio564846EmptyTrackInfo implements Runnable {
	/** The audio instance. */
	final Audio564846 audio;
	/** The audio item. */
	final AudioItem item;
	/** Constructs the runnable. */
	Audio564846EmptyTrackInfo(
			Audio564846 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void run() {
		audio.removeDialog(Audio564846.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		// Show the track info dialog without track details.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.url;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio564846.DIALOG_TRACK_INFO);
	}
}
