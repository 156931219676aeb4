/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final AndromoActivity activity;
	TrackInfoErrorRunnable(final AndromoActivity activity)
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
