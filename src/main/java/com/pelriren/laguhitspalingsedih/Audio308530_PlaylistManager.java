/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome through broadcasts. Every request first records a status through setStatus, which writes
 * it both to a field and to shared preferences, so other components can poll it with the static
 * helpers. A loaded or expanded playlist is kept in a static field that is shared across service
 * instances and read back by the EXPAND and SAVE actions, so a LOAD or a setCurrentPlaylist call
 * must come before them. Cancellation is taken on the main thread in onStartCommand and checked by
 * the worker after each long step.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Loads, expands and saves playlists, reporting progress through broadcasts
 * and a status value kept in shared preferences.
 */
public class Audio308530_PlaylistManager extends IntentService
{

	/**
	 * The worker thread writes these and the main thread reads them in onStartCommand and
	 * onDestroy, hence volatile; store is replaced on every load and every save.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a CANCEL intent it is never cleared in this class, so later LOAD and EXPAND
	 * requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is what the EXPAND and SAVE actions operate
	 * on.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio308530_PlaylistManager()
	{
		super("Audio308530_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish so the file is not cut off, but a pending or running
		// expansion is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			// a save in progress is left to finish
			
			if (store != null) {
				if (store.isLoading() || store.isSaving()) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent only sees intents in queue order,
			// after the running request ends; setting the flags now lets the running request
			// notice them.
			if ("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.action.CANCEL".equals(action)) {
	        	this.cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	            stopSelf();
			}
		}
		// A CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is one day; a value of zero or less turns off the age
				// check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					// no file specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null check so that a cancelled load reports
				// CANCELLED_LOADING, not a not-loaded broadcast.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist == null) {
					final Intent bcast = new Intent();
					bcast.setAction("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells the receiver why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
					bcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS", status.name());
					bcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
					return;
				}

				if (playlist != null) {
					final Intent bcast = new Intent();
					bcast.setAction("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// On success the status stays FRESH from loadPlaylist; only the shared
					// playlist is replaced.
					currentPlaylist = playlist;
					{
						bcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcast);
					}
				}
			} else if ("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				final String oldPlaylistId;
				Playlist newPlaylist = null;
				// Expansion builds on the current playlist, so without one there is nothing to
				// expand and the request fails.
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int filesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String outputFilename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off, while a null filename still allows it;
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveFile = "".equals(outputFilename) ? false : intent.getBooleanExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The new expander takes the old playlist's id, folder and modes, so the
						// expanded playlist keeps the same identity and settings.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.loadMode = oldPlaylist.loadMode;
							expander.shuffleMode = oldPlaylist.shuffleMode;
							expander.repeatMode = oldPlaylist.repeatMode;
							expander.activityClassName = oldPlaylist.activityClassName;
							// The four resource ids each name a string array; addTracks receives
							// the arrays in matching order.
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the null result so that a cancelled expansion is reported as
				// cancelled, not as an error.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				
				if (newPlaylist != null) {
					final Intent bcast = new Intent();
					bcast.setAction("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced and the broadcast is sent before any save,
					// so listeners can use the expanded playlist at once.
					currentPlaylist = newPlaylist;
					bcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					sendBroadcast(bcast);
				}

				if (saveFile) {
					savePlaylist(newPlaylist, outputFilename);
				}
			} else if ("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The filename may be null or empty; savePlaylist then reports ERROR_SAVING
				// instead of writing.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME"));
			} else if ("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it loaded and is fresh. If the loader cancels, the status
	 * stays LOADING; if it flags an error, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so the time spent reading the file adds
				// nothing to the measured age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long age = now - store.timestamp;
					// A negative age means the stored timestamp is later than now and is treated
					// as stale too; for example, with the one-day default and a timestamp 90000000
					// ms old, the age is 90000000, which exceeds 86400000, so the status becomes
					// STALE and null is returned.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.build(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader that replaces store, so a CANCEL or
			// onDestroy during the save acts on this save.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
			    try {	
			    	store.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					final Intent bcast = new Intent();
					bcast.setAction("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the arguments are invalid or save threw, because the success path
		// returns early.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Stores the status in the field used by broadcastError and in preferences for the static
	 * helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes at once rather than in the background, so a getStatus call made
				// right after a broadcast already reads the new value.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager", MODE_PRIVATE);
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Without a stored status the result is UNKNOWN; setStatus only ever writes enum names, so
		// valueOf finds a matching constant for anything it wrote.
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * These helpers read the stored status rather than the service's field, so they work from any
	 * context without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio308530_PlaylistManager.getStatus(contextWrapper);
		final boolean result = status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio308530_PlaylistManager.getStatus(contextWrapper);
		final boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio308530_PlaylistManager.getStatus(contextWrapper);
		final boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra holds whatever status was last set, so callers set the status before
		// calling this; the filename and playlist id are added only when they are not null.
		bcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcast.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcast);
	}
}
