/*
 * Runnable for an Audio308527 screen that removes managed dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class Audio308527TrackInfoErrorTask
    implements Runnable
{

    final Audio308527 activity;

    Audio308527TrackInfoErrorTask(Audio308527 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
