package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/***
 * An IntentService that handles loading and remembering one playlist
 * and expanding it from resource arrays.
 * 
 * Commands (send an Intent with Action set to the strings listed below):
 * 
 * ACTION_LOAD loads the playlist file specified by the Intent's
 * FILENAME EXTRA (or returns null, if the file is more than MAX_AGE_MILLISECS old).
 * If the playlist file is missing, cannot be read,
 * or the current one is stale, broadcasts a 
 * PLAYLIST_NOT_LOADED broadcast; otherwise broadcasts the loaded
 * playlist.
 * 
 * ACTION_EXPAND loads the set of resources specified by the EXTRAS
 * FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID
 * and builds the results into a virtual playlist that is broadcasted.
 * 
 * If the SAVE_AFTER_EXPANDING EXTRA is true, the playlist is then saved
 * for later retrieval via ACTION_LOAD.
 * 
 * ACTION_SAVE Overwrites the specified FILENAME with the latest 
 * remembered playlist. Broadcasts an error if no playlist has been loaded or
 * expanded.
 * 
 * ACTION_CANCEL cancels the loading or expansion if in progress.
 * 
 * Broadcasts (clients should listen for broadcasts to determine when a task is
 * complete or cancelled):
 *
 *    PLAYLIST_LOADED 
 *        When a playlist is successfully loaded from
 *        a file in response to ACTION_LOAD.
 *        
 *    PLAYLIST_NOT_LOADED
 *        When no playlist could be loaded from the file, e.g. because
 *        it is missing or out of date and should therefore be expanded again.
 *    
 *    PLAYLIST_EXPANDED 
 *        When a virtual playlist is successfully expanded
 *        from a set of resource arrays.
 *    
 * When one of the playlist broadcasts (namely LOADED or EXPANDED)
 * is successfully received, the playlist is available 
 * via getCurrentPlaylist().

 */
public class Audio308525_PlaylistManager extends IntentService {
    /* note this is shared among all instances of this service.
     * Only one playlist at a time is loaded into memory.
     */
   private static Playlist currentPlaylist = null;
   
