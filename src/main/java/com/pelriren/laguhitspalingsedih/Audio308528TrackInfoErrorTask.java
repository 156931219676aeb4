/*
 * Failure step on the owner: removeDialog(3) drops managed dialog 3, so a later showDialog(3)
 * builds it anew, then a long toast reports the failure.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class Audio308528TrackInfoErrorTask implements Runnable {
    final Audio308528 owner;

    Audio308528TrackInfoErrorTask(Audio308528 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
