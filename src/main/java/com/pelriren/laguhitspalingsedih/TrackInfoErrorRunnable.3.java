package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio308526 owner;

  TrackInfoErrorRunnable(Audio308526 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Only removes dialog 3 and shows a toast; the track info fields stay as they were.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
