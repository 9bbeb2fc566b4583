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
		audio.infoName = item.name;
		if (trackInfo != null) {
			audio.infoTitle = trackInfo.title;
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
		} else {
			audio.infoTitle = "";
			audio.infoArtist = "";
			audio.infoAlbum = "";
		}
		audio.infoFormat = "";
		audio.infoUrl = item.url;
		Audio564847.access$4300(audio);
		audio.infoReady = true;
		Audio564847.access$4700(audio);
		audio.showDialog(2);	
	}

}
