/*
 * Tests Playlist's play order, repeat and shuffle, the expander's reading and cancelling of a
 * remote M3U list, and the Audio308520 manager's LOAD outcomes. Playlists are built from generated
 * asset tracks whose file names also serve as titles and descriptions. The remote list is served
 * by a local HTTP server on a free port, and its handler can cancel the expander while the list is
 * being read.
 */
package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Prefix of the Audio308520 manager's actions and broadcasts.
	 */
	private static final String A = "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.";
	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist assets( int count )
	{
		return assets( count, Playlist.ShuffleMode.SEQUENTIAL );
	}

	private static Playlist assets( int count, Playlist.ShuffleMode shuffleMode )
	{
		// Track i is the asset "t" + i, so getUri(3) is "t3" whatever the play order.
		String[] files = new String[count];
		String[] types = new String[count];
		for ( int i = 0; i < count; i++ )
		{
			files[i] = "t" + i;
			types[i] = "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( "id", null );
		// The shuffle mode is set before build, so a SHUFFLE list gets its play order when it is
		// built.
		expander.shuffleMode = shuffleMode;
		return expander.addTracks( files, files, files, types ).build();
	}

	@Test
	public void nextAndPreviousFollowThePlayOrderAndWrapOnlyWhenRepeatingAll()
	{
		Playlist playlist = assets( 3 );
		// From track 0 there is no previous here; next moves 0→1→2, ONE_TRACK refuses to pass the
		// last track, and ALL_TRACKS wraps 2→0 and back from 0 to 2.
		assertFalse( playlist.previous() );
		assertTrue( playlist.next( Playlist.AdvanceReason.MANUAL ) );
		assertTrue( playlist.next( Playlist.AdvanceReason.MANUAL ) );
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertFalse( playlist.next( Playlist.AdvanceReason.MANUAL ) );
		assertEquals( 2, playlist.getCurrentIndex() );
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue( playlist.next( Playlist.AdvanceReason.MANUAL ) );
		assertEquals( 0, playlist.getCurrentIndex() );
		assertTrue( playlist.previous() );
		assertEquals( 2, playlist.getCurrentIndex() );

		// a shuffled round visits every track once, not in display order, and comes back
		playlist = assets( 10 );
		Playlist sameList = assets( 10 );
		// hasSameOrder compares play order while matches compares tracks regardless of order, so
		// shuffling ten tracks changes only the first.
		assertTrue( playlist.hasSameOrder( sameList ) );
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		assertFalse( playlist.hasSameOrder( sameList ) );
		assertTrue( playlist.matches( sameList ) );
		assertFalse( playlist.matches( null ) );
		List<Integer> round = new ArrayList<Integer>();
		for ( int i = 0; i < 10; i++ )
		{
			playlist.next( Playlist.AdvanceReason.MANUAL );
			round.add( playlist.getCurrentIndex() );
		}
		assertEquals( 10, new HashSet<Integer>( round ).size() );
		// Ten next calls in a shuffled round visit ten distinct tracks and end back on track 0,
		// where the round started.
		assertEquals( 0, (int) round.get( 9 ) );
		assertNotEquals( Arrays.asList( 1, 2, 3, 4, 5, 6, 7, 8, 9, 0 ), round );
		// previous steps back along the shuffled play order to the ninth track visited, not to the
		// neighbour in display order.
		playlist.previous();
		assertEquals( (int) round.get( 8 ), playlist.getCurrentIndex() );
		assertEquals( "t3", playlist.getUri( 3 ) );
	}

	@Test
	public void aShuffledPlaylistStartsAtTheHeadOfItsPlayOrder()
	{
		// each new play order, with repeat off, reaches every track from the current one
		for ( int round = 0; round < 20; round++ )
		{
			// Repeated 20 times because each build draws a new random order.
			Playlist playlist = assets( 10, Playlist.ShuffleMode.SHUFFLE );
			HashSet<Integer> played = new HashSet<Integer>( Arrays.asList( playlist.getCurrentIndex() ) );
			while ( playlist.next( Playlist.AdvanceReason.MANUAL ) )
			{
				played.add( playlist.getCurrentIndex() );
			}
			assertEquals( 10, played.size() );
		}
	}

	@Test
	public void expanderReadsARemoteListAndStopsWhenCancelled() throws Exception
	{
		final Playlist.PlaylistExpander[] cancelling = new Playlist.PlaylistExpander[1];
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", new HttpHandler()
		{
			@Override
			public void handle( HttpExchange exchange ) throws IOException
			{
				if ( cancelling[0] != null )
				{
					cancelling[0].cancel();
				}
				// The header, the blank line and the "# b" comment are not tracks, leaving one
				// absolute entry and one relative entry.
				byte[] body = "#EXTM3U\n\nhttp://example.org/a.mp3\n# b\nsongs/b.mp3\n".getBytes( "UTF-8" );
				exchange.sendResponseHeaders( 200, body.length );
				OutputStream out = exchange.getResponseBody();
				out.write( body );
				out.close();
			}
		} );
		server.start();
		try
		{
			String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/list.m3u";
			String[] files = { "track1.wav", list, "track2.wav" };
			String[] types = { "asset", "playlist", "asset" };
			String[] titles = { "One", "List", "Two" };
			Playlist playlist = new Playlist.PlaylistExpander( "id", null ).addTracks( files, titles, titles, types ).build();
			// The playlist entry expands in place into track1, a.mp3, b.mp3 and track2, four
			// tracks in all.
			assertEquals( 4, playlist.size() );
			assertEquals( "http://example.org/a.mp3", playlist.getUri( 1 ) );
			// The relative entry resolves against the list's URL, with list.m3u replaced by
			// songs/b.mp3; its title is its file name and its type is URL.
			assertEquals( list.replace( "list.m3u", "songs/b.mp3" ), playlist.getUri( 2 ) );
			assertEquals( "b.mp3", playlist.getItem( 2 ).title );
			assertEquals( AudioItem.Type.URL, playlist.getItem( 2 ).type );
			assertEquals( "track2.wav", playlist.getUri( 3 ) );

			cancelling[0] = new Playlist.PlaylistExpander( "id", null );
			// Because the handler cancels the expander during the fetch, build keeps only the
			// track added before the list, and the expander reports itself cancelled.
			assertEquals( 1, cancelling[0].addTracks( files, titles, titles, types ).build().size() );
			assertTrue( cancelling[0].isCancelled() );
		}
		finally
		{
			// Stops the server at once, even when an assertion failed.
			server.stop( 0 );
		}
	}

	@Test
	public void managerReportsCancelStaleAndMalformedFiles() throws Exception
	{
		Audio308520_PlaylistManager service = Robolectric.buildIntentService( Audio308520_PlaylistManager.class ).create().get();
		// Saves a two-track list, then backdates the file two days (2 * 86400000 ms) so that LOAD
		// reports it STALE.
		new Playlist.PlaylistLoader( assets( 2 ) ).save( app, "list.json" );
		File file = app.getFileStreamPath( "list.json" );
		file.setLastModified( System.currentTimeMillis() - 2 * 86400000L );
		Intent broadcast = PlaylistManagerTest.handle( service, "Audio308520", "LOAD", "list.json" );
		assertEquals( A + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction() );
		assertEquals( "STALE", broadcast.getStringExtra( PlaylistManagerTest.X + "STATUS" ) );

		OutputStream out = app.openFileOutput( "list.json", Context.MODE_PRIVATE );
		out.write( "{\"tracks\":".getBytes( "UTF-8" ) );
		out.close();
		// The malformed file also gives PLAYLIST_NOT_LOADED.
		broadcast = PlaylistManagerTest.handle( service, "Audio308520", "LOAD", "list.json" );
		assertEquals( A + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction() );

		// After a CANCEL, the next LOAD reports ERROR with CANCELLED_LOADING instead of reading
		// the file.
		service.onStartCommand( new Intent( A + "action.CANCEL" ), 0, 1 );
		broadcast = PlaylistManagerTest.handle( service, "Audio308520", "LOAD", "list.json" );
		assertEquals( A + "broadcast.ERROR", broadcast.getAction() );
		assertEquals( "CANCELLED_LOADING", broadcast.getStringExtra( PlaylistManagerTest.X + "STATUS" ) );
	}
}
