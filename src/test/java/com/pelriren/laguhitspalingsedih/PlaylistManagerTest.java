/*
 * Each parameter names one screen's PlaylistManager class, an IntentService that is created once
 * and then driven by calling its protected onHandleIntent through reflection, so each action runs
 * on the test thread. Results are read from the broadcasts Robolectric recorded, with action names
 * stripped of the manager's own prefix. The current playlist is set and read through the manager's
 * static accessors, found under either of two names, so EXPAND can start from a prepared skeleton
 * and LOAD can be checked against what EXPAND saved.
 */
package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The LOAD, EXPAND and SAVE protocol of each of the 16 playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix shared by every extra key, the same for all managers.
	 */
	static final String X = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers()
	{
		List<Object[]> managers = new ArrayList<Object[]>();
		// Sixteen suffixes, 19 to 35 without 21, each giving a class such as
		// Audio308519_PlaylistManager.
		for ( String nn : "19 20 22 23 24 25 26 27 28 29 30 31 32 33 34 35".split( " " ) )
		{
			managers.add( new Object[] { "Audio3085" + nn } );
		}
		return managers;
	}

	private final String name;
	private final Application app = RuntimeEnvironment.getApplication();
	private final IntentService service;

	public PlaylistManagerTest( String name ) throws Exception
	{
		this.name = name;
		// Built by name, so each manager class needs a public no-argument constructor.
		service = (IntentService) Class.forName( getClass().getPackage().getName() + "." + name + "_PlaylistManager" ).newInstance();
		// create runs onCreate before any intent is handled.
		IntentServiceController.of( service, null ).create();
	}

	/** Hands the intent to the service's worker method, as its worker thread would. */
	static void handle( IntentService service, Intent intent ) throws Exception
	{
		Method onHandleIntent = IntentService.class.getDeclaredMethod( "onHandleIntent", Intent.class );
		onHandleIntent.setAccessible( true );
		onHandleIntent.invoke( service, intent );
	}

	static Intent handle( IntentService service, String name, String action, String filename ) throws Exception
	{
		handle( service, new Intent( "com.pelriren.laguhitspalingsedih." + name + ".PlaylistManager.action." + action )
				.putExtra( X + "FILENAME", filename ) );
		List<Intent> sent = shadowOf( RuntimeEnvironment.getApplication() ).getBroadcastIntents();
		// Returns the most recent broadcast, the one this action sent last.
		return sent.get( sent.size() - 1 );
	}

	private String action( Intent broadcast )
	{
		return broadcast.getAction().replace( "com.pelriren.laguhitspalingsedih." + name + ".PlaylistManager.broadcast.", "" );
	}

	/**
	 * Managers name their static accessors either set/getPlaylist or set/getCurrentPlaylist; the
	 * first name is tried and the second is used when it is absent.
	 */
	private Method staticAccessor( String prefix, Class<?>... parameters ) throws Exception
	{
		Class<?> cls = service.getClass();
		Method method;
		try
		{
			method = cls.getDeclaredMethod( prefix + "Playlist", parameters );
		}
		catch ( NoSuchMethodException e )
		{
			method = cls.getDeclaredMethod( prefix + "CurrentPlaylist", parameters );
		}
		method.setAccessible( true );
		return method;
	}

	private int array( String screen, String kind )
	{
		// getIdentifier gives 0 when the name has no array of that kind.
		return app.getResources().getIdentifier( screen + "_track_" + kind, "array", app.getPackageName() );
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception
	{
		Intent broadcast = handle( service, name, "LOAD", "missing.json" );
		assertEquals( "PLAYLIST_NOT_LOADED", action( broadcast ) );
		assertEquals( "NOT_FOUND", broadcast.getStringExtra( X + "STATUS" ) );
	}

	@Test
	public void loadOfAMalformedFileIsAnError() throws Exception
	{
		OutputStream out = app.openFileOutput( "bad.json", 0 );
		out.write( "{\"tracks\":".getBytes( "UTF-8" ) );
		out.close();
		Intent broadcast = handle( service, name, "LOAD", "bad.json" );
		assertEquals( "PLAYLIST_NOT_LOADED", action( broadcast ) );
		// Audio308532 treats an unreadable file as a missing one
		assertEquals( name.equals( "Audio308532" ) ? "NOT_FOUND" : "ERROR_LOADING", broadcast.getStringExtra( X + "STATUS" ) );
	}

	private String folder()
	{
		// substring(5) drops "Audio", so "Audio308520" gives
		// "Audio308520/playlist_791533_647284_308520".
		return name + "/playlist_791533_647284_" + name.substring( 5 );
	}

	/** An EXPAND of the screen's arrays, saved after expanding, over a current playlist of no tracks. */
	private Intent expand() throws Exception
	{
		// the three managers without a screen expand the arrays of the first screen
		String screen = array( name, "files" ) != 0 ? name : "Audio308520";
		// The skeleton has the folder and ALL_TRACKS but no tracks; set as the current playlist,
		// it lets EXPAND add the arrays' tracks while its own settings carry through.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander( app );
		skeleton.folder = folder();
		skeleton.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		staticAccessor( "set", Playlist.class ).invoke( null, skeleton.build() );
		return new Intent( "com.pelriren.laguhitspalingsedih." + name + ".PlaylistManager.action.EXPAND" )
				.putExtra( X + "FILES_RES_ID", array( screen, "files" ) )
				.putExtra( X + "TITLES_RES_ID", array( screen, "titles" ) )
				.putExtra( X + "DESCRIPTIONS_RES_ID", array( screen, "descriptions" ) )
				.putExtra( X + "TRACK_TYPES_RES_ID", array( screen, "types" ) )
				.putExtra( X + "FILENAME", name + "_playlist.json" )
				.putExtra( X + "SAVE_AFTER_EXPANDING", true );
	}

	@Test
	public void aCancelBeforeAnExpandIsReportedOnce() throws Exception
	{
		Intent expand = expand();
		// CANCEL arrives through onStartCommand before the EXPAND reaches the worker method, so
		// the expand finds itself already cancelled.
		service.onStartCommand( new Intent( "com.pelriren.laguhitspalingsedih." + name + ".PlaylistManager.action.CANCEL" ), 0, 1 );
		handle( service, expand );
		List<Intent> sent = shadowOf( app ).getBroadcastIntents();
		// Only the cancellation is broadcast; neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED
		// follows.
		assertEquals( 1, sent.size() );
		assertEquals( "ERROR", action( sent.get( 0 ) ) );
		assertEquals( "CANCELLED_EXPANDING", sent.get( 0 ).getStringExtra( X + "STATUS" ) );
	}

	@Test
	public void expandSavesAFileThatLoadReadsBack() throws Exception
	{
		String screen = array( name, "files" ) != 0 ? name : "Audio308520";
		handle( service, expand() );
		List<String> sent = new ArrayList<String>();
		for ( Intent broadcast : shadowOf( app ).getBroadcastIntents() )
		{
			sent.add( action( broadcast ) );
		}
		// SAVE_AFTER_EXPANDING makes the single EXPAND also save, so two broadcasts follow, in
		// this order.
		assertEquals( Arrays.asList( "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" ), sent );

		// Clearing the current playlist makes the checks below depend on LOAD alone.
		staticAccessor( "set", Playlist.class ).invoke( null, (Playlist) null );
		assertEquals( "PLAYLIST_LOADED", action( handle( service, name, "LOAD", name + "_playlist.json" ) ) );
		Playlist loaded = (Playlist) staticAccessor( "get" ).invoke( null );
		// The skeleton's folder became both the id and the folder of the saved playlist, and its
		// repeat mode survived the round trip.
		assertEquals( folder(), loaded.id );
		assertEquals( folder(), loaded.folder );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode );
		assertEquals( Arrays.asList( app.getResources().getStringArray( array( screen, "files" ) ) ),
				Arrays.asList( loaded.getUri( 0 ), loaded.getUri( 1 ) ) );
		// Exactly the two array tracks were saved, so a third index gives null.
		assertNull( loaded.getItem( 2 ) );
	}
}
