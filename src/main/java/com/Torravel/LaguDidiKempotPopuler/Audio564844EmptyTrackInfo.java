package com.Torravel.LaguDidiKempotPopuler;

final class Audio564844Closure18 implements Runnable {
	
	final Audio564844 audio;
	final AudioItem item;
	
	Audio564844Closure18(Audio564844 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio564844.access$4500(audio);
		Audio564844.access$4700(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.url;
		Audio564844.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }

}
