package com.Torravel.LaguDidiKempotPopuler;

final class Audio564844Closure16 implements StreamInfoTask.ResultCallback {

	final Audio564844 audio;
	final AudioItem item;
	
	Audio564844Closure16(Audio564844 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats result) {
       Audio564844.access$2900(audio, item, result);
   }

   @Override
   public final void onStatus(String errorMessage, int errorCode) {
       if (errorCode == -3 || errorCode == -1)
       {
           audio.lastBad7Html = errorMessage;
       }
   }
}
