package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio308525 audio;

    TrackInfoErrorRunnable(Audio308525 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
