/*
 * Runnable that closes dialog 3 on the Audio564799 and shows a long toast saying the track info
 * could not be had.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.widget.Toast;

final class Audio564799TrackInfoError implements Runnable {
    final Audio564799 audio;

    Audio564799TrackInfoError(Audio564799 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
