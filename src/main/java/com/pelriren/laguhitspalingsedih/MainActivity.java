/*
 * Shows a plain list of screen titles built in code and starts the matching activity of this
 * package when one is tapped.
 */
package com.pelriren.laguhitspalingsedih;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens by title and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Paired by index with TITLES; both hold 13 entries and must stay in the same order.
	 */
	static final String[] SCREENS = { "Audio308520", "Audio308522", "Audio308523", "Audio308524",
			"Audio308525", "Audio308526", "Audio308527", "Audio308528", "Audio308530",
			"Audio308531", "Audio308532", "Audio308533", "Audio308534" };

	static final int[] TITLES = { R.string.Audio308520_activity_title,
			R.string.Audio308522_activity_title, R.string.Audio308523_activity_title,
			R.string.Audio308524_activity_title, R.string.Audio308525_activity_title,
			R.string.Audio308526_activity_title, R.string.Audio308527_activity_title,
			R.string.Audio308528_activity_title, R.string.Audio308530_activity_title,
			R.string.Audio308531_activity_title, R.string.Audio308532_activity_title,
			R.string.Audio308533_activity_title, R.string.Audio308534_activity_title };

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		String[] titles = new String[TITLES.length];
		for ( int i = 0; i < titles.length; i++ )
		{
			// Titles are resolved once, in the current locale.
			titles[i] = getString( TITLES[i] );
		}
		// There is no layout file; the ListView is the whole content.
		ListView list = new ListView( this );
		list.setAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, titles ) );
		list.setOnItemClickListener( this );
		setContentView( list );
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		// The class name is the package name plus the entry, so position 0 starts
		// com.pelriren.laguhitspalingsedih.Audio308520. A class not declared in the manifest makes
		// startActivity throw ActivityNotFoundException.
		startActivity( new Intent().setClassName( this,
				MainActivity.class.getPackage().getName() + "." + SCREENS[position] ) );
	}
}
