/*
 * Failure step for track info: removes the owner's dialog 3 and shows a long toast, leaving the
 * track info fields and pending state unchanged.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class Audio308524TrackInfoErrorTask implements Runnable {

	Audio308524TrackInfoErrorTask(com.pelriren.laguhitspalingsedih.Audio308524 audio308524) {
		outer = audio308524;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final com.pelriren.laguhitspalingsedih.Audio308524 outer;
}
