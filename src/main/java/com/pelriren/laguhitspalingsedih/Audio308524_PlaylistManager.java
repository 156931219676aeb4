/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports every
 * outcome by broadcast. The result is kept in a static field, so it outlives any one service
 * instance. onStartCommand handles CANCEL on the main thread; it sets a flag and cancels the
 * current loader or expander, and the running job checks them. onHandleIntent dispatches LOAD,
 * EXPAND and SAVE. Each records its progress through setStatus, which also writes the status to
 * shared preferences for readStatus and the is* helpers. EXPAND works on the playlist left by an
 * earlier LOAD or setCurrentPlaylist, and SAVE writes whatever is current.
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

public class Audio308524_PlaylistManager extends IntentService
{
    /**
     * Static so that a playlist loaded by one service instance is still there for later instances
     * and for other classes through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value given to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save so that CANCEL and onDestroy can reach it from
     * the main thread. It is replaced, never cleared, so it may refer to a finished job.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the current EXPAND for the same reason as loader. It is also never
     * cleared.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a CANCEL sets this, it stays set for the life of the instance. LOAD checks it after
     * loading and EXPAND checks it before building.
     */
    private volatile boolean cancelled;

    public Audio308524_PlaylistManager()
    {
        // The simple class name becomes the name of the worker thread.
        super(Audio308524_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio308524_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio308524_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone. The loader is only marked cancelled when the status is not
        // SAVING.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
            (this.loader.isLoading() || this.loader.isSaving()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null &&
            (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent goes straight to the superclass.
        if (intent != null)
        {
            String action = intent.getAction();

            // CANCEL must be handled here because onHandleIntent runs queued intents one at a time
            // and would not see it until the current job ended.
            if ("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;

                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // stopSelf without a start id stops the service at once, so onDestroy runs and
                // intents still in the queue are not handled.
                this.stopSelf();
            }
        }

        // Every intent, CANCEL included, is handed on and queued. The CANCEL branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        Playlist playlist = null;
        String action = intent.getAction();

        if ("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.action.LOAD".equals(action))
        {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
            // The default is 86,400,000 ms, which is 24 hours. A value of zero or less turns off
            // the age check in loadPlaylist.
            long maxAge = intent.getLongExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

            // Load the playlist from the locally cached file specified by fileName.
            // If the cached file is older than maxAge number of milliseconds,
            // reject it as stale. Otherwise, load the playlist from that file.

            if (fileName != null && !"".equals(fileName))
            {
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. This method
                // only sets a status on cancellation or a missing file name.
                playlist = this.loadPlaylist(fileName, maxAge);

                // If loading was cancelled, discard the playlist we loaded,
                // set our status, and broadcast an error.

                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                } else if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (playlist != null)
                    {
                        // The shared playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        Audio308524_PlaylistManager.currentPlaylist = playlist;

                        broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(broadcastIntent);
                    }

                    return;
                } else
                {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND. If the
                    // loader failed without throwing, the status is ERROR_LOADING.
                    broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS",
                        this.status.name());
                    broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(broadcastIntent);
                    return;
                }
            } else
            {
                // A null or empty file name fails at once as ERROR_LOADING, without reading any
                // file.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

        } else if ("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.action.EXPAND".equals(action))
        {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Expand the playlist stored in Audio308524_PlaylistManager.currentPlaylist.

            Playlist source = Audio308524_PlaylistManager.currentPlaylist;

            if (source != null)
            {
                // Kept so that the error broadcasts below can name the source playlist.
                String currentPlaylistId = source.id;

                // Each id must name a string-array resource, because getStringArray throws
                // Resources.NotFoundException for an unknown id, and the default is 0.
                int filesResId     = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID",      0);
                int titlesResId    = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID",     0);
                int descResId      = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName   = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a file name that is not empty. A null name still
                // passes this test and then fails in savePlaylist as ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) &&
                    intent.getBooleanExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else if (source != null)
                {
                    Resources res = this.getResources();

                    if (res != null)
                    {
                        // A new expander is built from the source's id and folder. The source's
                        // modes and activity class name are then copied onto it.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.folder);

                        if (this.expander != null)
                        {
                            String[] filesArray    = res.getStringArray(filesResId);
                            String[] titlesArray   = res.getStringArray(titlesResId);
                            String[] descArray     = res.getStringArray(descResId);
                            String[] trackTypesArray = res.getStringArray(trackTypesResId);

                            this.expander.loadMode = source.loadMode;
                            this.expander.shuffleMode = source.shuffleMode;
                            this.expander.repeatMode = source.repeatMode;
                            this.expander.activityClassName = source.activityClassName;

                            // The four arrays are passed to addTracks in the order files, titles,
                            // descriptions, track types, and build() returns the expanded
                            // playlist.
                            playlist = this.expander.addTracks(filesArray, titlesArray, descArray, trackTypesArray).build();
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                } else
                {
                    playlist = null;
                }

                // This catches a CANCEL that arrived during addTracks. The expanded result is
                // dropped and currentPlaylist still holds the source.
                if (this.expander != null && this.expander.isCancelled()) // expander cancelled
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylistId);
                    return;
                } else
                {
                    if (playlist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast, as in LOAD.
                            // The broadcast carries the id of the new playlist.
                            Audio308524_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast on the same worker thread. It
                        // moves the status on to SAVING and then to SAVED or ERROR_SAVING, and
                        // sends its own broadcast.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(playlist, fileName);
                        }
                    } else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    }
                }

                return;
            }
            else
            {
                // With no current playlist nothing is expanded. The error broadcast carries
                // neither a file name nor an id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
        }
        else if ("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.action.SAVE".equals(action))
        {
            this.setStatus(PlaylistStatus.SAVING);

            // SAVE writes whatever currentPlaylist holds when this intent leaves the queue. If
            // that is null, savePlaylist reports ERROR_SAVING.
            playlist     = Audio308524_PlaylistManager.currentPlaylist;
            String fileName = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME");

            this.savePlaylist(playlist, fileName);
            return;

        }
        else if ("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.action.CANCEL".equals(action))
        {
        }
    }

