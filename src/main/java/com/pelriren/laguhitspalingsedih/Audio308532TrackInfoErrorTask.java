/*
 * Failure step for track info: removes the activity's dialog 3 and shows a long toast, leaving all
 * track info fields untouched.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class Audio308532TrackInfoErrorTask
	implements Runnable
{

	final Audio308532 activity;

	Audio308532TrackInfoErrorTask(Audio308532 shoutcast)
	{
		activity = shoutcast;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is closed before the toast is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
