package com.Torravel.LaguDidiKempotPopuler;

import android.widget.Toast;

final class Audio564799$19 implements Runnable {
    final Audio564799 audio;

    Audio564799$19(Audio564799 audio564799) {
        this.audio = audio564799;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
