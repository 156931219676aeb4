package com.pelriren.laguhitspalingsedih;

import android.widget.Toast;

final class Audio308522$19
	implements Runnable
{
	final Audio308522 owner;
	Audio308522$19(Audio308522 _parent)
	{
		super();
		owner = _parent;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
