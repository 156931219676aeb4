/*
 * Runs every screen in MainActivity.SCREENS, each opened from MainActivity and bound to an
 * AudioService created for that opening. idle hands each AudioService start intent to that service
 * and keeps other started services in started, so playback and service requests can be checked
 * without a running system. Media players report every source as 60000 ms, AsyncTasks run on the
 * calling thread, and external storage reads as mounted, so the screen's background work finishes
 * during idle. Views are read through their ids, the playlist field through reflection, and
 * results through the shadows' records of toasts, dialogs and started intents.
 */
package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen jobs, each through a screen's own controls, menus and context menu, on every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
	/**
	 * Prefix of SetRingtoneService's extra keys.
	 */
	private static final String RINGTONE = "com.pelriren.laguhitspalingsedih.SetRingtoneService.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		List<Object[]> screens = new ArrayList<Object[]>();
		for ( String screen : MainActivity.SCREENS )
		{
			screens.add( new Object[] { screen } );
		}
		return screens;
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Start intents for services other than AudioService, collected by idle oldest first and taken
	 * by nextStarted.
	 */
	private final List<Intent> started = new ArrayList<Intent>();
	private ActivityController<?> controller;
	private AndromoActivity activity;
	private AudioService service;
	private String[] titles;

	public ScreenTest( String screen )
	{
		this.screen = screen;
	}

	@Before
	public void setUp()
	{
		// The screen's titles, looked up by name from its track_titles array.
		titles = app.getResources().getStringArray(
				app.getResources().getIdentifier( screen + "_track_titles", "array", app.getPackageName() ) );
		// Turns asset descriptors into "asset@" plus the offset, so media players can open asset
		// tracks as data sources.
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );
		// With the executor replaced, AsyncTasks run at once on the calling thread instead of
		// waiting on a background executor.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		open();
	}

	/** Opens the screen from MainActivity's list, bound to a fresh AudioService. */
	private void open()
	{
		// A fresh service for each opening, so anything a reopened screen shows, such as its
		// modes, must come from outside the service.
		service = Robolectric.buildService( AudioService.class ).create().get();
		shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( app, AudioService.class ),
				service.onBind( new Intent( app, AudioService.class ) ) );
		MainActivity main = Robolectric.setupActivity( MainActivity.class );
		// The screen's index in SCREENS is also its position in MainActivity's list.
		int position = Arrays.asList( MainActivity.SCREENS ).indexOf( screen );
		ListView list = (ListView) ( (ViewGroup) main.findViewById( android.R.id.content ) ).getChildAt( 0 );
		list.performItemClick( null, position, position );
		Intent intent = shadowOf( main ).getNextStartedActivity();
		try
		{
			// asSubclass fails if the started class is not an AndromoActivity.
			controller = Robolectric.buildActivity( Class.forName( intent.getComponent().getClassName() )
					.asSubclass( AndromoActivity.class ), intent ).setup();
		}
		catch ( ClassNotFoundException e )
		{
			throw new AssertionError( e );
		}
		activity = (AndromoActivity) controller.get();
		idle();
	}

	/** Runs the main looper, handing the AudioService intents the screen starts to the service. */
	private void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
		// Drains started services one at a time, idling after each so that intents started while
		// handling one are drained too.
		for ( Intent intent; ( intent = shadowOf( app ).getNextStartedService() ) != null; )
		{
			if ( intent.getComponent().getClassName().equals( AudioService.class.getName() ) )
			{
				service.onStartCommand( intent, 0, 1 );
			}
			else
			{
				started.add( intent );
			}
			shadowOf( Looper.getMainLooper() ).idle();
		}
	}

	private View row( int position )
	{
		RecyclerView list = (RecyclerView) activity.findViewById( R.id.recycler );
		// Exact 480 by 800 specs make the RecyclerView lay out its rows; all of them must fit, so
		// the child index equals the position.
		list.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ),
				View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
		list.layout( 0, 0, 480, 800 );
		assertEquals( titles.length, list.getChildCount() );
		return list.getChildAt( position );
	}

	private String text( int id )
	{
		return ( (TextView) activity.findViewById( id ) ).getText().toString();
	}

	private void click( int id )
	{
		activity.findViewById( id ).performClick();
		idle();
	}

	private void menu( int id )
	{
		shadowOf( activity ).clickMenuItem( id );
		idle();
	}

	/** Builds the row's context menu through the screen and selects its entry of that group. */
	private void contextMenu( int position, int group )
	{
		ContextMenuBuilder menu = new ContextMenuBuilder( activity );
		row( position ).createContextMenu( menu );
		// If the group holds several items, the last one wins.
		MenuItem chosen = null;
		for ( int i = 0; i < menu.size(); i++ )
		{
			if ( menu.getItem( i ).getGroupId() == group )
			{
				chosen = menu.getItem( i );
			}
		}
		assertNotNull( "group " + group, chosen );
		// The selection goes to the activity's own handler, as a chosen context menu entry would.
		activity.onContextItemSelected( chosen );
		idle();
	}

	private Field playlistField()
	{
		// Only fields declared on the screen's own class are searched, and the first of type
		// Playlist is returned.
		for ( Field field : activity.getClass().getDeclaredFields() )
		{
			if ( field.getType() == Playlist.class )
			{
				field.setAccessible( true );
				return field;
			}
		}
		throw new AssertionError( "no playlist field" );
	}

	private void assertPlayback( AudioService.PlaybackState state, String title )
	{
		assertEquals( state, service.getPlaybackState() );
		boolean playing = state == AudioService.PlaybackState.Playing;
		// Play and pause swap: while playing, play is gone and pause visible, otherwise the
		// reverse.
		assertEquals( playing ? View.GONE : View.VISIBLE, activity.findViewById( R.id.play ).getVisibility() );
		assertEquals( playing ? View.VISIBLE : View.GONE, activity.findViewById( R.id.pause ).getVisibility() );
		if ( title != null )
		{
			assertEquals( title, service.getNowPlayingText() );
			assertEquals( title, text( R.id.track_title ) );
		}
	}

	private Intent nextStarted()
	{
		// Takes the only started intent and fails if more than one was started; null means none
		// was.
		Intent intent = started.isEmpty() ? null : started.remove( 0 );
		assertTrue( started.isEmpty() );
		return intent;
	}

	@Test
	public void listsItsPlaylist()
	{
		assertEquals( 2, titles.length );
		for ( int i = 0; i < titles.length; i++ )
		{
			assertEquals( titles[i], ( (TextView) row( i ).findViewById( android.R.id.text1 ) ).getText().toString() );
		}
	}

	@Test
	public void aRowTapPlaysThatTrack()
	{
		row( 1 ).performClick();
		idle();
		assertPlayback( AudioService.PlaybackState.Playing, titles[1] );
	}

	@Test
	public void controlsPausePlayMoveAndStop()
	{
		row( 0 ).performClick();
		idle();
		click( R.id.pause );
		assertPlayback( AudioService.PlaybackState.Paused, titles[0] );
		click( R.id.play );
		assertPlayback( AudioService.PlaybackState.Playing, titles[0] );
		click( R.id.next );
		assertPlayback( AudioService.PlaybackState.Playing, titles[1] );
		click( R.id.prev );
		assertPlayback( AudioService.PlaybackState.Playing, titles[0] );
		menu( R.id.stop );
		assertPlayback( AudioService.PlaybackState.Stopped, null );
	}

	private void assertModes( Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat )
	{
		assertEquals( shuffle, service.getShuffleMode() );
		assertEquals( repeat, service.getRepeatMode() );
		// Modes are stored as enum names in the preferences named after AudioActivity, under
		// PLAYLIST_MODE and REPEAT_MODE.
		SharedPreferences prefs = app.getSharedPreferences( "com.pelriren.laguhitspalingsedih.AudioActivity", 0 );
		assertEquals( shuffle.name(), prefs.getString( "PLAYLIST_MODE", null ) );
		assertEquals( repeat.name(), prefs.getString( "REPEAT_MODE", null ) );
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart()
	{
		menu( R.id.shuffle_mode_on );
		menu( R.id.repeat_mode_all );
		assertModes( Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS );
		// Indicator taps step the modes: shuffle toggles, and repeat moves from ALL_TRACKS to OFF
		// and then from OFF to ONE_TRACK.
		click( R.id.indicator_shuffle );
		click( R.id.indicator_repeat );
		assertModes( Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF );
		click( R.id.indicator_shuffle );
		click( R.id.indicator_repeat );
		assertModes( Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK );

		// The screen is torn down and reopened against a new service, so the restored modes come
		// from the preferences.
		controller.pause().stop().destroy();
		open();
		assertModes( Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK );
	}

	@Test
	public void aScreenBindsAgainAfterItsServiceDisconnected()
	{
		// Simulates losing the service; a stop then unbinds, and the next start must bind the same
		// connection again.
		ServiceConnection connection = shadowOf( app ).getBoundServiceConnections().get( 0 );
		connection.onServiceDisconnected( new ComponentName( app, AudioService.class ) );
		controller.pause().stop();
		assertTrue( shadowOf( app ).getBoundServiceConnections().isEmpty() );
		controller.start();
		idle();
		assertEquals( Arrays.asList( connection ), shadowOf( app ).getBoundServiceConnections() );
	}

	@Test
	public void gotoCurrentTrackTellsThereIsNone()
	{
		// Nothing has played yet, so the menu can only show a toast.
		menu( R.id.goto_current_track );
		assertEquals( activity.getString( R.string.no_current_track ), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void trackInfoShowsTheTagsOrTellsItCannot() throws Exception
	{
		Playlist playlist = (Playlist) playlistField().get( activity );
		// Builds the data source for track 1's asset from its descriptor, offset and length, so
		// these tags are returned when that asset is read.
		AssetFileDescriptor afd = app.getAssets().openFd( playlist.folder + "/" + playlist.getItem( 1 ).uri );
		DataSource source = DataSource.toDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist" );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album" );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999" );
		afd.close();

		// Group 6 is track info; its dialog shows the row's title and the three tags.
		contextMenu( 1, 6 );
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );
		String[] shown = new String[4];
		int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text };
		for ( int i = 0; i < ids.length; i++ )
		{
			shown[i] = ( (TextView) dialog.findViewById( ids[i] ) ).getText().toString();
		}
		assertEquals( Arrays.asList( titles[1], "Artist", "Album", "1999" ), Arrays.asList( shown ) );

		// Dialog 3, shown directly rather than through a row's context menu, ends in a toast
		// instead of a dialog.
		activity.showDialog( 3 );
		idle();
		assertEquals( activity.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
	}

	private void assertRingtoneStarted( int position, int type )
	{
		Intent intent = nextStarted();
		assertEquals( SetRingtoneService.class.getName(), intent.getComponent().getClassName() );
		assertEquals( titles[position], ( (AudioItem) intent.getParcelableExtra( RINGTONE + "AUDIO_ITEM" ) ).title );
		// The folder passed is the screen's asset folder, for example
		// "Audio308520/playlist_791533_647284_308520".
		assertEquals( screen + "/playlist_791533_647284_" + screen.substring( 5 ), intent.getStringExtra( RINGTONE + "AUDIO_FOLDER" ) );
		assertEquals( type, intent.getIntExtra( RINGTONE + "RINGTONE_TYPE", -1 ) );
		// Runs the service's handler at once; it must leave a default sound of that type.
		Robolectric.buildIntentService( SetRingtoneService.class, intent ).create().handleIntent();
		assertNotNull( RingtoneManager.getActualDefaultRingtoneUri( app, type ) );
	}

	@Test
	public void soundsAreSetThroughTheWriteSettingsAndStorageSteps()
	{
		AppOpsManager appOps = (AppOpsManager) app.getSystemService( Context.APP_OPS_SERVICE );
		// With write-settings denied, choosing a sound first shows a dialog whose positive button
		// opens the system settings screen for a result.
		shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED );
		assertFalse( Settings.System.canWrite( app ) );
		contextMenu( 0, 1 );
		( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf( activity ).getNextStartedActivityForResult();
		assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction() );
		shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED );
		// Once writing is allowed, a RESULT_OK from settings moves on to the storage permission
		// request, and granting it starts SetRingtoneService for the ringtone.
		shadowOf( activity ).receiveResult( settings.intent, Activity.RESULT_OK, null );
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		assertEquals( Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0] );
		activity.onRequestPermissionsResult( request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED } );
		idle();
		assertRingtoneStarted( 0, RingtoneManager.TYPE_RINGTONE );

		// Group 2, the notification sound, now needs only storage permission; denying it starts
		// nothing.
		contextMenu( 1, 2 );
		request = shadowOf( activity ).getLastRequestedPermission();
		activity.onRequestPermissionsResult( request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED } );
		idle();
		assertNull( nextStarted() );

		// With storage already granted, notification (group 2) and alarm (group 3) start the
		// service directly.
		shadowOf( app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		contextMenu( 1, 2 );
		assertRingtoneStarted( 1, RingtoneManager.TYPE_NOTIFICATION );
		contextMenu( 1, 3 );
		assertRingtoneStarted( 1, RingtoneManager.TYPE_ALARM );
	}

	@Test
	public void aLiveStreamIsNotSetAsASound() throws Exception
	{
		shadowOf( app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		// Swaps in a one-track playlist whose only track has the type "stream".
		playlistField().set( activity, new Playlist.PlaylistExpander( "", null ).addTracks(
				new String[] { "http://127.0.0.1:1/;stream.mp3" }, new String[] { "Radio" }, new String[] { "" },
				new String[] { "stream" } ).build() );
		// Asking for the alarm sound on a live stream starts nothing and shows a toast naming the
		// sound that could not be set.
		contextMenu( 0, 3 );
		assertNull( nextStarted() );
		assertEquals( activity.getString( R.string.unable_to_set_live_stream, activity.getString( R.string.alarm_sound ) ),
				ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void shareSendsTheTrackTitle()
	{
		// Group 4 shares the chosen row's title.
		contextMenu( 1, 4 );
		Intent send = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		assertTrue( send.getStringExtra( Intent.EXTRA_TEXT ).contains( titles[1] ) );

		// The options-menu share uses the playing track, here track 0.
		row( 0 ).performClick();
		idle();
		menu( R.id.share );
		send = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		assertTrue( send.getStringExtra( Intent.EXTRA_TEXT ).contains( titles[0] ) );
	}
}
