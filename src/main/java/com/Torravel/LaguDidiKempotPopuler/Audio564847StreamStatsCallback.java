package com.Torravel.LaguDidiKempotPopuler;

final class Audio564847Closure16 implements StreamInfoTask.ResultCallback {

	final AudioItem item;
	final Audio564847 audio;

	Audio564847Closure16(Audio564847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		Audio564847.access$2900(audio,item,stats);
	}

	@Override
	public final void onStatus(String errorMessage, int errorCode) {
		//Keep the message only for the codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = errorMessage;
		}
	}

}
