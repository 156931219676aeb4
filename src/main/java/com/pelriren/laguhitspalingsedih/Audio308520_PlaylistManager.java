package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class provides services for handling playlist files: loading,
 * expanding, and saving them.
 */
public class Audio308520_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of this service. LOAD and EXPAND replace it only on success, and
	 * EXPAND and SAVE read it, so an EXPAND or SAVE sent before any load finds null.
	 */
	private static Playlist currentPlaylist;
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	static Playlist getPlaylist() { return currentPlaylist; }

	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND on this service
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	
	public Audio308520_PlaylistManager()
	{
		super("Audio308520_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// If the current loader is still working, cancel it,
		// unless it is currently saving a playlist to a file.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving())
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// If the current builder is still working, cancel it.
		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
			{
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// CANCEL is handled here on the main thread because intents reach onHandleIntent one
			// at a time, so a queued cancel would only run after the job it should stop.
			if ("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.action.CANCEL".equals(action))
			{
				// Set a flag that loading and/or expanding a playlist was canceled
				// and then stop the service.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (builder != null)
				{
					builder.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued by super, but onHandleIntent has no branch for that
		// action, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.action.LOAD".equals(action))
			{
				// Set initial status.
				setStatus(PlaylistStatus.LOADING);

				// Load a playlist file.
				final String fileOrUrl = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
				// The default of 1000 * 60 * 60 * 24 = 86,400,000 ms allows data up to one day
				// old.
				final long maxAgeMillis = intent.getLongExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

				if (fileOrUrl == null || "".equals(fileOrUrl)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileOrUrl, null);
					return;
				}

				// Load the playlist.
				Playlist playlist = loadPlaylist(fileOrUrl, maxAgeMillis);

				// If loading was canceled, broadcast an error and return.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(builder != null && builder.isCancelled()))
				{
					// Checked after loading returns, so a cancel wins even over a successful load:
					// the playlist is dropped and currentPlaylist is left unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileOrUrl, null);
					return;
				}

				if (playlist != null) {
					// Broadcast that the playlist was loaded.
					if (playlist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Set the loaded playlist to be the current (static) playlist.
						currentPlaylist = playlist;

						// currentPlaylist is set before the broadcast goes out, so receivers that
						// read it see the new playlist. The status stays FRESH.
						broadcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", fileOrUrl);
						sendBroadcast(broadcast);
					}
				}
				else	// broadcast error retrieving playlist
				{
					final Intent broadcast = new Intent();
					broadcast.setAction("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist last set, such as STALE or NOT_FOUND, or
					// ERROR_LOADING if the loader reported failed.
					broadcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", fileOrUrl);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.action.EXPAND".equals(action))
			{
				// Set initial status.
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expanding so that error broadcasts can still name the playlist
				// when no expanded playlist is produced.
				String expandedPlaylistId = playlist.id;
				// All four resource ids must be supplied. 0 is never a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filePathsResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descrResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String expandedPlaylistFilename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveExpandedPlaylist = "".equals(expandedPlaylistFilename) == false && intent.getBooleanExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Expand the playlist.
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					// Expand it.
					if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// Build the playlist.
							builder = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (builder != null)
							{
								final String[] filePaths = r.getStringArray(filePathsResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descrs = r.getStringArray(descrResId);
								final String[] trackTypes = r.getStringArray(trackResId);
								final Playlist.PlaylistExpander expander = builder;
								// The expanded playlist inherits the path rules, the exclusions
								// and the priority of the playlist being expanded.
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.activityClassName = playlist.activityClassName;
								expandedPlaylist = expander.addTracks(filePaths, titles, descrs, trackTypes).build();
							}
						}
					}
				}

				// If expanding was canceled, broadcast an error and return.
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					// Broadcast that the playlist was expanded.
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Set the expanded playlist to be the current playlist
						// (the static member variable).
						currentPlaylist = expandedPlaylist;

						broadcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);
					}

					// The save runs after PLAYLIST_EXPANDED is sent, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist)
					{
						savePlaylist(expandedPlaylist, expandedPlaylistFilename);
					}
				}
				else	// broadcast error building playlist
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			}
			else if ("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.action.SAVE".equals(action))
			{
				// Set initial status.
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist to a file.
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Loads a playlist file. If maxAgeMillis is positive and the loaded data
	 * is older than that, no playlist is returned and the status is STALE.
	 * 
	 * @param fileOrUrl the playlist file to load
	 * @param maxAgeMillis the maximum age of the loaded data, or 0 for any age
	 * @return the playlist or null (if loading failed or the data is stale)
	 */
	private Playlist loadPlaylist(String fileOrUrl, long maxAgeMillis)
	{
		// Load the playlist.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started. For example, with the default limit, data stamped 25 h earlier
				// (90,000,000 ms) is STALE. A timestamp in the future gives a negative age, which
				// counts as stale unless maxAgeMillis <= 0.
				final long nowMillis = System.currentTimeMillis();
				loader.load(this, fileOrUrl);
				// Returns null. A failed load sets ERROR_LOADING; a cancelled one leaves LOADING.
				if (loader.isCancelled() || loader.isFailed())
				{
					if (loader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long age = nowMillis - loader.timestamp;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
				{
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field here means onDestroy sees this loader while the status is
		// SAVING and leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		} else {
			return;
		}

		// Broadcast that the playlist has been saved.
		final Intent broadcast = new Intent();
		broadcast.setAction("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	
	// Convenience methods.
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so readStatus in other components sees the new value at
		// once. Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return value;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last status set even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean value = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			value = true;
		}
		
		return value;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean value = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			value = true;
		}
		
		return value;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean value = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			value = true;
		}
		
		return value;
	}
	
	/**
	 * STATUS is always included. FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String expandedPlaylistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
		}
		if (expandedPlaylistId != null) {
			broadcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
		}
		
		sendBroadcast(broadcast);
	}
}
