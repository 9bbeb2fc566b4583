package com.Torravel.LaguDidiKempotPopuler;

import android.widget.Toast;

final class Audio564821Closure19 implements Runnable {
    final Audio564821 owner;

    Audio564821Closure19(Audio564821 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