    /**
     * Returns null on every failure or cancellation. On success it sets FRESH; otherwise it sets
     * STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged when cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        // The loader is stored in the field rather than a local so that a CANCEL on the main
        // thread can reach it while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return null;

        Playlist playlist = null;

        try
        {
            // now is read before load, so the time spent loading does not count towards the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns null here. onHandleIntent then spots the cancellation
            // through loader.isCancelled.
            if (this.loader.isCancelled() || this.loader.isFailed()) return null;

            // Worked case: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age is
            // 90,000,000, which exceeds maxAge, so the result is STALE. A timestamp in the future
            // gives a negative age and is also STALE.
            long age = now - this.loader.timestamp;

            if (maxAge > 0 && (age < 0 || age > maxAge))
            {
                this.setStatus(PlaylistStatus.STALE);
                playlist = null;
            } else
            {
                playlist = this.loader.build(this);
                this.setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first for
            // a missing file to be reported as NOT_FOUND.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        } 

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Without a playlist or a file name, the result is ERROR_SAVING. The error broadcast
        // includes the file name only when it is not null.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets CANCEL reach this save. onDestroy leaves it alone while the
        // status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;

        try
        {
            // Only a thrown IOException counts as failure. Reaching the next line means SAVED.
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(broadcastIntent);

            return;
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reached only when save threw.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Keeps the field and shared preferences in step. commit writes synchronously, so another
     * component calling readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(
            "com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager", 
            Context.MODE_PRIVATE);

        if (sp == null) return;

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise valueOf turns the enum name
     * written by setStatus back into a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cwrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cwrapper.getSharedPreferences(
            "com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager", 
            Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * True during EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper cwrapper)
    {
        PlaylistStatus status = Audio308524_PlaylistManager.readStatus(cwrapper);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            return true;
        }

        return false;
    }

    /**
     * Also true during EXPANDING, so while an expansion runs, isLoading, isSaving and isExpanding
     * all return true.
     */
    static boolean isSaving(ContextWrapper cwrapper)
    {
        PlaylistStatus status = Audio308524_PlaylistManager.readStatus(cwrapper);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            return true;
        }

        return false;
    }

    static boolean isExpanding(ContextWrapper cwrapper)
    {
        PlaylistStatus status = Audio308524_PlaylistManager.readStatus(cwrapper);

        if (status == PlaylistStatus.EXPANDING)
        {
            return true;
        }

        return false;
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell which step
     * failed. The file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS",
            this.status.name());

        if (playlistFileName != null)
        {
            broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME",
                playlistFileName);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }

        this.sendBroadcast(broadcastIntent);
    }
}
