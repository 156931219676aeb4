/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying a filename, a playlist id or a status name. A
 * load reads a playlist file through PlaylistLoader and keeps it only if it is young enough. An
 * expand builds a new playlist from the current one plus tracks named in string-array resources,
 * and can save it afterwards. The playlist last loaded or expanded sits in a static field that
 * other code reads and sets, and every status change is written to shared preferences so the
 * static query methods can read it from any context. A cancel request is handled at once on the
 * main thread, marking the running loader or expander cancelled and stopping the service.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelriren.laguhitspalingsedih.Playlist.PlaylistExpander;
import com.pelriren.laguhitspalingsedih.Playlist.PlaylistLoader;
import com.pelriren.laguhitspalingsedih.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio308523_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent picks its work by these action strings; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.action.CANCEL";

	/**
	 * Results go out as broadcasts with CATEGORY_DEFAULT, so receivers must match these exact
	 * strings.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.ERROR";

	/**
	 * Keys for both incoming request extras and outgoing broadcast extras; senders and receivers
	 * must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send its
	 * name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio308523_PlaylistManager() {
	    super("Audio308523_PlaylistManager");
	}

	/**
	 * Static, so it outlives this service instance; it changes only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// While saving, a busy loader is left alone so the save is not marked cancelled; an active
    	// or pending expander is cancelled in every case.
    	if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isLoading() || loader.isSaving())) {
	        	loader.state = LoadState.CANCELLED;
	        }
    	}
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
	        // Runs on the main thread, so a cancel reaches a loader or expander that
	        // onHandleIntent is still running. The cancelled flag is never cleared for the rest of
	        // this instance.
	        if (ACTION_CANCEL.equals(action)) {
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
        // The cancel intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// The default of 60*60*24*1000 gives 86,400,000 ms, one day.
    		final long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
			if (filename != null && !"".equals(filename)) {
		        Playlist playlist = loadPlaylist(filename, maxAgeMilli);
		        // A cancel makes this report CANCELLED_LOADING as an error even if a playlist was
		        // built. The expander check also covers an expander left over from an earlier
		        // expand in this instance.
		        if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		        	if (playlist != null) {
		        		if (playlist != null) {
		        			Intent i = new Intent();
		        			i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		        			i.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Set before the broadcast, so receivers can already read the new
		        			// playlist through getCurrentPlaylist.
		        			currentPlaylist = playlist;
		        			i.putExtra(EXTRA_FILENAME, filename);
		        			sendBroadcast(i);
		        		}
		        	}
		        	else {
		        		Intent i = new Intent();
	        			i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	        			i.addCategory(Intent.CATEGORY_DEFAULT);
	        			// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	        			i.putExtra(EXTRA_STATUS, status.name());
	        			i.putExtra(EXTRA_FILENAME, filename);
	        			sendBroadcast(i);
		        	}
		        }
		        else {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
		        }
			}
			else {
				// A missing or empty filename is reported as ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
			}
        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	String playlistId = null;
	        // An expand needs a current playlist, whose id, folder and modes seed the expander.
	        if (currentPlaylist != null) {
	        	playlistId = currentPlaylist.id;
        		// Each id defaults to 0 if absent, so callers must pass all four resource ids.
        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID , 0);
        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// An empty filename turns off saving; a null one still allows it, but savePlaylist
        		// then reports ERROR_SAVING.
        		final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING , false);
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, currentPlaylist.id);
	    			return;
	        	}
		        else if (currentPlaylist != null) {
		        	Resources resources = getResources();
		        	if (resources != null) {
		        		expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
		                if (expander != null) {
		                    final String[] files = resources.getStringArray(filesResId);
		                    final String[] titles = resources.getStringArray(titlesResId);
		                    final String[] descriptions = resources.getStringArray(descriptionsResId);
		                	final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                	expander.loadMode = currentPlaylist.loadMode;
		                	expander.shuffleMode = currentPlaylist.shuffleMode;
		                	expander.repeatMode = currentPlaylist.repeatMode;
		                	expander.activityClassName = currentPlaylist.activityClassName;
		                	// The built playlist does not replace currentPlaylist until the cancel
		                	// check below has passed.
		                	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                }
		        	}
		        }
	        	// A cancel from onStartCommand can land during addTracks or build, so the expander
	        	// is checked after building.
	        	if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
	        	}
	        	else if (playlist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		if (playlist != null) {
	        			Intent i = new Intent();
	        			i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	        			i.addCategory(Intent.CATEGORY_DEFAULT);
	        			currentPlaylist = playlist;
	        			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			sendBroadcast(i);
	        		}
	        		// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED before
	        		// SAVED or an error.
	        		if (saveAfterExpanding) savePlaylist(playlist, filename);
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
	        }
	        else {
	        	// With no current playlist there is nothing to expand.
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
	        }
        }
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// currentPlaylist may be null here, in which case savePlaylist reports ERROR_SAVING.
    		savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
    		// Handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH; otherwise it returns null and leaves
     * STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader was cancelled. The loader is
     * kept in the field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilli) {
    	Playlist loadedPlaylist = null;
    	loader = new PlaylistLoader();
        if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file is not counted
				// in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A max age of zero or less turns the check off. For example, with max
					// 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds max and the
					// result is STALE; a timestamp in the future gives a negative age and is also
					// STALE.
					if (maxAgeMilli <= 0 || (age >= 0 && age <= maxAgeMilli)) {
						loadedPlaylist = loader.build(this);
		        		setStatus(PlaylistStatus.FRESH);
					}
					else {
		        		setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return loadedPlaylist;
    }
    
    /**
     * Any null or empty input, or an IOException from save, ends in ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field; onDestroy does not cancel it while the status is SAVING.
    		loader = new PlaylistLoader(playlist);
    		if (loader != null) {
        		try {
					loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	    			Intent i = new Intent();
	    			i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
	    			i.addCategory(Intent.CATEGORY_DEFAULT);
	    			i.putExtra(EXTRA_FILENAME, filename);
	    			sendBroadcast(i);
	    			return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Each call writes the status to disk, and getStatus uses the same preferences file name to
     * read it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
    	status = playlistStatus;
    	SharedPreferences sharedPreferences = getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager", MODE_PRIVATE);
    	if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
            	editor.putString(PREFERENCE_STATUS, playlistStatus.name());
            	// commit writes synchronously, so the stored status is current before any
            	// broadcast that follows it.
            	editor.commit();
        	}
    	}
    }
    
    /**
     * Returns UNKNOWN if no status was ever stored; valueOf throws if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status sent is whatever setStatus stored last, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
    }
    
}
