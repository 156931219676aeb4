/*
 * An IntentService that loads, expands and saves playlists on its worker thread when it receives
 * action intents, and reports each outcome as a broadcast. onHandleIntent picks the work by
 * action. LOAD reads a file through a Playlist.PlaylistLoader and checks how old it is. EXPAND
 * builds a new playlist from the current one plus string-array resources through a
 * Playlist.PlaylistExpander. SAVE writes the current playlist to a file. The playlist last loaded
 * or expanded is kept in a static field that EXPAND and SAVE read back. Each setStatus call also
 * writes the status to private shared preferences, so the static helpers can read it from any
 * context. CANCEL intents are caught in onStartCommand on the main thread and set flags that the
 * running work checks.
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

public class Audio308531_PlaylistManager extends IntentService {

	/**
	 * Every broadcast sent here uses one of these actions plus the DEFAULT category. ERROR and
	 * NOT_LOADED broadcasts carry the STATUS extra as the enum name.
	 */
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
		"com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
		"com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
		"com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
		"com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
		"com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_MANAGER_DEFAULT_CATEGORY =
		"android.intent.category.DEFAULT";

	private static final String PLAYLIST_MANAGER_PREFERENCES =
		"com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager";

	/**
	 * LOAD and EXPAND are private while SAVE and CANCEL are public, so other classes can name only
	 * the last two constants directly.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_LOAD =
		"com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE =
		"com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND =
		"com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL =
		"com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.action.CANCEL";

	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long. Zero or a negative value turns off the age check in loadPlaylist, and an
	 * absent extra falls back to one day.
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the FILENAME extra is an empty string. When FILENAME is absent the flag still
	 * applies, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Holds the value last passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save, so after a save it refers to the loader that did the
	 * saving. onDestroy and onStartCommand cancel through whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * handled by the same instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	/*
	 * Last loaded or expanded playlist, shared with clients
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced only after a successful load or expand, and read back as the input for EXPAND and
	 * SAVE.
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist()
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
		// While the status is SAVING the loader is not cancelled, so a save in progress is left to
		// finish when the service is destroyed. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				// loading or parsing
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// requesting or parsing
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// long load or expand is still running on the worker thread. The intent still goes to
		// super and later reaches onHandleIntent, which ignores it.
		boolean isCancel = false;
		if (intent != null)
		{
			final String action = intent.getAction();
			isCancel = PLAYLIST_MANAGER_ACTION_CANCEL.equals(action);
			if (isCancel)
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf with no start id ends the service, which runs onDestroy and its
				// cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist playlist;
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
			{
				// LOADING is stored before any validation, so status readers see it for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				final long maxAgeInMilliSecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				// A missing or empty name fails at once, and no loader is created.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				}
				else
				{
					playlist = loadPlaylist(fileName, maxAgeInMilliSecs);
					// A CANCEL received during the load wins over whatever the load produced. Even
					// a built playlist is then dropped and never becomes current.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					}
					else if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(PLAYLIST_MANAGER_DEFAULT_CATEGORY);
								// The playlist becomes current before the broadcast is sent, so a
								// receiver that calls getPlaylist sees the new one.
								setPlaylist(playlist);
								broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// Reached for a stale, missing or unreadable file, and the STATUS
							// extra tells the client which. For example, a file saved two days ago
							// under the one-day default arrives as STALE.
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(PLAYLIST_MANAGER_DEFAULT_CATEGORY);
							broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current shared playlist, so a LOAD or an earlier EXPAND
				// must have succeeded first. Otherwise the result is ERROR_EXPANDING with neither
				// a file name nor an id.
				final Playlist playlistToBeExpanded = getPlaylist();
				if (playlistToBeExpanded != null)
				{
					String expandedPlaylistId = playlistToBeExpanded.id;

					playlist = null;

					// All four ids must name string-array resources. A missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					boolean shouldSave = "".equals(fileName) ? false : intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					// This check runs before any expander is created, so a cancel that is already
					// pending skips the resource reads entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistToBeExpanded.id);
						return;
					}
					else if (playlistToBeExpanded != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander takes the current playlist's id and folder and copies
							// its load, shuffle and repeat modes and its activity class name, so
							// it starts from the same settings.
							expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.folder);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.loadMode = playlistToBeExpanded.loadMode;
								expander.shuffleMode = playlistToBeExpanded.shuffleMode;
								expander.repeatMode = playlistToBeExpanded.repeatMode;
								expander.activityClassName = playlistToBeExpanded.activityClassName;
								// build returns the new playlist or null, and a null result is
								// reported below as ERROR_EXPANDING.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the null test, so a cancelled expander's result is discarded
					// even when build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, expandedPlaylistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, expandedPlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(PLAYLIST_MANAGER_DEFAULT_CATEGORY);
							setPlaylist(playlist);
							broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast on the same worker thread.
						// It moves the status to SAVING and then to SAVED or ERROR_SAVING.
						if (shouldSave)
						{
							savePlaylist(playlist, fileName);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
			{
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				playlist = getPlaylist();
				savePlaylist(playlist, fileName);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
			{
				// handled by onStartCommand
			}
		}
	}

	/**
	 * Reads the last status stored by the PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Reads the stored value rather than the instance field, so no reference to the service is
		// needed. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Determines if the PlaylistManager is currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the PlaylistManager is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING)
		{
			result = true;
		}
		else if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Determines if the PlaylistManager is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING)
		{
			result = true;
		}
		else if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result = null;
		// A fresh loader is made for each load and replaces any earlier one, so the cancel paths
		// reach the current operation.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// now is taken before the read, so the time spent loading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load leaves the status as LOADING and returns null; a failed load
				// sets ERROR_LOADING and returns null.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Under the default limit of 86400000, a timestamp 90000000 ms old gives STALE
					// and no playlist is built. An age of exactly 86400000 is still FRESH because
					// the test is strictly greater.
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0)
					{
						// there is a time limit
						if (age < 0 || age > maxAgeMillis)
						{
							// the timestamp lies in the future or is older than allowed
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							result = loader.build(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else
					{
						// no time limit
						result = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader that also becomes the loader field, so a
			// cancel arriving during the save reaches this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, fileName);
					// SAVED is stored before the broadcast, so a receiver calling getStatus sees
					// it.
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(PLAYLIST_MANAGER_DEFAULT_CATEGORY);
					broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(fileName, null);
				}
			}
		}
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so the value is stored before the caller sends its next
		// broadcast.
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	private void sendError(String fileName, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcast.addCategory(PLAYLIST_MANAGER_DEFAULT_CATEGORY);
		// The extra takes the current status field, so callers set the failing status before
		// calling this.
		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * IntentService needs a name for its worker thread, and the system creates the service through
	 * this no-argument constructor.
	 */
	public Audio308531_PlaylistManager()
	{
		super("Audio308531_PlaylistManager");
	}

}
