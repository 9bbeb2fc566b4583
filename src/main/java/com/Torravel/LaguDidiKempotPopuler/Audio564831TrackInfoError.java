package com.Torravel.LaguDidiKempotPopuler;

import android.widget.Toast;

final class Audio564831Closure19 implements Runnable {
    final Audio564831 owner;

    Audio564831Closure19(Audio564831 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
