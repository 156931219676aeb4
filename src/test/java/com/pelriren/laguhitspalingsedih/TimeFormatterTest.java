/*
 * Checks TimeFormatter.format on milliseconds: a negative value gives 0:00, under an hour gives
 * m:ss, an hour or more gives h:mm:ss.
 */
package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
	@Test
	public void formatsMinutesOrHoursAndZeroForUnknown()
	{
		assertEquals( "0:00", TimeFormatter.format( -1 ) );
		// 599999 ms is 599.999 s, shown as 9:59, so seconds are truncated, not rounded up to
		// 10:00.
		assertEquals( "9:59", TimeFormatter.format( 599999 ) );
		assertEquals( "1:01:02", TimeFormatter.format( 3662000 ) );
	}
}
