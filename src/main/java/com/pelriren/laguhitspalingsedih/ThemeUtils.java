package com.pelriren.laguhitspalingsedih;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours of the screens' toolbar theme overlay.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource id the theme attribute points to, 0 when it is not set. */
	static int getThemeResId( Context context, int attr )
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute( attr, value, true ) ? value.resourceId : 0;
	}

	static Context getThemedContext( Context context, int themeResId )
	{
		return new ContextThemeWrapper( context, themeResId );
	}

	static int getTextColor( Context themed )
	{
		return getAttrColor( themed, android.R.attr.textColorPrimary );
	}

	/** The secondary text colour of the theme, or activeColor when it has none. */
	static int getInactiveColor( Context themed, int activeColor )
	{
		return getColor( themed, android.R.attr.textColorSecondary, activeColor );
	}

	/** The colour of the theme attribute, 0 when it is not set. */
	static int getAttrColor( Context context, int attr )
	{
		return getColor( context, attr, 0 );
	}

	private static int getColor( Context context, int attr, int defaultColor )
	{
		TypedArray a = context.obtainStyledAttributes( new int[] { attr } );
		try
		{
			return a.getColor( 0, defaultColor );
		}
		finally
		{
			a.recycle();
		}
	}
}
