/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with onHandleIntent dispatching on the intent action. Each step records its progress through
 * setStatus, which writes the status both to a field and to shared preferences, so the static
 * query methods can read it from any component. Results and failures go out as broadcasts. A
 * successful load or expand replaces the static current playlist, which a later EXPAND or SAVE
 * then reads. CANCEL is handled in onStartCommand on the main thread, so it can flag the loader or
 * expander while a request is still running.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelriren.laguhitspalingsedih.Playlist.PlaylistExpander;
import com.pelriren.laguhitspalingsedih.Playlist.PlaylistLoader;
import com.pelriren.laguhitspalingsedih.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio308533_PlaylistManager extends IntentService
{
	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Both sides read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The latest loader and expander are kept in fields only so that CANCEL and onDestroy can
	 * reach the one in progress.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	public Audio308533_PlaylistManager()
	{
		super("Audio308533_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save is not cancelled while the status is SAVING, so a save in progress can finish
		// writing. A running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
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
			// CANCEL is caught here because onHandleIntent would see it only after the current
			// request finishes. The intent is still passed to super and queued, and onHandleIntent
			// ignores it there.
			if ("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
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
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAgeMillis = intent
					.getLongExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename fails at once. With a null filename the error broadcast
				// carries no FILENAME extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals discards the result, even a playlist that
					// loaded fully, and reports CANCELLED_LOADING instead.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							// We've loaded the playlist.
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// On success no further setStatus call is made, so the status
								// stays FRESH as set by loadPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is NOT_FOUND, STALE or ERROR_LOADING.
							broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				Playlist p = null;
				// The static playlist is read once, so every later step of this request works on
				// the same source, even if another thread replaces currentPlaylist.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Callers must supply all four array resource ids. A missing extra gives 0.
					final int filesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. If the flag is set, savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) &&
						intent.getBooleanExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// This cancellation check runs before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The expander is stored in the field before the build, so a
								// CANCEL that arrives during addTracks or build can reach it. The
								// modes and activity class are copied from the source playlist.
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.loadMode = sourcePlaylist.loadMode;
									expander.shuffleMode = sourcePlaylist.shuffleMode;
									expander.repeatMode = sourcePlaylist.repeatMode;
									expander.activityClassName = sourcePlaylist.activityClassName;
									p = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during the build takes priority over any playlist it returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						// We've expanded the playlist.
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves
						// from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or expanded yet, so there is nothing to expand.
					// The error broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.action.SAVE".equals(action)) {
				// If no current playlist exists, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns a playlist only when it is fresh. Otherwise it returns null, with the status set to
	 * STALE, NOT_FOUND, CANCELLED_LOADING or ERROR_LOADING, and onHandleIntent reads that status
	 * to choose the broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				final long then = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is then minus the saved timestamp. For example, a timestamp 3600000 ms
					// before then, with the default max of 86400000, is fresh. A timestamp after
					// then gives a negative age, which is treated as stale. A max of zero or less
					// turns the age check off.
					final long millisecs = then - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((millisecs >= 0) && (millisecs <= maxAgeMillis))) {
						p = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						p = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				p = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Rejects a null playlist and a null or empty filename. Both these and an IOException fall
	 * through to the ERROR_SAVING report at the end.
	 */
	private void savePlaylist(final Playlist p, final String filename)
	{
		if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from an earlier load, so a later cancel reaches the
			// save instead.
			loader = new PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here skips the error report after the if block.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// The status is persisted so that other components can query it.
	private void setStatus(final PlaylistStatus status)
	{
		// The field feeds broadcastError. commit writes synchronously, so getStatus in another
		// component sees the new value once this returns.
		this.status = status;
		final SharedPreferences prefs =
			getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value.
	 */
	static PlaylistStatus getStatus(final ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			c.getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they need only a context, not a running service
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper c)
	{
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper c)
	{
		final PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper c)
	{
		final PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The STATUS extra is taken from the field when this is called, so callers must call setStatus
	 * first, as every caller here does.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
}
