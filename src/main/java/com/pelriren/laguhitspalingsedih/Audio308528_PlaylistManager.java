/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one action intent at a
 * time, and reports each outcome as a broadcast. The finished playlist is kept in a static field,
 * so EXPAND and SAVE act on whatever a LOAD, an earlier EXPAND or setCurrentPlaylist left there.
 * Every status change goes through setStatus, which updates the field and commits it to shared
 * preferences; the static is… helpers read it back from any context. CANCEL is acted on in
 * onStartCommand on the main thread: it flags the running loader or expander as cancelled and
 * stops the service.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio308528_PlaylistManager extends IntentService
{
	/**
	 * Actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL, and senders must build the same
	 * strings.
	 */
	private static final String	ACTION_PREFIX		= "com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.action.";
	
	/**
	 * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	private static final String	BROADCAST_PREFIX	= "com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.";
	
	/**
	 * Unlike the action and broadcast prefixes, this one has no Audio308528 segment, so extra keys
	 * must be matched exactly as written here.
	 */
	private static final String	EXTRA_PREFIX		= "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.";
	
	private static final String	PREFS_NAME			= "com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager";
	
	private static final String	PREF_STATUS			= "STATUS";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
    private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set by CANCEL on the main thread; checked after a load and before an expansion starts.
	 */
	private volatile boolean						cancelled;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so it must be set
	 * before they are called.
	 */
	private volatile PlaylistStatus				status			= PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives a service instance and is shared by every caller of the
	 * static accessors.
	 */
	private static Playlist						currentPlaylist;
	
	// ==========================================================================
	
	public Audio308528_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super( "Audio308528_PlaylistManager" );
	}
	
	// ==========================================================================
	
	static void setCurrentPlaylist( final Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	// ==========================================================================
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// ==========================================================================
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	// ==========================================================================
	
	@Override
	public void onDestroy()
	{
		// a save in progress is not interrupted
		if( status != PlaylistStatus.SAVING && loader != null && ( loader.isLoading() || loader.isSaving() ) )
		{
			// Cancelling works by setting the loader's state directly; the loader is expected to
			// notice it.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	// ==========================================================================
	
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// rather than waiting behind a running LOAD or EXPAND.
		if( intent != null && ( ACTION_PREFIX + "CANCEL" ).equals( intent.getAction() ) )
		{
			cancelled = true;
			if( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if( expander != null )
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued, and reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand( intent, flags, startId );
	}
	
	// ==========================================================================
	
	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			final Intent i;
			
			if( ( ACTION_PREFIX + "LOAD" ).equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 );	// default 1 day
				
				// An empty filename is still added to the error broadcast, because broadcastError
				// leaves out only null.
				if( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );	// null b/c no playlist was loaded
				}
				else
				{
					final Playlist playlist = loadPlaylist( filename, maxAgeMillis );
					
					// Cancellation is tested before the null check, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was built; a cancelled expander left
					// from an earlier EXPAND in this instance also counts.
					if( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist == null )
					{
						// The STATUS extra carries what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i = new Intent();
						i.setAction( BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						i.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
						i.putExtra( EXTRA_PREFIX + "FILENAME", filename );
						sendBroadcast( i );
					}
					else
					{
						if( playlist != null )
						{
							i = new Intent();
							i.setAction( BROADCAST_PREFIX + "PLAYLIST_LOADED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							
							// Published before the broadcast so receivers can fetch it through
							// getCurrentPlaylist.
							setCurrentPlaylist( playlist );
							
							i.putExtra( EXTRA_PREFIX + "FILENAME", filename );
							sendBroadcast( i );
						}
					}
				}
			}
			else if( ( ACTION_PREFIX + "EXPAND" ).equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
				// the playlist used below.
				final Playlist playlist = currentPlaylist;
				if( playlist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return; // --- early exit --- b/c no playlist
				}
				final String playlistId = playlist.id;
				
				// Each id must name a string array resource; the four arrays are passed side by
				// side to addTracks.
				final int arraysResIds = intent.getIntExtra( EXTRA_PREFIX + "FILES_RES_ID", 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_PREFIX + "TITLES_RES_ID", 0 );
				final int descriptionsResId = intent.getIntExtra( EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0 );
				final int trackTypesResId = intent.getIntExtra( EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0 );
				final String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false );
				
				final Playlist expandedPlaylist;
				
				if( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				else
				{
					Resources res = getResources();
					
					if( res != null )
					{
						// A new expander starts from the source id and folder; the modes and
						// activity class copied below carry over to the built playlist.
						expander = new Playlist.PlaylistExpander( playlist.id, playlist.folder );
						if( expander != null )
						{
							final String[] tracks = res.getStringArray( arraysResIds );
							final String[] trackTitles = res.getStringArray( titlesResId );
							final String[] trackDescriptions = res.getStringArray( descriptionsResId );
							final String[] trackTypes = res.getStringArray( trackTypesResId );
							
							// copy the other stuff over to do actual expansion
							expander.loadMode = playlist.loadMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.activityClassName = playlist.activityClassName;
							
							expandedPlaylist = expander.addTracks( tracks, trackTitles, trackDescriptions, trackTypes ).build();
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				
				// As with loading, cancellation is checked first, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if a playlist was built.
				if( expander != null && expander.isCancelled() )	// cancelled expanding
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				else if( expandedPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
				else
				{
					setStatus( PlaylistStatus.EXPANDED );
					
					if( expandedPlaylist != null )
					{
						i = new Intent();
						i.setAction( BROADCAST_PREFIX + "PLAYLIST_EXPANDED" );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						
						i.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id );
						
						// Set before the broadcast, so receivers see the expanded playlist.
						setCurrentPlaylist( expandedPlaylist );
						
						sendBroadcast( i );
					}
					
					// The save runs on the same worker thread after the broadcast, so status moves
					// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if( saveAfterExpanding )
					{
						savePlaylist( expandedPlaylist, filename );
					}
				}
			}
			else if( ( ACTION_PREFIX + "SAVE" ).equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
				// Saves whatever is current; with no current playlist this ends in ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if( ( ACTION_PREFIX + "CANCEL" ).equals( action ) )
			{
				// cancelling is done in onStartCommand()
			}
		}
	}
	
	// ==========================================================================
	
	private Playlist loadPlaylist( final String filename, final long maxAgeMillis )
	{
		// Each load replaces the loader field, so a later CANCEL reaches this loader rather than
		// an older one.
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if( loader != null )
		{
			try
			{
				// Taken before the load, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				
				loader.load( this, filename );
				
				// On cancellation the status stays LOADING here; the caller then sees
				// loader.isCancelled() and sets CANCELLED_LOADING.
				if( loader.isCancelled() || loader.isFailed() )
				{
					if( loader.isFailed() )
					{
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
					return null;
				}
				else
				{
					long age = now - loader.timestamp;
					
					// a negative age or one beyond maxAgeMillis counts as stale; maxAgeMillis <= 0 disables the check
					if( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = loader.build( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch( final FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( final IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	// ==========================================================================
	
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			
			// Replaces the loader field with a saving loader; onDestroy leaves it running while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader != null )
			{
				try
				{
					loader.save( this, filename );
					
					setStatus( PlaylistStatus.SAVED );
					
					final Intent i = new Intent();
					i.setAction( BROADCAST_PREFIX + "PLAYLIST_SAVED" );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					i.putExtra( EXTRA_PREFIX + "FILENAME", filename );
					sendBroadcast( i );
					
					// Skips the error path below, which every other route reaches.
					return;	// --- early exit
				}
				catch( final IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	// ==========================================================================
	
	private void setStatus( final PlaylistStatus status )
	{
		this.status = status;
		
		// the status is also stored in shared prefs so it can be read from other threads via readStatus()
		final SharedPreferences sharedPrefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if( sharedPrefs != null )
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if( editor != null )
			{
				editor.putString( PREF_STATUS, status.name() );
				// commit writes synchronously, so the stored status is current before the
				// following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	// ==========================================================================
	
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if( sharedPrefs != null && sharedPrefs.contains( PREF_STATUS ) )
		{
			// The stored string comes from name(), so valueOf maps it back; a name not in
			// PlaylistStatus would make valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return status;
	}
	
	// ==========================================================================
	
	/**
	 * Note: This is static & reads the status from shared prefs.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}
	
	// ==========================================================================
	
	/**
	 * Note: This is static & reads the status from shared prefs.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// ==========================================================================
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		// Reads the stored status, like the helpers above, so it works without a service instance.
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	// ==========================================================================
	
	// broadcasts the current status as an error, with the filename and playlist id if known
	private void broadcastError( String filename, String playlistId )
	{
		final Intent i = new Intent();
		i.setAction( BROADCAST_PREFIX + "ERROR" );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		// Sends whatever status the caller set last, which is why each error path calls setStatus
		// first.
		i.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
		
		if( filename != null )
		{
			i.putExtra( EXTRA_PREFIX + "FILENAME", filename );
		}
		
		if( playlistId != null )
		{
			i.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", playlistId );
		}
		
		sendBroadcast( i );
	}
	
	// ==========================================================================
}
