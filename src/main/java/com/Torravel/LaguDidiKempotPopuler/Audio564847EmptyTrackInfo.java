package com.Torravel.LaguDidiKempotPopuler;

final class Audio564847Closure18 implements Runnable {

	final AudioItem item;
	final Audio564847 audio;

	Audio564847Closure18(Audio564847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {		
		audio.removeDialog(3);
		Audio564847.access$4500(audio);
		Audio564847.access$4700(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoYear = "";
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.url;
		Audio564847.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);	
	}

}
