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
 * Main application service dedicated to managing playlists: loading
 * from cache, expanding and saving.
 */
public class Audio308529_PlaylistManager extends IntentService {

	/**
	 * Actions, broadcasts and extras are matched by exact string, so senders and receivers must
	 * use these same values.
	 */
	private static final String ACTION_LOAD = "com.pelriren.laguhitspalingsedih.Audio308529.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelriren.laguhitspalingsedih.Audio308529.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelriren.laguhitspalingsedih.Audio308529.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelriren.laguhitspalingsedih.Audio308529.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.pelriren.laguhitspalingsedih.Audio308529.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelriren.laguhitspalingsedih.Audio308529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelriren.laguhitspalingsedih.Audio308529.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pelriren.laguhitspalingsedih.Audio308529.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.pelriren.laguhitspalingsedih.Audio308529.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is also written to these preferences, so other components can read it through
	 * getStatus() without binding to the service.
	 */
	private static final String PREFS_NAME = "com.pelriren.laguhitspalingsedih.Audio308529.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Expander that builds the playlist's tracks from resource arrays.
	 * Retained in case we need to abort expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Loader for fetching playlists. Retained in case we need to abort.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Current known status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Currently loaded playlist. Might be <code>null</code> if none loaded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set to <code>true</code> once a cancel request has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist, or <code>null</code> if none loaded.
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Constructs default IntentService.
	 */
	public Audio308529_PlaylistManager() {
		super("Audio308529_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// If loader is running and it's not saving, stop it
    	if (status!=PlaylistStatus.SAVING
    			&& loader!=null
    			&& (loader.isLoading()||loader.isSaving())) {
    		// While saving, the loader field holds the save loader, so it is left running to let
    		// the save finish.
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	// If expander is running, stop it
    	if (expander!=null
    			&& (expander.isPending()||expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    /* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs before the intent is queued, so the worker thread sees the
				// flag while it is still processing earlier work.
				cancelled = true;
				
				// If loader is running, stop it
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				// If expander is running, stop it
				if (expander!=null) {
					expander.cancel();
				}
				
				// The cancel intent is still handed to super below, and onHandleIntent ignores it.
				stopSelf(); // no need to deliver outstanding intents
			}
		}
		
		// Always delegate the deed
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // load playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long cachePeriodMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, cachePeriodMilliseconds);

					// Cancellation is checked after loading, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist!=null) {
						if (playlist!=null) { // loaded successfully
							final Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Announce the filename of the loaded playlist
							currentPlaylist = playlist;
							outIntent.putExtra(EXTRA_FILENAME, filename);
	
							// Broadcast so who knows about it can pick it up
							sendBroadcast(outIntent);
						}
					} else {
						final Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or FRESH if read returned null.
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(outIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Playlists must be loaded before they can be expanded
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio308529_PlaylistManager.getCurrentPlaylist();

				if (playlist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is kept for the error broadcasts after expansion.
					final String playlistId = playlist.id;
					// All four array IDs are required: 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist expanded = null;
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist!=null) { // expand playlist
						final Resources resources = getResources();
						if (resources!=null) {
							// The expander is stored in the field before it runs, so
							// onStartCommand and onDestroy can cancel it from another thread.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander!=null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
					
								// Carry the playlist's properties over to the expanded one
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.activityClassName = playlist.activityClassName;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over any result the expander produced.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Announce the identifier of the new playlist
						currentPlaylist = expanded;
						outIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

						// Broadcast so who knows about it can pick it up
						sendBroadcast(outIntent);

						// The save runs on this same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is loaded, this ends in ERROR_SAVING.
				savePlaylist(Audio308529_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// This is handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads a playlist with specified filename from its cache file.
	 * @param filename the filename of the playlist fetch
	 * @param cachePeriodMilliseconds maximum age in milliseconds of the cached
	 * file; zero or less accepts a cached file of any age
	 * @return the playlist, or <code>null</code> if not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long cachePeriodMilliseconds) {
		Playlist playlist = null;
		// The loader is kept in the field so a cancel request can reach it while open or read is
		// blocking.
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// The time is taken before opening, so age is measured from the start of the load.
				final long now = System.currentTimeMillis();
	
				// Open the cache file first
				loader.load(this, filename);

				// If cancelled or interrupted then don't do any more
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				final long ageThreshold = cachePeriodMilliseconds; // in milliseconds
				
				// Only read the cache file if it is not older than allowed
				final long dateDiff = (now-loader.timestamp);
				// Only a positive threshold is enforced. A timestamp in the future (negative
				// difference) also counts as stale. Example: threshold 86,400,000, file written 25
				// h ago, difference 90,000,000, so STALE.
				if (ageThreshold>0 && (dateDiff<0 || dateDiff>ageThreshold)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.build(this);
					// With a threshold of zero or less, any cached file is read and reported
					// FRESH.
					setStatus(PlaylistStatus.FRESH);				
				}
				
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// The result is null when cancelled, interrupted, stale, missing or failed.
		return playlist;
	}
	
	/**
	 * Saves a playlist. 
	 * @param p
	 * @param filename
	 */
	private void savePlaylist(Playlist p, String filename) {
		// An empty filename is rejected like null. The error broadcast includes the filename only
		// when it is non-null.
		if (p==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. onDestroy checks for SAVING to avoid cancelling it.
			loader = new Playlist.PlaylistLoader(p);
			if (loader!=null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets status of this service.
	 * @param status status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is persisted with commit(), which writes synchronously, so it is visible to
		// getStatus() as soon as this returns and after the service stops.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (prefs!=null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns current or last known status of this service.
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The result is UNKNOWN when no status was ever stored.
		PlaylistStatus crt = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (prefs!=null && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// constant, so renaming PlaylistStatus values breaks stored data.
			crt = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return crt;
	}

	/**
	 * Checks if tracks are being expanded by playlist manager service.
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status, which outlives the service instance.
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if a playlist is being loaded or expanded by playlist manager service.
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING 
		|| status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if a playlist is being saved or expanded by playlist manager service.
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING
		|| status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The broadcast carries the current status, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			outIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(outIntent);
	}
}
