/*
 * Loads a playlist from a file, expands the cached playlist with tracks taken from string-array
 * resources, and saves it back, with each request run one at a time on the IntentService worker
 * thread through onHandleIntent. Results go out as broadcasts in CATEGORY_DEFAULT: loaded, not
 * loaded, expanded, saved, or an error carrying the current status name. A static playlist field
 * holds the result of a load or expand and is the input to expand and save, so a load or
 * setPlaylist must come before those. Each status change is written to private SharedPreferences
 * so other components can query it through the static helpers. A cancel intent is handled on the
 * main thread and sets flags that the worker checks after loading or expanding.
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

/**
 * This class processes playlist load, expand and save requests in a background thread.
 */
public class Audio308527_PlaylistManager extends IntentService {
	/**
	 * Static, so it lives as long as the process rather than one service instance; written by
	 * load, expand and setPlaylist, read by expand and save.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread for each load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced for each expand request and cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL on the main thread and read by the worker after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; it starts as UNKNOWN for each new
	 * service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String ACTION_LOAD = "com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name that getStatus reads back.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	public Audio308527_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio308527_PlaylistManager");
	}

	/** Caches the selected playlist */
	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** Returns the cached playlist */
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel pending file I/O, except while a playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, before queuing, because queued intents only reach onHandleIntent
		// after the current request has finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent matches none of its actions and
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent responseIntent = null;
		String action;

		if (intent == null) {
			return;
		}

		action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day

			// A missing or empty filename fails before any file I/O; for a null name the error
			// broadcast carries no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked after the load and takes precedence, so a playlist that did
			// load is dropped and not cached.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (playlist != null) {
				if (playlist != null) {
					responseIntent = new Intent();
					responseIntent.setAction(ACTION_PLAYLIST_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Cached so that later expand and save requests work on this playlist.
					loadedPlaylist = playlist;
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(responseIntent);
				}
			}
			else {
				responseIntent = new Intent();
				responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status can be STALE, NOT_FOUND or ERROR_LOADING. It is ERROR_LOADING if the
				// loader failed without throwing.
				responseIntent.putExtra(EXTRA_STATUS, status.name());
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(responseIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Local snapshot, so a concurrent setPlaylist does not change the playlist partway
			// through this request.
			Playlist playlistToExpand = loadedPlaylist;
			String playlistId = null;

			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check: !"".equals(null) is true, so saving follows
			// the extra, and savePlaylist then rejects the null name and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;

			if (cancelled) {
				// Reported here, and nothing further is done for this request.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			else if (playlistToExpand != null) {
				Resources r = getResources();

				if (r != null) {
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
					if (expander != null) {
						String[] itemFilenames = r.getStringArray(filesResId);
						String[] itemTitles = r.getStringArray(titlesResId);
						String[] itemDescriptions = r.getStringArray(descriptionsResId);
						String[] itemTrackTypes = r.getStringArray(trackTypesResId);

						// The modes and activity class name are copied so the expanded playlist
						// keeps the cached playlist's settings.
						expander.loadMode = playlistToExpand.loadMode;
						expander.shuffleMode = playlistToExpand.shuffleMode;
						expander.repeatMode = playlistToExpand.repeatMode;
						expander.activityClassName = playlistToExpand.activityClassName;

						// The four resource arrays are handed to addTracks together, and build
						// produces the new playlist.
						expandedPlaylist = expander.addTracks(itemFilenames, itemTitles, itemDescriptions, itemTrackTypes)
																								.build();
					}
				}
			}

			// Checked after building, so a cancelled expand discards its result and leaves the
			// cache unchanged.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				if (expandedPlaylist != null) {
					responseIntent = new Intent();
					responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache is replaced before the optional save, so a later ACTION_SAVE
					// writes the expanded playlist.
					loadedPlaylist = expandedPlaylist;
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(responseIntent);
				}

				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever is cached; if nothing is cached, savePlaylist reports ERROR_SAVING.
			Playlist playlist = loadedPlaylist;

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null, and the
	 * status records STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				long fileCachedMillis = 0;
				long fileAgeMillis = 0;
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					fileCachedMillis = loader.timestamp;
					fileAgeMillis = now - fileCachedMillis;

					// Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms
					// before now, the age exceeds the limit, so the result is STALE and nothing is
					// built. A future timestamp gives a negative age and is also stale. A max age
					// of zero or less turns the check off.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Building happens only after the freshness check passes, so stale files
						// are never turned into playlists.
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success broadcasts SAVED and returns early; a null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader, so onDestroy and a cancel request see this save in
			// progress.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent responseIntent = new Intent();
				responseIntent.setAction(ACTION_PLAYLIST_SAVED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(responseIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit, which writes synchronously, so the status is stored before the broadcast that
	 * usually follows and other components read the new value.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it works from any component without access to the service
	 * instance; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			statusValue = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return statusValue;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Used to tell whether the service is busy reading or building a playlist, based on the last
	 * persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra is whatever setStatus last stored, so callers set the error status before
	 * calling this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}
}