    /**
     * These fields are volatile because CANCEL arrives through onStartCommand and onDestroy on the
     * main thread, while onHandleIntent runs on the IntentService worker thread. The worker must
     * see the cancel flag and the current loader or builder that the main thread touches.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistBuilder = null;
    private volatile boolean cancelled = false;

    /**
     * The current playlist is static, so it outlives any one service instance and is shared by all
     * of them in the process.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
  /*events*/  
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so stopping the service does not cut a save
        // short. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {//don't cancel saving upon service stopping
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while a
        // LOAD or EXPAND is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // Every intent is still queued here, CANCEL included; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS /* 1 day */);
                // A missing or empty filename ends as ERROR_LOADING. The error broadcast then has
                // no filename extra if the filename was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from any of the three sources wins even when a playlist was read.
                    // The current playlist is then left unchanged.
                    if (cancelled ||
                           (playlistFile != null && playlistFile.isCancelled()) ||
                           (playlistBuilder != null && playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast is sent, so
                                // receivers can rely on getCurrentPlaylist().
                                Audio308525_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // EXTRA_STATUS here can be STALE, NOT_FOUND or ERROR_LOADING. It can
                            // also be FRESH when the read returned null.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
           } else if (ACTION_EXPAND.equals(action)) {
               setStatus(PlaylistStatus.EXPANDING);
               // Expanding needs a current playlist. Its id, name, author, image, description and
               // category are copied into the new one; without it the result is ERROR_EXPANDING
               // with no id.
               Playlist playlist = currentPlaylist;
               Playlist newPlaylist = null;
               if (playlist != null) {
                   String playlistId = playlist.id;
                   int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                   int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                   int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                   int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                   String filename = intent.getStringExtra(EXTRA_FILENAME);
                   // Only an empty filename forces saving off. A null filename with the save flag
                   // set reaches savePlaylist and ends as ERROR_SAVING.
                   boolean saveAfterExpanding =  "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                  
                   if (cancelled) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, playlist.id);
                       return;
                   } else if (playlist != null) {
                       Resources res = getResources();
                       if (res != null) {
                           // The builder is kept in a field so onStartCommand and onDestroy can
                           // cancel it while addTracks runs.
                           playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                           if (playlistBuilder != null) {
                               String[] fileList = res.getStringArray(filesResId);
                               String[] titleList = res.getStringArray(titlesResId);
                               String[] descList = res.getStringArray(descriptionsResId);
                               String[] trackTypes = res.getStringArray(trackTypesResId);
                               Playlist.PlaylistExpander builder = playlistBuilder;
                               builder.loadMode = playlist.loadMode;
                               builder.shuffleMode = playlist.shuffleMode;
                               builder.repeatMode = playlist.repeatMode;
                               builder.activityClassName = playlist.activityClassName;
                               newPlaylist = builder
                                 .addTracks(fileList, titleList, descList, trackTypes)
                                 .build();
                           }
                       }
                   }
                   // The builder's cancel is checked before success, so a cancel that lands during
                   // build() beats a finished playlist.
                   if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, playlistId);
                   } else if (newPlaylist != null) {
                       setStatus(PlaylistStatus.EXPANDED);
                       if (newPlaylist != null) {
                           Intent broadcast = new Intent();
                           broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                           broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                           // The current playlist is set before the broadcast so receivers can
                           // read it.
                           Audio308525_PlaylistManager.setCurrentPlaylist(newPlaylist);
                           broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                           sendBroadcast(broadcast);
                       }
                       // Saving follows the EXPANDED broadcast. A failed save sends a separate
                       // ERROR broadcast, and the expanded playlist stays current.
                       if (saveAfterExpanding) {
                           savePlaylist(newPlaylist, filename);
                       }
                   } else {
                       setStatus(PlaylistStatus.ERROR_EXPANDING);
                       broadcastError(null, playlistId);
                   }
               } else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, null);
               }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current. A null playlist or a missing or empty
                // filename gives ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Handled in onStartCommand, before the intent is queued. */
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // The loader is kept in a field so a cancel on the main thread can mark its state
        // CANCELLED.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
         try {
             long now = System.currentTimeMillis();
             playlistFile.load(this, filename);
             if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                 // Example: with the default of 86,400,000 ms, a file written 86,401,000 ms ago is
                 // STALE. A timestamp later than now gives a negative age, which also counts as
                 // stale.
                 long age = now - playlistFile.timestamp;
                 // A max age of zero or less disables the age check entirely.
                 if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                     result = playlistFile.build(this);
                     // FRESH is set even if readPlaylist returns null, and the caller then
                     // broadcasts NOT_LOADED.
                     setStatus(PlaylistStatus.FRESH);
                 } else {
                     setStatus(PlaylistStatus.STALE);
                 }
             } else if (playlistFile.isFailed()) {
                 setStatus(PlaylistStatus.ERROR_LOADING);
             }
         } catch (FileNotFoundException fnf) {
             setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException io) {
             io.printStackTrace();
             setStatus(PlaylistStatus.ERROR_LOADING);
         }
        }
        return result;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException io) {
                io.printStackTrace();
            }
         }
         if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
     }
    
    /**
     * The status goes to SharedPreferences with commit(), which writes synchronously. A readStatus
     * call made afterwards in the same process sees the new value, and the value also persists
     * across process restarts.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences pref = getSharedPreferences(PREF_MAINT, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN if no status was ever written. valueOf throws if the stored name no longer
     * matches a PlaylistStatus constant, so renaming a constant breaks values already stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_MAINT, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                String s = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = readStatus(context);
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The broadcast always carries the current status name. The filename and id extras are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(broadcast);
    }
    
    /** name for SharedPreferences maintenance value */
    public final static String PREF_MAINT = "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager";
    /** name for value of STATUS maintenance state */
    public final static String PREF_STATUS = "STATUS";
    
    /** 
     * Action to load a saved Playlist from a file.
     */
    public final static String ACTION_LOAD = "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.action.LOAD";
    /**
     * Action to expand an array of resources into a new playlist
     * in memory.
     */
    public final static String ACTION_EXPAND = "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.action.EXPAND";
    /**
     * Action to save the playlist in memory to a file.
     */
    public final static String ACTION_SAVE = "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.action.SAVE";
    /**
     * Action to cancel a playlist loading or expansion if possible.
     */
    public final static String ACTION_CANCEL = "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.action.CANCEL";
    
    /** extra for file name of the saved playlist file */
    public final static String EXTRA_FILENAME = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME";
    /** extra for the maximum age in milliseconds of a loaded file; a value <= 0 disables the check */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** extra for res id of resource-array of audio file resources */
    public final static String EXTRA_FILES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID";
    /** extra for res id of resource-array of string titles */
    public final static String EXTRA_TITLES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID";
    /** extra for res id of resource-array of descriptions */
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 
    /** extra for res id of resource-array of track types */
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** extra for whether to save expanded playlist */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** extra for status of operation */
    public final static String EXTRA_STATUS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS";
    
    /** extra for the id of the playlist concerned */
    public final static String EXTRA_PLAYLIST_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast Action: a saved playlist is now
     * loaded into the current playlist.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast Action: no playlist was loaded, e.g. because the file is missing
     * or older than MAX_AGE_MILLISECS.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast Action: the expanded playlist, whose id is in EXTRA_PLAYLIST_ID,
     * is now loaded into the current playlist.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast Action: the playlist has been saved.
     */
    public final static String BROADCAST_PLAYLIST_SAVED = "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast Action: any error occurred while attempted to load, 
     * expand, cancel or save a playlist.
     */
    public final static String BROADCAST_ERROR = "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.ERROR";
    
    /** default max age for loaded files: if the age of a saved playlist is greater then one day it is not loaded */
    public final static long DEFAULT_MAX_AGE_MILLISECS = 86400000; //one day
    
    /**
     * IntentService needs a no-argument constructor so the system can create it; the name is used
     * for its worker thread.
     */
    public Audio308525_PlaylistManager() {
        super("Audio308525_PlaylistManager");
    }
}
