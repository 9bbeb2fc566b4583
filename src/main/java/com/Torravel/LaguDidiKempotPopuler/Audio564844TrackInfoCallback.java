package com.Torravel.LaguDidiKempotPopuler;

final class Audio564844Closure17 implements TrackInfoListener {

	final Audio564844 audio;
	final AudioItem item;
	
	Audio564844Closure17(Audio564844 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(3);
		Audio564844.access$4500(audio);
		audio.trackInfoTitle = item.title;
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
		audio.trackInfoDescription = item.url;
		Audio564844.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio564844.access$4700(audio);
		audio.showDialog(2);
	}

}
