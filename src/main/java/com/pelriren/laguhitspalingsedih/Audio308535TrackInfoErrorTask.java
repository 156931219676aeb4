/*
 * Runnable that removes the Audio308535 screen's dialog 3 and shows unable_to_get_track_info as a
 * long toast.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class Audio308535TrackInfoErrorTask implements Runnable {
    
    final Audio308535 activity;
    
    Audio308535TrackInfoErrorTask(Audio308535 activity) { 
        this.activity = activity; 
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
