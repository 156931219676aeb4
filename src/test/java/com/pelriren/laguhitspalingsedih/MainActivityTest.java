package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void listsTheScreensByTitleAndOpensTheOneChosen()
	{
		MainActivity activity = Robolectric.setupActivity( MainActivity.class );
		ListView list = (ListView) ( (ViewGroup) activity.findViewById( android.R.id.content ) ).getChildAt( 0 );
		assertEquals( 13, list.getCount() );
		assertEquals( activity.getString( R.string.Audio308520_activity_title ), list.getItemAtPosition( 0 ) );
		assertEquals( activity.getString( R.string.Audio308534_activity_title ), list.getItemAtPosition( 12 ) );

		list.performItemClick( null, 8, 8 );

		Intent started = shadowOf( activity ).getNextStartedActivity();
		assertEquals( "com.pelriren.laguhitspalingsedih.Audio308530", started.getComponent().getClassName() );
	}
}
