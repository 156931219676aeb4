package com.pelriren.laguhitspalingsedih;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: calls their setContentView() hook, titles the action bar and
 * takes the Up arrow to the parent activity that getParentClassNamesArray() names last.
 */
public abstract class AndromoActivity extends AppCompatActivity
{

	/**
	 * Tells whether a screen can reach its parent activity.
	 */
	public static class ParentChecker
	{
		public boolean isReachable( AndromoActivity activity, String navigationStyle )
		{
			return activity.getParentClassNamesArray().length > 0;
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/**
	 * The fully-qualified class names of the back stack above this activity, the parent last.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void setContentView();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			actionBar.setDisplayHomeAsUpEnabled( isParentReachable() );
		}
	}

	protected void setToolbarTitle( int titleResId )
	{
		setTitle( titleResId );
	}

	/**
	 * Called with the colour of the header image and its text colour; -1 means not known.
	 */
	protected void onToolbarSwatchReady( int swatchColor, int textColor )
	{
	}

	public void onDelayedAdLoad()
	{
	}

	public boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean addDefaultItems )
	{
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() != android.R.id.home || !isParentReachable() )
		{
			return super.onOptionsItemSelected( item );
		}
		String[] parents = getParentClassNamesArray();
		try
		{
			Intent intent = new Intent( this, Class.forName( parents[parents.length - 1] ) );
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			startActivity( intent );
		}
		catch ( ClassNotFoundException e )
		{
			// no parent to start: just leave this screen
		}
		finish();
		return true;
	}
}
