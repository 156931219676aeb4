/*
 * Checks MainActivity's 13 entries at both ends, clicks the first, builds the activity that click
 * started while bound to a service created here, and prints both lists.
 */
package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher does: MainActivity lists the screens, and the one chosen opens
 * with its playlist. What both show is printed (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void listsTheScreensByTitleAndOpensTheOneChosen() throws Exception
	{
		MainActivity activity = Robolectric.setupActivity( MainActivity.class );
		// The list is found as the first child of the content frame.
		ListView list = (ListView) ( (ViewGroup) activity.findViewById( android.R.id.content ) ).getChildAt( 0 );
		assertEquals( 13, list.getCount() );
		System.out.println( activity.getTitle() + ":" );
		for ( int i = 0; i < list.getCount(); i++ )
		{
			System.out.println( "  " + list.getItemAtPosition( i ) );
		}
		assertEquals( activity.getString( R.string.Audio308520_activity_title ), list.getItemAtPosition( 0 ) );
		assertEquals( activity.getString( R.string.Audio308534_activity_title ), list.getItemAtPosition( 12 ) );

		list.performItemClick( null, 0, 0 );

		Intent started = shadowOf( activity ).getNextStartedActivity();
		assertEquals( "com.pelriren.laguhitspalingsedih.Audio308520", started.getComponent().getClassName() );
		AudioService service = Robolectric.buildService( AudioService.class ).create().get();
		// The screen's bindService to AudioService receives this instance's binder, so it connects
		// without a running service.
		shadowOf( RuntimeEnvironment.getApplication() ).setComponentNameAndServiceForBindService(
				new ComponentName( activity, AudioService.class ), service.onBind( null ) );
		// The class named by the started intent is loaded by reflection and built with that
		// intent.
		@SuppressWarnings( "unchecked" )
		Activity screen = Robolectric.buildActivity(
				(Class<Activity>) Class.forName( started.getComponent().getClassName() ), started ).setup().get();
		// Idling delivers the service connection and whatever the screen posts while starting.
		shadowOf( Looper.getMainLooper() ).idle();
		RecyclerView rows = (RecyclerView) screen.findViewById( R.id.recycler );
		// Measuring and laying out makes the RecyclerView create its row views; before layout it
		// has no children to read.
		rows.measure( 480, 800 );
		rows.layout( 0, 0, 480, 800 );
		System.out.println( "Opened " + screen.getTitle() + ":" );
		for ( int i = 0; i < rows.getChildCount(); i++ )
		{
			System.out.println( "  " + ( (TextView) rows.getChildAt( i ).findViewById( android.R.id.text1 ) ).getText() );
		}
		// Two rows, one per track of the first screen's playlist.
		assertEquals( 2, rows.getChildCount() );
	}
}
