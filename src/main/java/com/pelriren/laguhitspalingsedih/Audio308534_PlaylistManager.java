/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and records progress as a status name in private shared
 * preferences. LOAD reads a saved playlist through Playlist.PlaylistLoader, turns it away as stale
 * past a maximum age, and otherwise makes it the shared static current playlist. EXPAND builds a
 * new playlist from four string-array resources with Playlist.PlaylistExpander, replaces the
 * current playlist and can save it. SAVE writes the current playlist to a file. CANCEL is handled
 * on the main thread in onStartCommand, which flags and cancels the loader or expander in use; the
 * worker checks those flags after its long steps.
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

public class Audio308534_PlaylistManager extends IntentService {

    static final String ACTION_LOAD = "com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.action.CANCEL";

    /**
     * Resource-id extras are read with a default of 0, which is not a valid resource id, so EXPAND
     * needs all four of them.
     */
    static final String EXTRA_FILES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast sent here carries CATEGORY_DEFAULT, and error and not-loaded broadcasts add
     * EXTRA_STATUS with the status name.
     */
    static final String BROADCAST_ERROR = "com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    private volatile boolean cancelled = false;
    /**
     * Holds the last value passed to setStatus, which is also what broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; it is replaced by successful loads and
     * expansions and by setPlaylist.
     */
    private static Playlist currentPlaylist = null;

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio308534_PlaylistManager() {
        super("Audio308534_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // nothing to do
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so destroying the service does not cancel
        // a write in progress.
        if (!PlaylistStatus.SAVING.equals(status) && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts
            // at once instead of waiting behind the running task. The intent is still queued by
            // super, where onHandleIntent matches no branch and ignores it. The flag stays set for
            // this service instance.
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
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null filename means the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any of the three cancellation signals marks the load as cancelled, even when
                    // a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // broadcast a message to let any listeners know that a new play list has been loaded
                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getPlaylist see the new one. Status stays FRESH, as
                            // loadPlaylist set it.
                            currentPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(messageIntent);
                        }
                    }
                    else {
                        // couldn't load the playlist, so broadcast a message to let any listeners know
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(messageIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the rest of this branch works on one playlist even if
                // setPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.id;
                    Playlist expansion = null;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only an empty name turns saving off here; a null name reaches savePlaylist,
                    // which reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while tracks are added.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (expander != null) {

                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);

                                // Copying the modes gives the expansion the same playback settings
                                // as the playlist it extends.
                                expander.loadMode = playlist.loadMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.activityClassName = playlist.activityClassName;

                                expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived while tracks were being added is detected here, after
                    // build returns.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expansion != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast a message to let any listeners know that a playlist has been expanded
                        if (expansion != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expansion;

                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
                            sendBroadcast(messageIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expansion, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid, otherwise it
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when loading was neither cancelled nor failed and the data is fresh;
     * otherwise returns null with status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * load leaves status at LOADING for the caller to detect. Example: with maxAgeMillisecs
     * 86400000 and a timestamp 25 hours old, age is 90000000 and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before load so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // loading is done only if it didn't cancel due to being interrupted or failing
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    // A value of 0 or less turns the age check off. A negative age means a
                    // timestamp later than now, which also counts as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed()) {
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field lets onDestroy see it; onDestroy skips cancelling while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);

                // Returning here keeps a successful save out of the error path below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Mirrors the status into shared preferences so other components can read it through getStatus
     * without binding to the service.
     */
    private void setStatus(PlaylistStatus currentStatus) {
        status = currentStatus;

        // The preferences name must match the one in getStatus, or readers will always see
        // UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", currentStatus.name());
                // commit writes synchronously, so a getStatus call that follows reads the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusAsString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING.equals(getStatus(contextWrapper));
    }

    /**
     * True only while a load or expansion has begun and not yet set a later status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
    }

    /**
     * True during a save or an expansion, the two steps that can write to the current playlist or
     * its file.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
    }

    /**
     * Reads status at send time, so callers set the status first so that the broadcast reports it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
