/*
 * Handles a failed track info lookup: it removes the owner's dialog 3 and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.widget.Toast;

final class Audio564831TrackInfoError implements Runnable {
    final Audio564831 owner;

    Audio564831TrackInfoError(Audio564831 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
