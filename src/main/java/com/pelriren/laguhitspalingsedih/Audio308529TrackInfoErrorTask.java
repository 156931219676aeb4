/*
 * Runnable that removes the Audio308529 screen's dialog 3 and shows unable_to_get_track_info as a
 * long toast.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class Audio308529TrackInfoErrorTask
	implements Runnable
{
	final Audio308529 owner;

	Audio308529TrackInfoErrorTask(Audio308529 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
