/*
 * Failure step for track info: closes the owner's dialog 3, then shows a long toast saying the
 * info is unavailable.
 */
package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class Audio308522TrackInfoErrorTask
	implements Runnable
{
	final Audio308522 owner;
	Audio308522TrackInfoErrorTask(Audio308522 _parent)
	{
		super();
		owner = _parent;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
