/*
 * On a failed lookup this removes Audio564844's DIALOG_PROGRESS and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.widget.Toast;

final class Audio564844TrackInfoError implements Runnable {

	final Audio564844 audio;

	Audio564844TrackInfoError(Audio564844 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
        audio.removeDialog(Audio564844.DIALOG_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
