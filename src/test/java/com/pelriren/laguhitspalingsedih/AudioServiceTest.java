/*
 * Tests AudioService under Robolectric by reaching the service instance through its binder, giving
 * it the first screen's two-track playlist and driving it with start-command intents. setUp
 * records each broadcast as "ACTION:extra" in heard and collects every shadow MediaPlayer in
 * players, so tests can check both the order of broadcasts and how many players the service made.
 * send clears heard before each command and then idles the main looper, so prepare callbacks and
 * the broadcasts a command queues are delivered before the assertions run.
 */
package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Asset folder holding track1.wav and track2.wav; the playlist is also built for this folder.
	 */
	private static final String FOLDER = "Audio308520/playlist_791533_647284_308520";
	private static final String BROADCAST = "com.pelriren.laguhitspalingsedih.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private AudioService service;
	private Playlist playlist;

	/** Track i of the screen's list lasts i seconds; the broadcasts are heard as a screen hears them. */
	@Before
	public void setUp() throws IOException
	{
		// Maps an asset descriptor to "asset@" plus its start offset, so the data source the
		// service sets from an asset equals the key registered in the loop below.
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		for ( int i = 1; i <= 2; i++ )
		{
			AssetFileDescriptor fd = app.getAssets().openFd( FOLDER + "/track" + i + ".wav" );
			// Track i gets a duration of 1000 * i ms, so track1 lasts 1000 ms and track2 2000 ms,
			// with no preparation delay.
			ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "asset@" + fd.getStartOffset() ),
					new ShadowMediaPlayer.MediaInfo( 1000 * i, 0 ) );
			fd.close();
		}
		// Each MediaPlayer the service creates adds its shadow here, in creation order.
		ShadowMediaPlayer.setCreateListener( ( player, shadow ) -> players.add( shadow ) );
		IntentFilter filter = new IntentFilter( BROADCAST + "STATE_CHANGED" );
		for ( String action : new String[] { "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" } )
		{
			filter.addAction( BROADCAST + action );
		}
		// An intent matches only if the filter holds all of its categories, so adding the default
		// category lets broadcasts that carry it still match.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		app.registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				String action = intent.getAction().substring( BROADCAST.length() );
				// Picks the extra each action reports: STATE_CHANGED reads STATE, ERROR reads
				// ERROR_MESSAGE, POSITION_CHANGED reads SEEK_POSITION, and the text and track
				// actions read NOW_PLAYING_TEXT, which is why TRACK_CHANGED appears as null in the
				// expected lists.
				String key = action.startsWith( "STATE" ) ? "STATE" : action.startsWith( "ERROR" ) ? "ERROR_MESSAGE"
						: action.startsWith( "POSITION" ) ? "SEEK_POSITION" : "NOW_PLAYING_TEXT";
				heard.add( action + ":" + ( intent.getExtras() == null ? null
						: intent.getExtras().get( "com.pelriren.laguhitspalingsedih.extra." + key ) ) );
			}
		}, filter );
		Intent bind = new Intent( "com.pelriren.laguhitspalingsedih.audio.action.START", null, app, AudioService.class );
		// Calls onBind directly and unwraps the ServiceBinder's reference to get the created
		// service, without going through a connection.
		service = (AudioService) ( (ServiceBinder<?>) Robolectric.buildService( AudioService.class ).create().get()
				.onBind( bind ) ).serviceReference.get();
		playlist = new Playlist.PlaylistExpander( FOLDER, null ).fromResources( app, R.array.Audio308520_track_files,
				R.array.Audio308520_track_titles, R.array.Audio308520_track_descriptions, R.array.Audio308520_track_types ).build();
		service.setPlaylist( playlist );
	}

	private void send( String action, int index )
	{
		heard.clear();
		// The TRACK_INDEX extra chooses the track for a play action; the pause, next, previous and
		// stop calls pass 0.
		service.onStartCommand( new Intent( action, null, app, service.getClass() )
				.putExtra( "com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", index ), 0, 1 );
		// Idling runs what the command posted, such as prepare completion and the broadcasts, so
		// heard is complete when send returns.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void playsTheChosenTrackSeeksPausesAndResumes()
	{
		// Playing index 1 announces the text, then the track change, then Preparing and Playing;
		// getDuration's 2000 is track2's registered duration.
		send( service.getPlayAction(), 1 );
		assertEquals( Arrays.asList( "NOW_PLAYING_TEXT_CHANGED:Track 2", "TRACK_CHANGED:null",
				"STATE_CHANGED:Preparing", "STATE_CHANGED:Playing" ), heard );
		assertEquals( 2000, service.getDuration() );
		assertEquals( AudioService.PlaybackState.Playing, playlist.playbackState );
		Notification notification = shadowOf( service ).getLastForegroundNotification();
		assertEquals( "Track 2", notification.extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );

		// heard is cleared by hand because seekTo is called directly rather than through send.
		heard.clear();
		service.seekTo( 500 );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( Arrays.asList( "POSITION_CHANGED:500" ), heard );

		send( service.getPauseAction(), 0 );
		assertEquals( Arrays.asList( "STATE_CHANGED:Paused" ), heard );
		// Resuming reuses the paused player: the list still holds one shadow, and that shadow is
		// playing.
		send( service.getPlayAction(), 1 );
		assertEquals( Arrays.asList( "STATE_CHANGED:Playing" ), heard );
		assertEquals( 1, players.size() );
		assertTrue( players.get( 0 ).isReallyPlaying() );
	}

	@Test
	public void nextAndPreviousMoveWrappingOnlyWhenRepeatingAllTracks()
	{
		// Each string gives the index after next, next, previous, previous from track 0, and the
		// strings are ordered by RepeatMode ordinal. With two tracks, OFF and ONE_TRACK stop at
		// the ends (1, 1, 0, 0 gives "1100"), while ALL_TRACKS wraps (0→1, 1→0, 0→1, 1→0 gives
		// "1010").
		String[] expected = { "1100", "1100", "1010" };
		for ( Playlist.RepeatMode mode : Playlist.RepeatMode.values() )
		{
			service.setRepeatMode( mode );
			send( service.getPlayAction(), 0 );
			StringBuilder moves = new StringBuilder();
			for ( String action : new String[] { service.getNextAction(), service.getNextAction(),
					service.getPreviousAction(), service.getPreviousAction() } )
			{
				send( action, 0 );
				moves.append( playlist.getCurrentIndex() );
				assertEquals( playlist.getCurrentItem(), service.getCurrentItem() );
				assertTrue( service.isPlaying() );
			}
			assertEquals( mode.name(), expected[mode.ordinal()], moves.toString() );
			// Stopping between modes lets each round start again from track 0.
			send( service.getStopAction(), 0 );
		}
	}

	@Test
	public void completionRepeatsOneTrackMovesOnOrStopsAtTheEnd()
	{
		send( service.getPlayAction(), 0 );
		// After 1000 ms track1 has finished and playback has moved on to track2.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1000 ) );
		assertEquals( "Track 2", service.getNowPlayingText() );
		service.setRepeatMode( Playlist.RepeatMode.ONE_TRACK );
		// With ONE_TRACK, track2's 2000 ms ends and it restarts at the same index; three players
		// means each start made a new one: track1, track2 and its repeat.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 2000 ) );
		assertEquals( 1, playlist.getCurrentIndex() );
		assertEquals( 3, players.size() );
		service.setRepeatMode( Playlist.RepeatMode.OFF );
		// With repeat off, track2 ends again at the end of the list and playback stops.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 2000 ) );
		assertTrue( service.isStopped() );
	}

	@Test
	public void stopReleasesThePlayer()
	{
		send( service.getPlayAction(), 0 );
		send( service.getStopAction(), 0 );
		assertEquals( Arrays.asList( "STATE_CHANGED:Stopped" ), heard );
		// The first player has been released, and with no player the position reads -1.
		assertEquals( ShadowMediaPlayer.State.END, players.get( 0 ).getState() );
		assertEquals( -1, service.getCurrentPosition() );
		assertTrue( shadowOf( service ).isForegroundStopped() );
	}

	@Test
	public void aFailingDataSourceStopsAndReportsTheError()
	{
		String uri = "http://localhost/missing.mp3";
		// Setting this URI as a data source throws, so preparing fails.
		ShadowMediaPlayer.addException( DataSource.toDataSource( uri ), new IOException( "not found" ) );
		service.setPlaylist( new Playlist.PlaylistExpander( "remote", null ).addTracks( new String[] { uri },
				new String[] { "Remote" }, new String[] { "" }, new String[] { "url" } ).build() );
		send( service.getPlayAction(), 0 );
		// The failure reports Stopped, then the exception's message as the ERROR extra.
		assertEquals( Arrays.asList( "NOW_PLAYING_TEXT_CHANGED:Remote", "TRACK_CHANGED:null",
				"STATE_CHANGED:Preparing", "STATE_CHANGED:Stopped", "ERROR:not found" ), heard );
	}
}
