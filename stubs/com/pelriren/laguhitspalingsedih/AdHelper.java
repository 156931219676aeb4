package com.pelriren.laguhitspalingsedih;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: it shows no ad, and the ad layout stays empty.
 */
final class AdHelper
{
	private AdHelper()
	{
	}

	static void loadAd( Context context, LinearLayout adLayout )
	{
	}

	static void reset()
	{
	}
}
