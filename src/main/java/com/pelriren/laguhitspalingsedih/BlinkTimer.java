package com.pelriren.laguhitspalingsedih;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms from start() until stop(), e.g. to blink a view.
 */
public class BlinkTimer
{
	private final Handler handler = new Handler( Looper.getMainLooper() );
	private final Runnable task;
	private boolean running;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			if ( running )
			{
				handler.postDelayed( this, 500 );
			}
		}
	};

	public BlinkTimer( Runnable task )
	{
		this.task = task;
	}

	public void start()
	{
		if ( !running )
		{
			running = true;
			handler.postDelayed( tick, 500 );
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks( tick );
	}
}
