/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable
{
	final Audio308534 owner;
	
	UnableToGetTrackInfoTask(final Audio308534 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
