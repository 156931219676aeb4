/*
 * Runs the ringtone-setting intent service under Robolectric and checks the broadcast it sends
 * back. A helper builds the request from an asset item, a folder path and a ringtone type, and
 * runs the service synchronously. It then returns the most recent broadcast the application
 * recorded. The tests check that reply's action and extras, and whether RingtoneManager now holds
 * a default sound for that type.
 */
package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Every extra key and action name is this prefix plus a suffix, so the test and the service
	 * must use the same prefix.
	 */
	private static final String PREFIX = "com.pelriren.laguhitspalingsedih.SetRingtoneService.";

	private Intent run( String uri, int type )
	{
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), SetRingtoneService.class )
				.putExtra( PREFIX + "AUDIO_ITEM", new AudioItem( uri, "Tone", "", AudioItem.Type.ASSET ) )
				.putExtra( PREFIX + "AUDIO_FOLDER", "Audio308520/playlist_791533_647284_308520" )
				.putExtra( PREFIX + "RINGTONE_TYPE", type );
		Robolectric.buildIntentService( SetRingtoneService.class, intent ).create().handleIntent();
		List<Intent> sent = shadowOf( (Application) RuntimeEnvironment.getApplication() ).getBroadcastIntents();
		// The shadow application keeps every broadcast sent during the test, including those from
		// earlier loop passes, so only the last one is this run's reply; with no broadcast at all,
		// get(-1) throws IndexOutOfBoundsException.
		return sent.get( sent.size() - 1 );
	}

	@Test
	public void setsEachDefaultSoundFromABundledAsset()
	{
		Application app = RuntimeEnvironment.getApplication();
		for ( int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM } )
		{
			Intent reply = run( "track1.wav", type );
			// The error message extra is the assertion's failure text, so a failed set shows the
			// service's reason.
			assertEquals( reply.getStringExtra( PREFIX + "ERROR_MESSAGE" ), PREFIX + "RINGTONE_SET", reply.getAction() );
			assertEquals( type, reply.getIntExtra( PREFIX + "RINGTONE_TYPE", -1 ) );
			Uri set = RingtoneManager.getActualDefaultRingtoneUri( app, type );
			assertNotNull( set );
		}
	}

	@Test
	public void aTrackThatCannotBeReadGivesError()
	{
		Intent reply = run( "missing.wav", RingtoneManager.TYPE_ALARM );
		assertEquals( PREFIX + "ERROR", reply.getAction() );
		assertNotNull( reply.getStringExtra( PREFIX + "ERROR_MESSAGE" ) );
		// Null here shows the unreadable track left the alarm default unset.
		assertNull( RingtoneManager.getActualDefaultRingtoneUri( RuntimeEnvironment.getApplication(),
				RingtoneManager.TYPE_ALARM ) );
	}
}
