/*
 * Runs playlist requests, delivered as intents, one at a time on the IntentService worker thread:
 * LOAD reads a playlist file and checks its age, EXPAND rebuilds the current playlist with tracks
 * from string-array resources and can then save it, and SAVE writes the current playlist to a
 * file. Outcomes are announced by broadcasts, while the playlist itself is handed over through a
 * static field that callers read with getCurrentPlaylist(). Each step records its status both in a
 * field and in private shared preferences, so other components can poll it through the static
 * helpers. A CANCEL intent is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander and stops the service.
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

// Service that loads, expands and saves playlists in the background.
//
// 1. LOAD loads a playlist from a local file and broadcasts an indication of success or failure.
//
// 2. EXPAND expands the current playlist's entries with information from resources compiled into
// the application (files, titles, descriptions and track types).  If the expansion succeeded,
// calling Activities can then call getCurrentPlaylist() to retrieve the expanded playlist, and the
// playlist can optionally be saved afterwards.
//
// 3. SAVE saves the current playlist under the given file name.
//
// Calling Activities should register receivers for the broadcasts the PlaylistManager sends.  The
// current status is persisted in shared preferences.
public class Audio308519_PlaylistManager extends IntentService
{
	// Constants
	public static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.pelriren.laguhitspalingsedih.Audio308519.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.pelriren.laguhitspalingsedih.Audio308519.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.pelriren.laguhitspalingsedih.Audio308519.PlaylistManager.action.SAVE";
	public static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.pelriren.laguhitspalingsedih.Audio308519.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts all carry CATEGORY_DEFAULT; PLAYLIST_NOT_LOADED and ERROR also carry the
	 * status name in EXTRA_PLAYLIST_MANAGER_STATUS.
	 */
	public static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.pelriren.laguhitspalingsedih.Audio308519.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.pelriren.laguhitspalingsedih.Audio308519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.pelriren.laguhitspalingsedih.Audio308519.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.pelriren.laguhitspalingsedih.Audio308519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_ERROR = "com.pelriren.laguhitspalingsedih.Audio308519.PlaylistManager.broadcast.ERROR";

	/**
	 * Request extras; the resource id extras read as 0 and the max age as one day when absent.
	 */
	public static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private shared preferences file that holds the last status under the STATUS key,
	 * read back by getStatus().
	 */
	public static final String APP_SETTINGS_STICKY_PREF_FILENAME = "com.pelriren.laguhitspalingsedih.Audio308519.PlaylistManager";

	public static final String APP_SETTINGS_STICKY_STATUS = "STATUS";
	
	

	/**
	 * Set on the main thread by a CANCEL request and read on the worker thread between steps;
	 * volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the most recent load or save, replaced on each one, so cancellation reaches only
	 * the current operation.
	 */
	private volatile Playlist.PlaylistLoader fileIo;
	/**
	 * Expander of the most recent expansion, cancelled by CANCEL, or by onDestroy() while it is
	 * pending or running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status given to setStatus(); broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with package code
	 * through the accessors below; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
	


	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * Constructor
	 * 
	 */
	public Audio308519_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent().
		super(Audio308519_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// If the service is stopping but the status still shows that an IO operation is in progress,
		// cancel any IO operation that is in progress.
		if ((status != PlaylistStatus.SAVING) && (fileIo != null) && (fileIo.isLoading() || fileIo.isSaving()))
		{
			fileIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent startIntent, int flags, int startId)
    {
    	// CANCEL is handled here on the main thread because onHandleIntent() runs queued intents
    	// one after another and would only see it after the current job. The intent still goes to
    	// super below, so it is queued and later ignored in onHandleIntent().
    	if ((startIntent != null) && (ACTION_PLAYLIST_MANAGER_CANCEL.equals(startIntent.getAction())))
    	{
    		cancelled = true;
    		if (fileIo != null)
    		{
    			fileIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (expander != null)
    		{
    			expander.cancel();
    		}
    		// Stopping the service leads to onDestroy() and its own cancellation checks.
    		stopSelf();
    	}
    	return super.onStartCommand(startIntent, flags, startId);
    }



	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist newPlaylist = null;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; a value of 0 or less turns off the
				// age check in loadPlaylist().
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 86400000L);  // Defaults to 1 day

				if ((filename == null) || "".equals(filename))
				{
					// No file name to load from, so issue an error broadcast, alerting the client
					// activity of the issue.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// With a null file name, broadcastError() leaves out the file name extra.
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist() sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves
					// LOADING when the loader was cancelled, and returns a playlist only on the
					// FRESH path.
					newPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancelled by an incoming cancel service request.
					if (cancelled || ((fileIo != null) && fileIo.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						// Cancellation is checked after loading, so a playlist read before the
						// cancel arrived is discarded rather than published.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null)
					{
						// Broadcast that a new playlist has been loaded for the client app to act upon.
						if (newPlaylist != null)
						{
							Intent result = new Intent();
							result.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so a receiver
							// calling getCurrentPlaylist() sees the new one; the status stays
							// FRESH.
							Audio308519_PlaylistManager.setCurrentPlaylist(newPlaylist);
							result.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
							this.sendBroadcast(result);
						}
					}
					else
					{
						// There was an error loading the playlist.
						Intent result = new Intent();
						result.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						result.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
						result.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
						this.sendBroadcast(result);
					}
				}
			}

			else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static current playlist, so a LOAD or a setCurrentPlaylist()
				// call must have stored one first.
				Playlist oldPlaylist = Audio308519_PlaylistManager.getCurrentPlaylist();

				if (oldPlaylist == null)
				{
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String oldPlaylistId = oldPlaylist.id;

					final int resFilesId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
					final int resTitlesId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
					final int resDescriptionsId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
					final int resTrackTypesId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
					// Saving follows only when the flag is set and the file name is not empty; for
					// example, filename "" gives false whatever the flag. A null file name passes
					// this test, and savePlaylist() then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false));


					// A cancel that arrived before expansion skips the resource reads entirely and
					// returns at once.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else
					{
						newPlaylist = expandPlaylist(oldPlaylist, resFilesId, resTitlesId, resDescriptionsId, resTrackTypesId);
					}

					// Cancelled by an incoming cancel service request.
					if (cancelled || ((expander != null) && expander.isCancelled()))
					{
						// Checked again after expandPlaylist(), so a result built while cancelling
						// is discarded and the current playlist is kept.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast the playlist
						if (newPlaylist != null)
						{
							Intent result = new Intent();
							result.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, before the
							// broadcast carrying its id is sent.
							Audio308519_PlaylistManager.setCurrentPlaylist(newPlaylist);
							result.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, newPlaylist.id);
							this.sendBroadcast(result);
						}

						if (saveAfterExpanding)
						{
							// savePlaylist() moves the status on from EXPANDED to SAVING and then
							// SAVED or ERROR_SAVING, and sends its own broadcast after the
							// EXPANDED one.
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						// There was an error expanding the playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			}
			else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action))
			{
				// SAVE writes whatever playlist is current; with none stored, savePlaylist()
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				newPlaylist = Audio308519_PlaylistManager.getCurrentPlaylist();
				savePlaylist(newPlaylist, filename);
			}
			else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action))
			{
				// Ignore because it already has been processed in onStartCommand().
			}
		}
	}
	
	/**
	 * Reads the file through a new PlaylistLoader kept in fileIo, so a CANCEL can flag it while
	 * load() runs, then builds a playlist only if the loader is neither cancelled nor failed and
	 * the file is not too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist newPlaylist = null;

		fileIo = new Playlist.PlaylistLoader();

		if (fileIo != null)
		{
			try
			{
				// The time is taken before load(), so age is measured from when loading began.
				final long now = System.currentTimeMillis();
				fileIo.load(this, filename);
				if (!fileIo.isCancelled() && !fileIo.isFailed())
				{
					long elapsedTime = now - fileIo.timestamp;
					// Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
					// now, elapsedTime exceeds the limit, so the status is STALE and nothing is
					// built; a timestamp later than now gives a negative age and is also STALE.
					if ((maxAgeMillis > 0) && ((elapsedTime < 0) || (elapsedTime > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else{
						newPlaylist = fileIo.build(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (fileIo.isFailed())
				{
					// A cancelled loader sets no status here, leaving LOADING for onHandleIntent()
					// to replace with CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it; a
				// missing file is reported as NOT_FOUND, not as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
	 * broadcast; otherwise writes through a new PlaylistLoader stored in fileIo and announces
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist newPlaylist, final String filename)
	{
		if ((newPlaylist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist to disk under the given file name
			this.fileIo = new Playlist.PlaylistLoader(newPlaylist);
			
			if (fileIo != null)
			{
				try
				{
					fileIo.save(this, filename);
					// SAVED is set only once save() returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast that the playlist has been saved
					Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
					this.sendBroadcast(result);		

				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();

					// The IO operation failed.
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Builds a new playlist with the old playlist's id, folder, load, shuffle and repeat modes and
	 * activity class name, plus tracks from four string-array resources; returns null when the old
	 * playlist or the resources are null.
	 */
	private Playlist expandPlaylist(final Playlist oldPlaylist, final int resFilesId, final int resTitlesId, final int resDescriptionsId, final int resTrackTypesId)
	{
		Playlist newPlaylist = null;

		if (oldPlaylist != null)
		{
			String[] filenames;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			Resources res = this.getResources();

			if (res != null)
			{
				// Kept in the expander field so CANCEL and onDestroy() can reach it while tracks
				// are added and the playlist is built.
				expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);

				if (expander != null)
				{
					filenames = res.getStringArray(resFilesId);
					titles = res.getStringArray(resTitlesId);
					descriptions = res.getStringArray(resDescriptionsId);
					trackTypes = res.getStringArray(resTrackTypesId);
					expander.loadMode = oldPlaylist.loadMode;
					expander.shuffleMode = oldPlaylist.shuffleMode;
					expander.repeatMode = oldPlaylist.repeatMode;
					expander.activityClassName = oldPlaylist.activityClassName;
					newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
				}
			}
		}

		return newPlaylist;
	}
	
	/**
	 * The field is set first, then the name is persisted; commit() writes synchronously, so the
	 * stored value is current before this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		final SharedPreferences settings = this.getSharedPreferences(APP_SETTINGS_STICKY_PREF_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		status = newStatus;

		if (settings != null)
		{
			editor = settings.edit();
			if (editor != null)
			{
				editor.putString(APP_SETTINGS_STICKY_STATUS, newStatus.name());
				editor.commit();
			}
		}
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the enum constant named by the
     * stored string.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = ctx.getSharedPreferences(APP_SETTINGS_STICKY_PREF_FILENAME, Context.MODE_PRIVATE);

        if ((settings != null) && settings.contains(APP_SETTINGS_STICKY_STATUS))
        {
            status = PlaylistStatus.valueOf(settings.getString(APP_SETTINGS_STICKY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctx)
    {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus() call even from
     * outside the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
	
	
	/**
	 * The status extra is always present; the file name and playlist id extras are added only when
	 * non-null, so receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent result = new Intent();
		result.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		if (filename != null)
		{
			result.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		}
		if (playlistId != null)
		{
			result.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(result);
	}
}
