package com.Torravel.LaguDidiKempotPopuler;

final class Audio564846Closure18 implements Runnable {
	/** The audio instance. */
	final Audio564846 audio;
	/** The audio item. */
	final AudioItem item;
	/** Constructs the runnable. */
	Audio564846Closure18(
			Audio564846 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void run() {
		audio.removeDialog(3);
		Audio564846.access$4500(audio);
		Audio564846.access$4700(audio);
		// Show the track info dialog without track details.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.url;
		Audio564846.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
