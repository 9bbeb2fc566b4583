/*
 * On a failed lookup this removes the owner's dialog 3 and shows the unable_to_get_track_info text
 * as a long toast.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.widget.Toast;

final class Audio564847TrackInfoError implements Runnable {

	final Audio564847 audio;

	Audio564847TrackInfoError(Audio564847 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
