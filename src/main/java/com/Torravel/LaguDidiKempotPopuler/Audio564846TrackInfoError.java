/*
 * Runs when a track info lookup fails: it removes Audio564846's DIALOG_GETTING_TRACK_INFO, then
 * shows the unable_to_get_track_info text as a long toast.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.widget.Toast;

final class Audio564846TrackInfoError implements Runnable {
	/** The Audio instance. */
	final Audio564846 audio;
	/** Constructs the runnable. */
	Audio564846TrackInfoError(
			Audio564846 audio) {
		this.audio = audio;
	}
	@Override
	public void run() {
		audio.removeDialog(Audio564846.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(
				audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
