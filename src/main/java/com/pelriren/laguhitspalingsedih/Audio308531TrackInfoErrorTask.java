/*
 * Runnable that removes the Audio308531 screen's dialog 3 and shows unable_to_get_track_info as a
 * long toast.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class Audio308531TrackInfoErrorTask implements Runnable {
    final Audio308531 audio;

    Audio308531TrackInfoErrorTask(final Audio308531 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
