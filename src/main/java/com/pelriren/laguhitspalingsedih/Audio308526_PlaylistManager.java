/*
 * Runs playlist jobs on the IntentService worker thread and shares the result through the static
 * current playlist, while a status string kept in shared preferences lets other components see the
 * progress. onHandleIntent handles each action in turn: LOAD reads a saved file through
 * loadPlaylist and its age check, EXPAND builds a new playlist from four string-array resources
 * and can then save it, and SAVE writes the current playlist. CANCEL is handled in onStartCommand
 * on the main thread, so it can reach a loader or expander that is already running. Every outcome
 * ends in a broadcast, and the static getStatus helpers read the persisted status.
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

public class Audio308526_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance while the process lives. It is written by
	 * successful LOAD and EXPAND jobs and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader, expander and cancelled fields are volatile because the worker thread writes them
	 * and onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here resets this flag, so once a CANCEL arrives, later LOAD jobs in the same
	 * instance report CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent value passed to setStatus, which also persists it; broadcastError
	 * copies it into its error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio308526_PlaylistManager() {
		super("Audio308526_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio308526_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio308526_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    @Override
    public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs before the intent is queued, so a job already running in
			// onHandleIntent sees the cancel at once. The intent still goes to super and later
			// reaches the empty CANCEL branch in onHandleIntent.
			if ("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.action.CANCEL".equals(action)) {
	            this.cancelled = true;
	            
	            if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            
	            if (this.expander != null) {
                    this.expander.cancel();
	            }
                
                this.stopSelf();
	        }
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
				// defaults to 24 hours
			    final long maxAgeMillis = intent.getLongExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A missing or empty filename gives ERROR_LOADING, and the error broadcast carries
				// no filename extra for null.
				if (filename == null || ("".equals(filename))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				    this.broadcastError(filename, null);
				} else {
				    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked after the load returns, so it wins even when a
					// playlist was built. The expander test can match an expander left over from
					// an earlier EXPAND job.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					    this.broadcastError(filename, null);
					} else {
                        // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled
                        // loader, and the NOT_LOADED broadcast carries that status so receivers
                        // can tell them apart.
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                                // The static playlist is replaced before the broadcast, so
                                // receivers that react to it read the new playlist.
                                Audio308526_PlaylistManager.currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
                                
                                this.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
                            broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
        
                            this.sendBroadcast(broadcastIntent);
                        }
					}
				}
			} else if ("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = Audio308526_PlaylistManager.currentPlaylist;
		        String playlistId = null;
                Playlist expandedPlaylist = null;
                
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				    this.broadcastError(null, null);
				} else {
                    // The id is kept outside the branch so the later error broadcasts can name the
                    // playlist.
                    playlistId = playlist.id;
				    
					// The four ids default to 0, and Resources.getStringArray throws
					// NotFoundException for an id with no resource, so callers must supply all
					// four.
					final int filesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// The flag is only checked before expansion starts. A later cancel reaches the
					// expander directly.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    this.broadcastError(null, playlist.id);
					    return;
				    } else if (playlist != null) {
						final Resources resources = this.getResources();
						
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						
							if (this.expander != null) {
								final String [] files = resources.getStringArray(filesResId);
								final String [] titles = resources.getStringArray(titlesResId);
								final String [] descriptions = resources.getStringArray(descriptionsResId);
								final String [] trackTypes = resources.getStringArray(trackTypesResID);
								
                                // The new expander takes the modes and activity class name from
                                // the current playlist, so the expanded playlist keeps those
                                // settings.
                                this.expander.loadMode = playlist.loadMode;
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;
								this.expander.activityClassName = playlist.activityClassName;
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						    }
					    }
				    }
				    
   					// A cancel during addTracks takes priority, even if build still returned a
   					// playlist.
   					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    this.broadcastError(null, playlistId);
   					} else {
	  					if (expandedPlaylist != null) {
		  					this.setStatus(PlaylistStatus.EXPANDED);
							
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
								Audio308526_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								
								this.sendBroadcast(broadcastIntent);
							}
							
							// Saving runs after the EXPANDED broadcast. savePlaylist then
							// overwrites the status with SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, filename);
							}
					    } else {
						    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						    this.broadcastError(null, playlistId);
    				    }
  					}
				}
			} else if ("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");

				// A null current playlist or a missing filename gives ERROR_SAVING together with
				// an error broadcast.
				this.savePlaylist(Audio308526_PlaylistManager.currentPlaylist, filename);
			} else if ("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.action.CANCEL".equals(action)) {
	        }
		}
	}
	
	/**
	 * Returns a built playlist only when the file loaded and is not older than maxAgeMillis, and
	 * sets the status on every path except a cancelled load. For example, with the default of
	 * 86400000 and a file stamped 25 hours earlier, the difference is 90000000, which gives STALE
	 * and null. A timestamp in the future gives a negative difference and also counts as stale. A
	 * maxAgeMillis of 0 or less turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loaded = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// The time is read before loading, so the time the load takes is not counted in
				// the file's age.
				final long timeBeforeLoading = System.currentTimeMillis();

				this.loader.load(this, filename);
				
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long timeSinceLastModified = timeBeforeLoading - this.loader.timestamp;
										
					if (maxAgeMillis > 0 && (timeSinceLastModified < 0 || timeSinceLastModified > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						loaded = this.loader.build(this);
						
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
			    this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. If the input is invalid or save
	 * throws, the status becomes ERROR_SAVING and an error is broadcast.
	 */
	private void savePlaylist(final Playlist valid, final String filename) {
		if (valid == null || filename == null || (filename != null && "".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
		    this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);

			// The save loader replaces the field that onDestroy checks, and the SAVING status
			// keeps onDestroy from cancelling it.
			this.loader = new Playlist.PlaylistLoader(valid);
			
			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				
				this.setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);

				this.sendBroadcast(broadcastIntent);
				
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so another component calling getStatus right after sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * With no stored value this returns UNKNOWN. Enum.valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they can be called
	 * from any component with a ContextWrapper.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio308526_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio308526_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio308526_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The status extra is always added, while the filename and playlist id extras are added only
	 * when non-null, so receivers must check for them.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.sendBroadcast(broadcastIntent);
	}
}
