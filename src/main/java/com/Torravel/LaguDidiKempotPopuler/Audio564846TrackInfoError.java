package com.Torravel.LaguDidiKempotPopuler;

import android.widget.Toast;

final class Audio564846Closure19 implements Runnable {
	/** The Audio instance. */
	final Audio564846 audio;
	/** Constructs the runnable. */
	Audio564846Closure19(
			Audio564846 audio) {
		this.audio = audio;
	}
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(
				audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
