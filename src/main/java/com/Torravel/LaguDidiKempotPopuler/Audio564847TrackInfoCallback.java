package com.Torravel.LaguDidiKempotPopuler;

final class Audio564847Closure17 implements TrackInfoListener {

	final AudioItem item;
	final Audio564847 audio;

	Audio564847Closure17(Audio564847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio564847.access$4500(audio);
		audio.trackInfoTitle = item.title;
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
		Audio564847.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio564847.access$4700(audio);
		audio.showDialog(2);	
	}

}
