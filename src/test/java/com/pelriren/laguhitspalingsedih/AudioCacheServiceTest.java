/*
 * Robolectric tests that drive AudioCacheService through its start commands against a local HTTP
 * server that serves a short body for every path. The cache starts helper services instead of
 * doing the work itself, so each test runs them by hand with runStarted. It then polls with
 * waitUntil until the cache state or a broadcast shows the result. The network is faked through
 * the ConnectivityManager shadow, with Wi-Fi as the default.
 */
package com.pelriren.laguhitspalingsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String P = "com.pelriren.laguhitspalingsedih.";
	private static final String SONG = "a short song";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The slow path blocks on this before sending its second half; tearDown releases it so that no
	 * server thread stays waiting.
	 */
	private final CountDownLatch release = new CountDownLatch( 1 );
	/**
	 * Keeps one controller per service class, so later intents go to the same running service, as
	 * they would on a device.
	 */
	private final HashMap<String, ServiceController<? extends Service>> started = new HashMap<String, ServiceController<? extends Service>>();
	private HttpServer server;
	private String tmpDir;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		// Android points java.io.tmpdir at the app's cache folder
		tmpDir = System.setProperty( "java.io.tmpdir", app.getCacheDir().getPath() );
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any ".html" path is served as an HTML page and everything else as audio/mpeg;
			// anHtmlPageIsRefused depends on this.
			exchange.getResponseHeaders().set( "Content-Type", path.endsWith( ".html" ) ? "text/html; charset=utf-8" : "audio/mpeg" );
			// A length of 0 makes the response chunked, so the body can be written in parts.
			exchange.sendResponseHeaders( 200, 0 );
			OutputStream out = exchange.getResponseBody();
			out.write( SONG.getBytes( "UTF-8" ) );
			if ( path.startsWith( "/slow" ) ) {
				// the rest comes once the test lets it
				out.flush();
				try { release.await( 10, TimeUnit.SECONDS ); } catch ( InterruptedException e ) { }
				out.write( SONG.getBytes( "UTF-8" ) );
			}
			out.close();
		} );
		// Each exchange gets its own thread, so a held slow response does not block other
		// requests.
		server.setExecutor( Executors.newCachedThreadPool() );
		server.start();
		setNetwork( ConnectivityManager.TYPE_WIFI );
		startCache();
	}

	@After
	public void tearDown()
	{
		release.countDown();
		server.stop( 0 );
		System.setProperty( "java.io.tmpdir", tmpDir );
	}

	private void setNetwork( int type )
	{
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED );
		shadowOf( (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( info );
	}

	private void startCache()
	{
		controller = Robolectric.buildService( AudioCacheService.class ).create();
		// The service is reached through the binder's weak reference, while the controller keeps
		// it alive.
		cache = (AudioCacheService) ( (ServiceBinder) controller.get().onBind( new Intent() ) ).serviceReference.get();
	}

	private String url( String path )
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start( String action, String extra, String value )
	{
		// Runs startCommand with flags 0 and start id 1; the names follow the layout P +
		// "AudioCache.action." + action and P + "extra." + extra.
		controller.withIntent( new Intent( P + "AudioCache.action." + action ).putExtra( P + "extra." + extra, value ) ).startCommand( 0, 1 );
	}

	/** Runs the next service the cache started, with its intent parcelled as the system does */
	@SuppressWarnings( "unchecked" )
	private void runStarted() throws Exception
	{
		// getNextStartedService removes the intent from the queue, so each call runs the next
		// service the cache started.
		Intent intent = shadowOf( app ).getNextStartedService();
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel( parcel, 0 );
		parcel.setDataPosition( 0 );
		// The service receives a copy read back from the parcel, so everything the cache puts in
		// the intent has to survive parcelling.
		intent = Intent.CREATOR.createFromParcel( parcel );
		String name = intent.getComponent().getClassName();
		if ( !started.containsKey( name ) ) {
			started.put( name, Robolectric.buildService( (Class<? extends Service>) Class.forName( name ) ).create() );
		}
		started.get( name ).withIntent( intent ).startCommand( 0, 1 );
	}

	private void waitUntil( Callable<Boolean> done ) throws Exception
	{
		// Polls up to 1000 rounds about 10 ms apart, roughly ten seconds, idling the main looper
		// each round so that posted results and broadcasts are handled.
		for ( int i = 0; i < 1000 && !done.call(); i++ ) {
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		assertTrue( done.call() );
	}

	private List<Intent> broadcasts( String action )
	{
		List<Intent> found = new ArrayList<Intent>();
		for ( Intent intent : new ArrayList<Intent>( shadowOf( app ).getBroadcastIntents() ) ) {
			if ( ( P + action ).equals( intent.getAction() ) ) {
				found.add( intent );
			}
		}
		return found;
	}

	@Test
	public void downloadLandsInTheCacheFolderAndDeleteRemovesIt() throws Exception
	{
		String uri = url( "/song.mp3" );
		start( "DOWNLOAD", "FROM_URI", uri );
		// Runs the download service the cache started for this uri.
		runStarted();
		waitUntil( () -> cache.getStatus( uri ) == CacheItem.CacheState.DOWNLOADED );
		File file = new File( cache.getPath( uri ) );
		// Downloads go to the audio folder inside the app's cache folder.
		assertEquals( new File( app.getCacheDir(), "audio" ), file.getParentFile() );
		assertEquals( SONG, new String( Files.readAllBytes( file.toPath() ), "UTF-8" ) );
		assertTrue( cache.isCached( uri ) );
		List<String> states = new ArrayList<String>();
		for ( Intent intent : broadcasts( "AudioCache.broadcast.STATUS_CHANGE" ) ) {
			states.add( intent.getStringExtra( P + "extra.STATUS" ) );
		}
		// Each state change is broadcast once, in this order.
		assertEquals( Arrays.asList( "QUEUED", "DOWNLOADING", "DOWNLOADED" ), states );
		assertEquals( file.getPath(), broadcasts( "AudioCache.broadcast.DOWNLOADING" ).get( 0 ).getStringExtra( P + "extra.TO_PATH" ) );
		assertEquals( uri, broadcasts( "AudioCache.broadcast.DOWNLOADED" ).get( 0 ).getStringExtra( P + "extra.FROM_URI" ) );

		// already cached: no new download
		start( "DOWNLOAD", "FROM_URI", uri );
		assertEquals( 1, broadcasts( "AudioCache.broadcast.ALREADY_IN_CACHE" ).size() );
		assertNull( shadowOf( app ).peekNextStartedService() );

		// a cached file is deleted offline too
		setNetwork( -1 );
		start( "DELETE", "FROM_URI", uri );
		// Unlike the download, deleting needs no runStarted: the cache does it itself.
		waitUntil( () -> !broadcasts( "AudioCache.broadcast.DELETED" ).isEmpty() );
		assertFalse( file.exists() );
		assertFalse( cache.isCached( uri ) );
		assertEquals( file.getPath(), broadcasts( "AudioCache.broadcast.DELETED" ).get( 0 ).getStringExtra( P + "extra.TO_PATH" ) );
	}

	@Test
	public void cancelStopsTheDownload() throws Exception
	{
		String uri = url( "/slow.mp3" );
		start( "DOWNLOAD", "FROM_URI", uri );
		runStarted();
		// Waiting here means the first half has arrived and the server is holding the rest.
		waitUntil( () -> cache.getStatus( uri ) == CacheItem.CacheState.DOWNLOADING );
		cache.cancelDownload( uri );
		// Cancelling starts a service of its own, which runs here before the server is released.
		runStarted();
		// Unblocks the held response so the download thread returns from its read.
		release.countDown();
		waitUntil( () -> cache.getStatus( uri ) == CacheItem.CacheState.CANCELLED );
		assertFalse( new File( cache.getPath( uri ) ).exists() );
		// Neither the finished file nor the partial .part file may remain.
		assertFalse( new File( cache.getPath( uri ) + ".part" ).exists() );
	}

	@Test
	public void anHtmlPageIsRefused() throws Exception
	{
		String uri = url( "/page.html" );
		start( "DOWNLOAD", "FROM_URI", uri );
		runStarted();
		waitUntil( () -> cache.getStatus( uri ) == CacheItem.CacheState.ERROR );
		assertFalse( new File( cache.getPath( uri ) ).exists() );
		// The ERROR broadcast's FILE extra names the refused content type.
		assertTrue( broadcasts( "AudioCache.broadcast.ERROR" ).get( 0 ).getStringExtra( P + "extra.FILE" ).contains( "text/html" ) );
		// The page is refused before any FileDownloader download broadcast.
		assertTrue( broadcasts( "FileDownloader.broadcast.DOWNLOADING" ).isEmpty() );
	}

	@Test
	public void aMapSavedUnderItsNameLoadsBackWithTheSameItems() throws Exception
	{
		String uri = url( "/song.mp3" );
		// nothing saved yet: an empty map, whose name later saves use
		start( "LOAD_CACHE", "FILENAME", "a.dat" );
		runStarted();
		waitUntil( () -> !broadcasts( "AudioCache.broadcast.LOADED" ).isEmpty() );
		// These three setters fill the entry that the saved map should hold.
		cache.setPath( uri, "/x/song" );
		cache.setCached( uri, true );
		cache.setStatus( uri, CacheItem.CacheState.DOWNLOADED );

		// Destroying the cache starts the saver service, which the next line runs.
		controller.destroy();
		runStarted();
		waitUntil( () -> !broadcasts( "AudioCacheSaver.broadcast.SAVED" ).isEmpty() );

		// A new service instance starts empty, so the entry can only come from the file.
		startCache();
		start( "LOAD_CACHE", "FILENAME", "a.dat" );
		runStarted();
		// The entry appears once the loader service has read the file.
		waitUntil( () -> cache.contains( uri ) );
		assertEquals( "/x/song", cache.getPath( uri ) );
		assertTrue( cache.isCached( uri ) );
		assertEquals( CacheItem.CacheState.DOWNLOADED, cache.getStatus( uri ) );
	}

	@Test
	public void networkStateGatesTheDownload() throws Exception
	{
		assertTrue( NetworkState.isWifiConnected() );
		setNetwork( ConnectivityManager.TYPE_MOBILE );
		assertTrue( NetworkState.isConnected() );
		assertFalse( NetworkState.isWifiConnected() );

		setNetwork( -1 );
		start( "DOWNLOAD", "FROM_URI", url( "/song.mp3" ) );
		assertFalse( NetworkState.isConnected() );
		// Offline, the download request starts no service.
		assertNull( shadowOf( app ).peekNextStartedService() );
	}
}
