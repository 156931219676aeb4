/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast. onHandleIntent picks the work from the intent
 * action: loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, and an expansion builds a
 * new Playlist from four string-array resources with a Playlist.PlaylistExpander seeded from the
 * current playlist. The static currentPlaylist is shared with callers through its getter and
 * setter, and it is replaced just before a load or expansion is broadcast. Every status change is
 * also written to private shared preferences, so readStatus and the isExpanding, isLoading and
 * isSaving helpers can report progress to other components. A CANCEL intent is acted on in
 * onStartCommand, before it is queued, so it can interrupt work already running.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio308522_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; the broadcast methods replace it, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist) {
        Audio308522_PlaylistManager.currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; both threads read and write these fields.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this instance any LOAD or
     * EXPAND that checks it ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value given to setStatus; the error and not-loaded broadcasts send its
     * name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio308522_PlaylistManager() {
        super("Audio308522_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so destroying the service
        // does not mark an in-progress save as cancelled; a load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() ||
                loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        // onStartCommand runs as soon as the intent arrives, so cancellation reaches the loader
        // and expander at once instead of waiting behind the intent being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it when it comes
        // up.
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    protected void onHandleIntent(Intent aintent) {

        if (aintent != null) {

            final String action = aintent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = aintent.getStringExtra(
                        EXTRA_FILENAME);
                // Without the extra, the maximum age is 86,400,000 ms (24 hours).
                final long maxAge = aintent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, (long) TWENTYFOUR_HOURS);

                Playlist playlist = null;

                // A missing filename gives an ERROR_LOADING broadcast with no filename extra; an
                // empty one sends the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                else {
                    playlist = loadPlaylist(filename, maxAge);
                }

                // Checked after the load returns, so a cancel that arrives mid-load wins over a
                // loaded playlist, which is then dropped.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

                else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }

                else {
                    // The broadcast carries the status that loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later change to currentPlaylist does not affect
                // this run.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String pid = basePlaylist.id;

                final int tracksResId = aintent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = aintent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = aintent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = aintent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = aintent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test; savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                final boolean save = !("".equals(filename)) &&
                        aintent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expansion = null;

                // Covers a cancel that arrived before the expansion started.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }

                else if (basePlaylist != null) {

                    Resources res = getResources();

                    if (res != null) {

                        // Kept in the field so that a cancel or onDestroy can reach the expander
                        // while build runs.
                        expander = new Playlist.PlaylistExpander(
                                basePlaylist.id, basePlaylist.folder);

                        if (expander != null) {

                            String[] tracks = res.getStringArray(tracksResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(
                                    descriptionsResId);
                            String[] trackTypes = res.getStringArray(
                                    trackTypesResId);

                            // The expansion inherits the base playlist's load, shuffle and repeat
                            // modes and its activity class name.
                            expander.loadMode = basePlaylist.loadMode;
                            expander.shuffleMode = basePlaylist.shuffleMode;
                            expander.repeatMode = basePlaylist.repeatMode;
                            expander.activityClassName = basePlaylist.activityClassName;

                            expansion = expander.addTracks(tracks, titles,
                                    descriptions, trackTypes).build();

                        }
                    }
                }

                // A cancel that arrives while the expansion is being built takes precedence; pid,
                // read before the work began, names the playlist in the error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);

                }

                else if (expansion != null) {
                    // The expansion is made current and broadcast before any save, so a failed
                    // save still leaves it current; savePlaylist then moves the status to SAVING
                    // and on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    broadcastPlaylistExpanded(expansion);

                    if (save) savePlaylist(expansion, filename);
                }

                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            }

            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = aintent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist broadcasts
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Returns a built playlist only when the load was neither cancelled nor failed and the saved
     * data is fresh, and sets the status on each path. For example, with a maxAge of 86,400,000
     * and a file written 25 hours earlier, age is 90,000,000, which exceeds maxAge, so the status
     * becomes STALE and the result is null. A maxAge of zero or less turns off the age check, and
     * a timestamp in the future, giving a negative age, counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Stored in the field so that onStartCommand and onDestroy can mark it cancelled during
        // load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // The time is taken before loading, so age is measured from when this request
                // began.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null and leaves the status as LOADING; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    long age = currentTime - loader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }

                    else {
                        Playlist playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        return playlist;
                    }

                }

                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch (FileNotFoundException e) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * On success, the status becomes SAVED and a PLAYLIST_SAVED broadcast is sent. A null
     * playlist, a null or empty filename, or an IOException leads to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, where the SAVING status set just above keeps onDestroy from
            // marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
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
     * Keeps the in-memory copy and the preference in step; commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(STATUS, newStatus.name());
        editor.commit();
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus pstatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return pstatus;
        if (prefs.contains(STATUS)) {
            // The stored string must name a PlaylistStatus constant, because valueOf throws
            // IllegalArgumentException for any other name.
            pstatus = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return pstatus;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus pstatus = readStatus(cw);
        return pstatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during an expansion.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus pstatus = readStatus(cw);
        return pstatus == PlaylistStatus.LOADING ||
                pstatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during an expansion.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus pstatus = readStatus(cw);
        return pstatus == PlaylistStatus.SAVING ||
                pstatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra comes from the field, so each caller sets the status first; the filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String pid) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (pid != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pid);

        sendBroadcast(broadcastIntent);
    }

    /**
     * currentPlaylist is set before sending, so receivers get the playlist through
     * getCurrentPlaylist; the intent itself carries only the filename.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * As with a load, the new playlist is made current before the broadcast, and the intent
     * carries only its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Receivers tell the cause apart by the status extra.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Intent actions this service handles; senders must use these exact strings.
     */
    private static final String ACTION_LOAD =
            "com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT, that receivers filter on.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file shared by setStatus and readStatus.
     */
    private static final String PREFS_NAME =
            "com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * 86,400,000 ms, which still fits in an int; it is widened to long where it is used.
     */
    private static final int TWENTYFOUR_HOURS = 24 * 60 * 60 * 1000;
}
