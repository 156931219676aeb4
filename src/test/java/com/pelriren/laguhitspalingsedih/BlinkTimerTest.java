/*
 * Checks that BlinkTimer calls its callback every 500 ms of main-looper time between start and
 * stop.
 */
package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest
{
	@Test
	public void ticksEveryHalfSecondOnceStartedUntilStopped()
	{
		AtomicInteger ticks = new AtomicInteger();
		BlinkTimer timer = new BlinkTimer( ticks::incrementAndGet );
		timer.start();
		// A second start must not add another tick chain: 1000 ms gives 2 ticks, not 4.
		timer.start();
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1000 ) );
		assertEquals( 2, ticks.get() );
		timer.stop();
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1000 ) );
		assertEquals( 2, ticks.get() );
	}
}
