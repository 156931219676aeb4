package com.pelriren.laguhitspalingsedih;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist in the background.
 */
public class AudioService extends Service
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return new ServiceBinder<AudioService>( this );
	}
}
