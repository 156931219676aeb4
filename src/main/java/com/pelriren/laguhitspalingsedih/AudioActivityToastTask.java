/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class AudioActivityToastTask implements Runnable {

    final Audio308523 activity;

    AudioActivityToastTask(Audio308523 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
