/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio308530 audio;
	TrackInfoErrorTask(Audio308530 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
