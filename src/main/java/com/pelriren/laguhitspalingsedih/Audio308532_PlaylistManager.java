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
 * Not intended to provide access to any single playlist. Instead, use {@link com.pelriren.laguhitspalingsedih.Audio308532_PlaylistManager#setCurrentPlaylist}
 * and {@link com.pelriren.laguhitspalingsedih.Audio308532_PlaylistManager#getCurrentPlaylist} to distribute the current playlist.<br /><br />
 * 
 * Extends {@link android.app.IntentService} so that loading, expanding and saving playlists
 * run off the main thread; the results are reported by sending a broadcast.
 */
public class Audio308532_PlaylistManager extends IntentService {

	// Customize the broadcast receivers in your Activity to respond if you need them. Otherwise, just ignore them.
	public final static String
		// Incoming
		ACTION_CANCEL = "com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.action.CANCEL",
		ACTION_LOAD = "com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.action.SAVE",
		// Outgoing
		BROADCAST_PLAYLIST_LOADED = "com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = "com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.ERROR";
	// Parameters
	public final static String
		// Paths/filenames
		EXTRA_FILENAME = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS",
		// Data
		EXTRA_TITLES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_URLS_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		// Instructions
		EXTRA_SAVE_AFTER_EXPANDING = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Prefs
	public final static String
		PREFS_PLAYLISTS = "com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager",
		PREF_STATUS = "STATUS";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the service's worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistLoader
		loader;
	private volatile Playlist.PlaylistExpander
		expander;
	private volatile PlaylistStatus
		status;
	private volatile boolean
		cancelled;

	/**
	 * Only the field starts as UNKNOWN. The stored preference changes only through setStatus, so
	 * getStatus still returns whatever an earlier instance last saved.
	 */
	public Audio308532_PlaylistManager() {
		super(Audio308532_PlaylistManager.class.getSimpleName()); // for debugging
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is writing under SAVING is left to finish. Any other active read or write
		// is marked CANCELLED before the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		} // else let it save
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent joins the worker queue, so CANCEL takes effect
			// while another action is running instead of waiting behind it. The flag is never
			// reset, so any later LOAD or EXPAND handled by this same instance reports
			// cancellation.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// try to load a playlist from filesystem
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms, or 24 h. A value of 0 or less turns off the age
				// check in loadPlaylist.
				final long
					maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns and takes priority over a
					// loaded playlist. The playlist is then dropped and FRESH is overwritten with
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// user interrupted
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// success
						if (playlist != null) {
							currentPlaylist = playlist;
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						} else {
							// failed
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// EXTRA_STATUS carries the reason loadPlaylist recorded, such as STALE
							// or NOT_FOUND, so receivers can tell the failure cases apart.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// compile a new playlist from app resources
				setStatus(PlaylistStatus.EXPANDING);
				Resources r;
				Playlist current = null, playlist = null;
				String
					filename = "";
				int
					titles = 0,
					urls = 0,
					descriptions = 0,
					trackTypes = 0;
				boolean
					saveAfterExpanding = false;
				// Expanding needs an existing current playlist for its id, name, baseUrl and
				// flags. Only the track lists come from resources.
				current = Audio308532_PlaylistManager.currentPlaylist;
				if (current == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Each id defaults to 0 when its extra is missing. All four must name
					// string-array resources, or getStringArray below throws.
					titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					urls = intent.getIntExtra(EXTRA_URLS_RES_ID, 0);
					descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. With the flag set, savePlaylist then
					// rejects it and broadcasts ERROR_SAVING.
					saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// user interrupted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.folder);
							if (expander != null) {
								String[]
									titleList,
									urlList,
									descriptionList,
									trackTypeList;
								titleList = r.getStringArray(titles);
								urlList = r.getStringArray(urls);
								descriptionList = r.getStringArray(descriptions);
								trackTypeList = r.getStringArray(trackTypes);
								expander.loadMode = current.loadMode;
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								expander.activityClassName = current.activityClassName;
								// addTracks takes urls first, then titles, descriptions and types,
								// which is not the order the arrays were fetched in.
								playlist = expander.addTracks(urlList, titleList, descriptionList, trackTypeList).build();
							}
						}
					}
					// A cancel that arrives during setTracks is reported as CANCELLED_EXPANDING
					// even if the expander produced a playlist.
					if (expander != null && expander.isCancelled()) {
						// user interrupted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						if (playlist == null) {
							// failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, current.id);
						} else {
							// success
							setStatus(PlaylistStatus.EXPANDED);
							// The current playlist is replaced and EXPANDED is broadcast before
							// saving. A failed save afterwards sends its own ERROR broadcast but
							// does not undo this.
							currentPlaylist = playlist;
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
							if (saveAfterExpanding) {
								// do the save within the same service call
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save a copy of the current playlist to fs
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever the current playlist is at this moment. A null playlist or
				// an empty or missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// bail
			}
		}
	}

	/*
	 * Load, Expand, Save
	 */

	/**
	 * Load a stored playlist, if one exists and is "fresh enough."
	 * @param filename The name of the file to load
	 * @param maxAgeMillis How recently the file must have been written.
	 * @return The loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before read, so the time spent reading does not count toward
				// the file's age.
				long
					currentTime = System.currentTimeMillis(),
					timeSinceLastWrite;
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// load cancelled / error reading stream, act as if file doesn't exist
					setStatus(PlaylistStatus.NOT_FOUND);
				} else {
					timeSinceLastWrite = currentTime - loader.timestamp;
					// A negative age, meaning a write time in the future, counts as stale.
					// Example: with maxAge 86400000, a file written 90000000 ms ago is STALE.
					if (maxAgeMillis <= 0 || (timeSinceLastWrite >= 0 && timeSinceLastWrite <= maxAgeMillis)) {
						// fresh enough
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is a normal outcome. It yields a null playlist with NOT_FOUND and
				// no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { // error reading the file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to app-private storage.
	 * @param playlist The playlist to save
	 * @param filename The name of the file to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set again here because EXPAND calls this method directly, skipping the
			// SAVE branch.
			setStatus(PlaylistStatus.SAVING);
			// The write loader replaces the field so that CANCEL and onDestroy act on the write.
			// onDestroy leaves it running under SAVING; CANCEL does not.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returning here skips the error tail. Invalid arguments and IOException both fall
				// through to ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * Helpers
	 */

	/**
	 * Companion to {@link com.pelriren.laguhitspalingsedih.Audio308532_PlaylistManager#getStatus}.
	 * @param status The latest status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously on the worker thread, so getStatus called from other
		// components sees the new value at once. Mode 0 is MODE_PRIVATE.
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * This returns UNKNOWN until some instance has called setStatus. The value outlives the
	 * service, so if the process dies mid-action, LOADING, EXPANDING or SAVING stays stored. A
	 * stored name that is not in the enum makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Indicates that the app is busy compiling a playlist from resources.
	 * @param context The calling context
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = getStatus(context) == PlaylistStatus.EXPANDING;
		return expanding;
	}

	/**
	 * Indicates that the app is busy initializing the current {@link Playlist}.
	 * @param context The calling context
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean
			loadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loadingOrExpanding;
	}

	/**
	 * Indicates that the app is busy saving a playlist or compiling one from resources.
	 * @param context The calling context
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean
			savingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return savingOrExpanding;
	}
	
	/**
	 * This reads the status field, so each caller sets the status before calling it. The filename
	 * and id extras are left out when null.
	 */
	private void broadcastError(String filename, String id) {
		final Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(msg);
	}

	/*
	 * STATIC
	 */

	private static Playlist
		currentPlaylist;

	/**
	 * The current playlist is static, so it is shared by every instance and outlives the service.
	 * LOAD and EXPAND replace it on success.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
