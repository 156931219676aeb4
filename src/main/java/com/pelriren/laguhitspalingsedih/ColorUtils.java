/*
 * Theme colour helpers.
 */
package com.pelriren.laguhitspalingsedih;

import android.content.Context;

final class ColorUtils
{
	private ColorUtils()
	{
	}

	static int getAccentColor( Context context )
	{
		return ThemeUtils.getAttrColor( context, R.attr.colorAccent );
	}

	/** A label for the colour, as #RRGGBB. */
	static String getLabel( Context context, int color )
	{
		// Alpha is dropped: 0xFF3366CC gives "#3366CC" and 0x80000000 gives "#000000".
		return String.format( "#%06X", color & 0xFFFFFF );
	}
}
