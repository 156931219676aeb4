/*
 * Tests the stream status task against a local HTTP server and the asset tag task against
 * Robolectric's metadata shadow. Before each test, a server starts on a free loopback port and
 * serves the page field at /7.html to a browser User-Agent. The stream URI names that same host
 * and port. fetch runs the task, waits for its background work, then idles the main looper so the
 * listener callbacks land in results, in order, before any assertion.
 */
package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private HttpServer server;
	private String streamUri;
	/** The body of /7.html for a browser's agent; null answers 404. */
	private String page;
	/**
	 * Holds TrackInfo2 objects from onTrackInfo and "uri code" strings from onError, in the order
	 * the listener received them.
	 */
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", new HttpHandler()
		{
			@Override
			public void handle( HttpExchange exchange ) throws IOException
			{
				// Like a Shoutcast v1 server: other agents get the audio, not the page.
				boolean browser = "Mozilla/5.0".equals( exchange.getRequestHeaders().getFirst( "User-Agent" ) );
				boolean found = page != null && "/7.html".equals( exchange.getRequestURI().getPath() );
				// Only /7.html with a non-null page answers 200; any other path, or a null page,
				// answers 404 "Not found". A non-browser agent on /7.html gets "ICY audio" instead
				// of the page.
				byte[] body = ( !found ? "Not found" : browser ? page : "ICY audio" ).getBytes( "UTF-8" );
				exchange.sendResponseHeaders( found ? 200 : 404, body.length );
				OutputStream out = exchange.getResponseBody();
				out.write( body );
				out.close();
			}
		} );
		server.start();
		// The status page is served only at /7.html, so the parsed results show the task reaches
		// that path on this host and port, not the stream path.
		streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer()
	{
		server.stop( 0 );
	}

	private void fetch() throws Exception
	{
		StreamMetadataTask task = new StreamMetadataTask( new StreamMetadataTask.AudioDataListener()
		{
			@Override
			public void onTrackInfo( TrackInfo2 info )
			{
				results.add( info );
			}

			@Override
			public void onError( String html, int code )
			{
				results.add( html + " " + code );
			}
		} );
		task.execute( streamUri );
		// get waits at most ten seconds and rethrows any failure of the background work; idling
		// the main looper then runs the posted callbacks.
		task.get( 10, TimeUnit.SECONDS );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void statusLineGivesTheStreamFields() throws Exception
	{
		// The body holds seven comma-separated fields: current, status, peak, max, unique, bitrate
		// and title. The title itself contains a comma and an entity, and the asserts show it is
		// everything after the sixth comma, with &amp; decoded.
		page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Artist, the &amp; Song</body></html>";
		fetch();

		assertEquals( 1, results.size() );
		TrackInfo2 info = (TrackInfo2) results.get( 0 );
		assertEquals( 12, info.currentListeners );
		assertEquals( 1, info.status );
		assertEquals( 40, info.peakListeners );
		assertEquals( 100, info.maxListeners );
		assertEquals( 9, info.uniqueListeners );
		assertEquals( 128, info.bitrate );
		assertEquals( "Artist, the & Song", info.getSongTitle() );
	}

	@Test
	public void badPageOrNoStatusPageReportsThePermanentCodeAndStillDeliversNull() throws Exception
	{
		page = "<html><body>Not a status line</body></html>";
		fetch();
		page = null;
		fetch();

		// Each failed fetch gives two results: an error string "uri code", then a null through
		// onTrackInfo, so two fetches give four.
		assertEquals( 4, results.size() );
		// A 200 page without a status line gives ERROR_BAD_HTML; the 404 in the second fetch gives
		// ERROR_NO_STATUS_PAGE.
		assertEquals( streamUri + " " + StreamMetadataTask.ERROR_BAD_HTML, results.get( 0 ) );
		assertNull( results.get( 1 ) );
		assertEquals( streamUri + " " + StreamMetadataTask.ERROR_NO_STATUS_PAGE, results.get( 2 ) );
		assertNull( results.get( 3 ) );
	}

	@Test
	public void assetTaskReadsTheTagsOfTheAssetDescriptor() throws Exception
	{
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
				.openFd( "Audio308525/playlist_791533_647284_308525/track1.wav" );
		// The shadow retriever keys its metadata by data source, so this source is built from the
		// same descriptor, offset and length that the task is given.
		DataSource source = DataSource.toDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist" );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album" );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999" );
		final TrackInfo[] tags = new TrackInfo[1];
		AssetInfoTask task = new AssetInfoTask( new TrackInfoCallback()
		{
			@Override
			public void onTrackInfo( TrackInfo info )
			{
				tags[0] = info;
			}
		} );
		task.execute( afd );
		task.get( 10, TimeUnit.SECONDS );
		shadowOf( Looper.getMainLooper() ).idle();

		// A positive length shows the bundled asset was found and is not empty, so the tags come
		// from a real descriptor.
		assertTrue( afd.getLength() > 0 );
		assertEquals( "Artist", tags[0].artist );
		assertEquals( "Album", tags[0].album );
		assertEquals( "1999", tags[0].year );
	}
}
