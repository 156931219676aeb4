/*
 * Runs playlist work in the background: it loads a playlist from a named file, fills the current
 * playlist with tracks taken from string-array resources, and saves it, reporting each outcome by
 * broadcast. LOAD, EXPAND and SAVE intents are handled one at a time on the worker thread in
 * onHandleIntent, which hands off to loadPlaylist, expandPlaylist and savePlaylist. A CANCEL
 * intent is caught earlier on the main thread, where it flags the running loader and expander. The
 * playlist from the last successful load or expand sits in a static field that other code reads
 * and sets, so EXPAND and SAVE act on it. Each status change is written to private shared
 * preferences, so other components can query it through getStatus and the is... helpers.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audio308535_PlaylistManager extends IntentService {
    public Audio308535_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio308535_PlaylistManager");
        
    }

    /**
     * Replaced by each load and each save, and read on the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each expand and read on the main thread when cancelling or destroying.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; its name is sent in the broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with callers of the accessors
     * below.
     */
    private static Playlist currentPlaylist;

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
        // While saving, the loader is not marked cancelled, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Only an expander that is still running or pending is cancelled.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a load or expand in progress on the worker thread can be cancelled here
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service on a CANCEL.
                stopSelf();
            }
        }

        // The super call queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
                // The default max age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                final long maxlifetime = intent.getLongExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename reports ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxlifetime);

                    // Cancellation is checked after the load returns; an expander left over from
                    // an earlier EXPAND also counts if it was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success, so a failed or
                            // stale load keeps the previous one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the
                        // status extra lets receivers tell these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static playlist is read once, so a later change to the field does not affect
                // this expand.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is kept because the local playlist is reassigned to the expand
                    // result, which may be null.
                    String playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving is only considered for a non-empty name; a null name passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // The first cancellation check happens before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else {
                        playlist = expandPlaylist(
                            playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // The second check catches a cancel that arrived while expanding, and reports
                    // the saved id because playlist may now be null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast is sent,
                            // so receivers can fetch it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, there is nothing to expand and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
                // The static current playlist is saved; a null playlist or name ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager.action.CANCEL".equals(action)) {
                // Noop: cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the built playlist only when the load neither failed nor was cancelled and the
     * file's timestamp is within maxAge; otherwise it returns null and records why in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A cancelled load returns null and leaves the status at LOADING; onHandleIntent
                // then sees isCancelled and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: with maxAge 86400000 and a timestamp two days before now, age is
                    // 172800000, which exceeds maxAge, so the result is STALE and null.
                    long age = now - loader.timestamp;
                    
                    // A maxAge of zero or less turns the age check off.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // File is older than the max age, or its timestamp lies in the future
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (java.io.FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a completed save returns early; a null playlist, a null or empty name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The new loader replaces the field, so a CANCEL or onDestroy during the save sees
            // this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            }
            catch (java.io.IOException ioex) {
                ioex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds a playlist with the same id, folder and modes as the given one, holding the tracks
     * from the four resource arrays; it returns null if the playlist or resources are null.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        final Resources res;

        if (playlist != null && (res = getResources()) != null) {
            // The expander is stored in the field before any work starts, so a CANCEL on the main
            // thread can reach it.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

            if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                Playlist.PlaylistExpander builder = expander;
                builder.loadMode = playlist.loadMode;
                builder.shuffleMode = playlist.shuffleMode;
                builder.repeatMode = playlist.repeatMode;
                builder.activityClassName = playlist.activityClassName;

                result = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return result;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcasts sent after this call carry the new status.
        this.status = status;

        SharedPreferences sharePref =
            getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager", Context.MODE_PRIVATE);
        if (sharePref != null) {
            SharedPreferences.Editor editor = sharePref.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper ctxwrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharePref =
            ctxwrapper.getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager", Context.MODE_PRIVATE);
        if (sharePref != null) {
            if (sharePref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                    sharePref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

    /**
     * These helpers read the stored status, so they report the last status written, even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctxwrapper) {
        PlaylistStatus status = getStatus(ctxwrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxwrapper) {
        PlaylistStatus status = getStatus(ctxwrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxwrapper) {
        PlaylistStatus status = getStatus(ctxwrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status name plus whichever of filename and playlist id is non-null, so
     * receivers can tell which request failed and why.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308535.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }       
}
