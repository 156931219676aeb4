/*
 * Failure step for track info: removes the activity's dialog 3 and reports with a toast; no track
 * info field or pending state changes.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class Audio308533TrackInfoErrorTask implements Runnable {
   final Audio308533 activity;

   Audio308533TrackInfoErrorTask(Audio308533 outer) {
      this.activity = outer;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is dismissed first. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
