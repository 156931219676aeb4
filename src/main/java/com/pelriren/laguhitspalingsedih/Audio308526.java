/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * turns taps into play, pause, stop, skip, shuffle and repeat commands for a bound AudioService,
 * sent as start-service intents. onStart binds the playback service and registers receivers for
 * service state, ringtone and playlist-manager broadcasts, and onStop undoes all of it, so
 * callbacks must cope with audioService being null or belonging to another playlist. When the
 * service connects, the activity either gives it the local playlist or adopts the service's
 * matching one, and later broadcasts keep the seek bar, time text, title and play/pause buttons in
 * step. Shuffle and repeat modes are stored in shared preferences and pushed into both the local
 * and the service playlist. Context-menu actions cover track info dialogs, cache downloads and
 * deletes, sharing, and setting a track as ringtone, notification or alarm sound once the storage
 * and system-settings permissions are granted.
 */
package com.pelriren.laguhitspalingsedih;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The primary activity class for an audio player.
 */
public class Audio308526 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Analytics
    private static boolean sLoggingEnabled = true;
    /**
     * Static helper shared by every instance; isParentReachable delegates to it with this activity
     * and the key "material".
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();
    /**
     * The overrides down to isDetailActivity feed the base activity its configuration: parent
     * reachability, the parent class names from a string-array resource, the analytics title and
     * type, the content layout, and the toolbar and detail flags.
     */
    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio308526_activity_title);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Reports that this activity does not handle a custom window colour itself; it colours the
     * controls bar in onToolbarSwatchReady instead.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden with an empty body and no super call, so leaving the app through Home runs none
     * of the superclass's user-leave handling here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Last primary colour received in onToolbarSwatchReady, used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate then fills it with the accent colour, and both share
     * paths pass it to ColorUtils.getLabel for their fallback text.
     */
    int themeColor = -1;
    /**
     * Last text given to setTrackTitle; it is saved under "StatusText" so the title survives
     * recreation, and it is compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    // Service
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, unregistered and set back to null in
     * onStop, so the field being non-null means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service instance delivered through cacheConnection; it stays null until that
     * connection arrives, so every user checks it and several actions fall back to start intents
     * for AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same registration pattern as audioServiceReceiver: built and registered in onStart when
     * null, unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while cacheConnection is connected; cleared in its onServiceDisconnected.
     */
    private boolean cacheServiceBound;
    /**
     * Root view of the track info dialog, inflated anew by onCreateDialog(2); onPrepareDialog
     * fills its children and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved under "TrackInfoScrollY", restored in
     * onCreate and reapplied after layout in onPrepareDialog, and reset to 0 when new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by showTrackInfo and saved in the instance state so
     * the dialog can be rebuilt after recreation; a null or empty value hides the matching row.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null while the wait dialog (3) is pending and
     * saved as "GettingTrackInfo", so onCreate can tell that a lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Ringtone request carried through the permission flow: type 1, 2 or 3 for ringtone,
     * notification or alarm, and the playlist position; -1 means nothing is pending, and every
     * path resets both together.
     */
    private int pendingRequestType = -1, pendingRequestCode = -1;
    /**
     * Running metadata task behind the wait dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile so a write from one thread is seen by reads on another; isNewStatus
     * compares an item's URI with it to decide whether a live stream's info needs fetching again.
     */
    volatile String lastErrorHtml;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept and reused by showToast, so each shuffle or repeat message updates the same
     * toast object rather than creating a new one per tap.
     */
    private Toast statusToast = null;
    /**
     * Tint colours for the controls: primaryColor for active elements and text, secondaryColor for
     * inactive shuffle and repeat indicators; applyThemeColors recomputes both.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * These views are looked up lazily by the set*Text and updatePlayPauseButtons helpers and
     * cached after the first successful find; trackTitleView is nulled in onStop and playTrack so
     * it is found again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Options menu
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * starts the animation once it has found refreshMenuItem.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the options menu keeps its refresh item; true for expandable playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * Switches for the context-menu entries and the share action; all start true and no code in
     * this class changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // Playlist
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the one in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog (2) is meant to be visible; its OK and cancel listeners
     * clear it, and onCreate uses it to load the playlist with a maximum age of 0 instead of one
     * day.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it may be replaced by the service's matching instance on connect or
     * by a PlaylistManager result, and each replacement must also reach the adapter.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded by
     * Audio308526_PlaylistManager; then loading, saving and refreshing go through that service
     * instead of building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or adapter update starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance; // Set when onRetainCustomNonConfigurationInstance() was called
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask trackInfoTask;
    /**
     * Display rotation read in onCreate; stays -1 when no display is available.
     */
    private int displayRotation = -1;

    // Connection to the service and receiver for its broadcasts
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called on the main thread once bindService succeeds; the binder is cast to
        // ServiceBinder, whose serviceReference yields the AudioService instance used by every
        // control on this screen.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar is set up only after audioService is assigned, since setupSeekBar
            // disables it whenever the service is missing or on another playlist.
            setupSeekBar();

            // The blinker normally starts on a Paused broadcast; this covers a service that was
            // already paused when the activity bound to it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            // An empty service receives this playlist without starting playback (start position 0,
            // auto-play off). If the service already holds an equivalent playlist (matches), the
            // activity adopts the service's instance so both share one object with the service's
            // current index and state, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                // Get the current playlist
                Playlist currentPlaylist = audioService.getPlaylist();

                // If the service has no playlist, give it ours.
                // Otherwise adopt the service's playlist if it matches ours.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // A refresh requested before the service connected is honoured here by starting
                // the first track; clearing the flag afterwards makes it fire only once.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }

            }

            // Update the visuals
            updateShuffleIndicator(getShuffleMode());
            // Indicators are redrawn from the saved modes, which apply whichever playlist ended up
            // in use.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; with serviceBound false, the next playTrack binds again.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the cache service instance and points it at the cache file named for this
            // activity before any lookups.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCacheFile("Audio308526_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The metadata task reference is dropped together with the bound flag.
            cacheServiceBound = false;
            trackInfoTask = null;
        }
    };

    /**
     * Reconciles the cache service's records with the playlist on a background thread and returns,
     * as a Boolean, whether any cache metadata changed, so onPostExecute knows whether to redraw
     * the list. It reads the activity's fields directly from the worker thread, and activity must
     * be assigned before execute because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio308526 activity;

        @Override
        protected final Object doInBackground(Object... ignore) {
            Playlist currentPlaylist = activity.playlist;
            boolean metadataUpdated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Compare the cache to the playlist
                boolean queueEnabled = NetworkState.isWifiConnected();

                // Queued downloads start only when NetworkState reports Wi-Fi; otherwise QUEUED
                // records are left queued. With a playback service, statuses are also aligned with
                // what is playing; without one, the else branch only drops stale cached flags and
                // queues nothing.
                if (activity.audioService != null) {

                    // activityPlaying tells whether the service plays this playlist; when it
                    // doesn't, nowPlayingItem is AudioItem.empty(), and the status writes below
                    // are skipped anyway because they also require activityPlaying.
                    boolean activityPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = activityPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Main loop
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel(true) ends it
                    // early instead of walking the whole playlist.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String fromUri = item.uri;
                            boolean nowPlayingTrack = item.isSameAs(nowPlayingItem);

                            if (activity.audioCacheService.contains(fromUri)) {

                                // A record marked cached whose file isCachedFileOnDisk cannot find
                                // loses its cached flag; metadataUpdated then asks for a redraw.
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // Drop the cached flag if the cached file is not available
                                if (cacheItem.cached && !activity.isCachedFileOnDisk(fromUri)) {
                                    activity.audioCacheService.setCached(fromUri, false);
                                    metadataUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Example: on Wi-Fi, a QUEUED record for a remote, non-live item
                                // is downloaded with both flags false; a record still marked
                                // PLAYING or STREAMING for a track the service is not playing from
                                // this playlist is set back to STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!activityPlaying || !nowPlayingTrack)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    metadataUpdated = true;
                                }
                            }

                            // If the track is playing or paused, add that info to the cache.
                            if (activityPlaying && nowPlayingTrack) {
                                // The now-playing track's record becomes STREAMING or PLAYING
                                // while audio runs, or PAUSED when paused; a track that is neither
                                // is skipped by continue, leaving metadataUpdated unchanged for
                                // it.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                metadataUpdated = true;
                            }
                        }
                    }
                }
                else {
                    // Clean up the cache, but do not queue anything
                    int count = activity.playlist.size();
                    // Same stale-flag cleanup as the main loop, without queue or status handling,
                    // and also ending early on cancel.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.contains(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).cached
                                    && !activity.isCachedFileOnDisk(fromUri)) {
                                activity.audioCacheService.setCached(fromUri, false);
                                metadataUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed as Boolean because the task's result type is Object; onPostExecute unboxes it
            // again.
            return new Boolean(metadataUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean update = ((Boolean) result).booleanValue();
            // The list is redrawn only when the task wasn't cancelled, something changed and the
            // RecyclerView exists.
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache service's path for it; any missing piece yields false, which CacheSyncTask treats as
     * the file being gone.
     */
    private boolean isCachedFileOnDisk(String fromUri) {
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getPath(fromUri)).exists();
    }

    /**
     * Derives the tint colours and applies them to the controls. colorAccent -1 means none given:
     * primaryColor then becomes the text colour of the toolbar theme when that attribute resolves,
     * otherwise it keeps its previous value. secondaryColor starts equal to primaryColor and, with
     * a toolbar theme, becomes ThemeUtils' inactive variant of it. Play, pause, prev, next, title
     * and both time texts take primaryColor; views missing from the layout are skipped.
     */
    private void applyThemeColors(int colorAccent) {
        if (colorAccent == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            primaryColor = colorAccent;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

        ImageView cur = (ImageView)findViewById(R.id.play);
        if (cur != null)
            cur.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        cur = (ImageView)findViewById(R.id.pause);
        if (cur != null)
            cur.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);

        cur = (ImageView)findViewById(R.id.prev);
        if (cur != null)
            cur.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        cur = (ImageView)findViewById(R.id.next);
        if (cur != null)
            cur.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The indicators start in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when a mode is on.
        cur = (ImageView)findViewById(R.id.indicator_shuffle);
        if (cur != null)
            cur.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        cur = (ImageView)findViewById(R.id.indicator_repeat);
        if (cur != null)
            cur.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {

        // -1 means no primary colour was found; the controls bar then keeps its background and
        // only the tints are recomputed.
        if (colorPrimary != -1) {
            // Get the appropriate background for the controls
            toolbarColor = colorPrimary;

            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(colorAccent);
    }

    /**
     * Means the bound service's playlist matches this activity's, not that audio is sounding; the
     * controls use it to choose between commanding the service and only changing the local
     * playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    @Override
    public void onClick(View v) {
        // Dispatches by view id; a null view or an unknown id does nothing.
        if (v != null) {
            final int viewId = v.getId();

            // Playback controls

            if (viewId == R.id.play) {
                // Play first gives the service this playlist, then sends the play action with the
                // current index (0 without a playlist) and player type 0; before the service is
                // bound the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (viewId == R.id.pause) {
                // Pause and stop are sent as start-service intents carrying the service's own
                // action strings, so they reach the running service even if the binding is lost.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }

            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            else if (viewId == R.id.prev) {
                // When the service is on this playlist it performs the skip; otherwise only the
                // local current index moves and the list is redrawn so the highlight follows,
                // without starting playback. The next button below follows the same pattern with a
                // MANUAL advance.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // Playlist controls

            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and turns shuffle off, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step goes through
                // setRepeatMode, which saves the mode and shows the toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; anything else
        // starts that track.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the per-track menu. Each entry's group is the action code read by
        // onContextItemSelected and its item id is the playlist position; for example group 1 with
        // id 4 means set track 4 as the ringtone. Track info is offered only for a non-null item,
        // the ringtone entry also needs telephony, and an invalid position produces an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (showRingtoneOption && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id from onCreateContextMenu, using the item id as the playlist
        // position; id -1 skips the switch. Every known group reports handled even when its
        // preconditions fail, so only unknown groups reach the superclass.
        boolean handled = false;

        int id, group;

        id = item.getItemId();
        if (id != -1) {

            group = item.getGroupId();

            switch (group) {

                // Resetting the service's current track also rewinds it to 0 and zeroes the cache
                // priority; for any other track only the priority of its URI is zeroed, which
                // needs the cache service. The list is redrawn only if something changed.
                case 18: // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPriority(playlist.getUri(id), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                // Stores the item and shows the wait dialog (3); onPrepareDialog starts the
                // lookup, and showTrackInfo later removes it and shows dialog 2.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3); // Get track info, then show it. See onPrepareDialog().
                        }
                    }
                    handled = true;
                    break;

                // Groups 1 to 3 share one path: with system-settings write access,
                // setRingtoneIfPermitted checks storage and sets the sound; otherwise the user is
                // asked first and onActivityResult resumes with the remembered type and position.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setRingtoneIfPermitted(1, id);
                        }

                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setRingtoneIfPermitted(2, id);
                        }

                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings())
                            setRingtoneIfPermitted(3, id);
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    handled = true;
                    break;

                // Shares a text/plain message for the selected item; if buildShareText yields an
                // empty string, a message built from the theme label is used. A missing playlist
                // or item only shows an error toast and no chooser starts.
                case 4: // Share
                    if (showShareOption) {
                        // Share the selected song.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedAudioItem = playlist.getItem(id);
                            if (selectedAudioItem != null) {
                                String text = buildShareText(selectedAudioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;

                // Only remote, non-live items can be downloaded. A bound cache service gets the
                // call directly with true as its last argument; without one, a DOWNLOAD start
                // intent carries the URI and AUTOPLAY true. Group 12 below does the same with
                // false in both places.
                case 11: // Download
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(id);
                        if (selectedAudioItem != null && selectedAudioItem.isRemote()
                                && !selectedAudioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedAudioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null,
                                        (getApplicationContext()), AudioCacheService.class);
                                intent.putExtra(
                                        "com.pelriren.laguhitspalingsedih.extra.FROM_URI",
                                        selectedAudioItem.uri);
                                intent.putExtra(
                                        "com.pelriren.laguhitspalingsedih.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12: // Download without playing
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(id);
                        if (selectedAudioItem != null && selectedAudioItem.isRemote()
                                && !selectedAudioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedAudioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null,
                                        (getApplicationContext()), AudioCacheService.class);
                                intent.putExtra(
                                        "com.pelriren.laguhitspalingsedih.extra.FROM_URI",
                                        selectedAudioItem.uri);
                                intent.putExtra(
                                        "com.pelriren.laguhitspalingsedih.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancels the cache download for the item's URI; without a bound cache service
                // nothing happens.
                case 13: // Delete from cache
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedAudioItem = playlist.getItem(id);
                        if (selectedAudioItem != null)
                            audioCacheService.cancelDownload(selectedAudioItem.uri);
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both start the track at this position and record the same
                // analytics calls.
                case 14: // Play (from context menu)
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15: // Play
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;


                // Pause (16) and stop (17) act only when the service is on this playlist and the
                // position is its current track; both also reset the start position and turn off
                // auto-play before sending the action.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached file through the bound cache service, or else through a
                // DELETE start intent to AudioCacheService carrying the URI.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(id);
                        if (selectedAudioItem != null) {

                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(selectedAudioItem.uri);
                            else {
                                Intent intent = new Intent(
                                        "com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE", null,
                                        (getApplicationContext()), AudioCacheService.class);
                                intent.putExtra(
                                        "com.pelriren.laguhitspalingsedih.extra.FROM_URI",
                                        selectedAudioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

            }

        }

        // Short-circuits, so the superclass sees only items that no case handled.
        return handled || super.onContextItemSelected(item);
    }

    /*******
     * Start of permissions code:
     *
     * Writing the sound file needs the storage permission, and setting it
     * as a system sound needs permission to write the system settings.
     */

    private void setRingtoneIfPermitted(int type, int position) {
        // The type and position are recorded before any prompt because the storage result arrives
        // later in onRequestPermissionsResult, which reads pendingRequestCode. The permission
        // request code is the type itself (1 to 3), so that callback can tell which sound to set.
        pendingRequestType = type;
        pendingRequestCode = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, the explanation dialog comes first: OK
                // requests the permission with pendingRequestType as its code, while Cancel, any
                // other button or dismissing the dialog clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio308526.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        });
            }
            else {
                // No rationale needed: the system permission dialog is shown directly, with the
                // type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {

            // Storage is already granted, so the sound is set now and the pending request cleared;
            // an unknown type only clears it.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestCode = -1;

        }

    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 match the types sent by setRingtoneIfPermitted; an empty
        // grantResults array means the request was cancelled, and nothing is set. Other codes go
        // to the superclass. The pending request is cleared in every case after the switch, so
        // setRingtone reads pendingRequestCode before that reset.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Write-settings access is granted on a system settings screen rather than in a runtime
     * dialog: OK opens that screen for this package with request code 50, and onActivityResult
     * checks canWriteSettings again on return. Cancel, other buttons or dismissal drop the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, final int position) {
        pendingRequestType = type;
        pendingRequestCode = position;
        // Must equal the request code that onActivityResult checks.
        final int request = 50;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
                                startActivityForResult(intent, request);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if access is now granted and a request is still pending,
        // setRingtoneIfPermitted runs again, this time going on to the storage check; otherwise
        // the pending request is dropped. The superclass still sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestCode != -1)
                    setRingtoneIfPermitted(pendingRequestType, pendingRequestCode);
            }
            else {
                // No permission, nothing to do
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*******
     * End of permissions code
     */

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being available; only PHONE_TYPE_NONE
        // reports a device without a phone radio, which hides the ringtone menu entry and blocks
        // setting a ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid position with an
        // item, not a live stream, and for ringtones telephony; each failure shows its own toast
        // and returns. Passing them all, the item, the playlist folder and the RingtoneManager
        // type go to SetRingtoneService, whose replies arrive at SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
        // notification throws IllegalArgumentException, so callers must pass one of those three.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds the argument for the listening_to string. Example: title "Song", artist "A", no album
     * and year "1999" gives "Song (A, 1999)", and a remote item then gets a space and its URI
     * appended. Without a title the URI alone is used; with neither, or with a null item, the
     * argument is empty.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items carry their URI after the title so the recipient can open it; local
                // items share only the formatted title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Inflates the controls, wires the click listeners, sets up the list, restores the saved
     * dialog and title state, then either asks Audio308526_PlaylistManager for an expandable
     * playlist or builds a fixed playlist from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio308526_activity_title);

        // With NO_ID the inflated root keeps the id declared in R.layout.music_controls; if
        // inflation returns null, the stub is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons are only wired to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // recyclerView is used without a null check here and in later handlers, so the layout must
        // provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already set on this instance is kept.
        if (themeColor == -1)
            themeColor = ColorUtils.getAccentColor(this);

        // Set when a track info lookup was interrupted by recreation; together with
        // showingTrackInfo it changes the maximum age passed to loadPlaylist below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title before the service reconnects and sends fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // If the manager isn't already loading or expanding, the playlist is decided now. An
        // expandable one is requested through loadPlaylist with a maximum age of 0 when track info
        // is involved, else one day (1000 × 60 × 60 × 24 = 86,400,000 ms). A fixed one is built
        // from the four resource arrays with the saved shuffle and repeat modes and shown straight
        // away.
        if (!Audio308526_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio308526_track_types, R.array.Audio308526_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 1000L * 60 * 60 * 24);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio308526/playlist_791533_647284_308526";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio308526_track_files,
                        R.array.Audio308526_track_titles,
                        R.array.Audio308526_track_descriptions,
                        R.array.Audio308526_track_types
                );
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistAdapter();
            }
        }
        else {
            // A manager job is running and will deliver the playlist by broadcast; a fresh start
            // only recomputes the flags, and an ongoing expansion shows the refresh animation,
            // deferred until the menu exists if needed.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio308526_track_types, R.array.Audio308526_track_files);
            }
            if (Audio308526_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // On-screen ad helper
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display can be null, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // First tint without an accent; onToolbarSwatchReady may apply real colours later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // On-screen ad helper
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    protected void onStart() {

        // Start and bind to the service
        super.onStart();

        // Read at each start so preference changes made elsewhere apply on return.
        playerType = PodcastPreferences.getPlayerType(this);


        // Binding is requested once per start; BIND_AUTO_CREATE creates the service if needed, and
        // the bind intent carries the START action and player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is built and registered only while its field is null, mirroring onStop,
        // which unregisters and nulls it, so registrations stay paired across start and stop
        // cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the seek bar at once; it stays disabled until the service connects and is on
        // this playlist.
        setupSeekBar();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the background re-syncs an expandable playlist from the manager's last
        // status: EXPANDED starts a new expansion, SAVED reloads the saved file if it is under one
        // day old (86,400,000 ms), and any other status does nothing.
        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Audio308526_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);

        }
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // List position and playback state are saved each time the activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;

    }

    @Override
    protected void onStop() {

        // Always unbind from the service in onStop().
        // onDestroy() isn't always called by the system.
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio308526_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress (serviceBinding), so a pending bind is
        // released as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the title view and seek bar makes the next setup find them again; stopping the
        // blinker and the refresh animation leaves the controls in their resting state.
        trackTitleView = null;

        seekBar = null;

        stopTimeBlink();

        stopRefreshAnimation();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Cancels a running metadata lookup and drops the pending item and the service reference
        // together with the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Saves everything onCreate reads back: the interrupted lookup item, the dialog flag and
        // its text, the scroll offset, the menu flags and the title. Key strings must stay
        // identical on both sides.
        super.onSaveInstanceState(out);
        // If the AsyncTask was running, save the pending item so it can
        //   be reloaded in onCreate().
        if (pendingItem != null) {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }

        // If the dialog was showing, preserve information needed to reload
        //   it in onCreate().
        out.putString("LastBad7Html", lastErrorHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", startProgressPending);
        out.putBoolean("NeedRefreshAction", needRefresh);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio308526_PlaylistManager to expand the resource arrays into a full playlist and save
     * it to Audio308526_playlist.json afterwards. A base playlist carrying the folder, modes and
     * activity class name is handed over through the manager's static setCurrentPlaylist before
     * the intent is sent. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio308526_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio308526/playlist_791533_647284_308526";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio308526_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308526_track_files);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308526_track_titles);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308526_track_descriptions);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308526_track_types);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308526_playlist.json");
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();

    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist, then
     * scrolls to the list position that savePlaybackState stored (0 if none).
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio308526));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // With a pending refresh and a bound service, the first track starts when the service is
        // stopped, or when it is paused on another playlist (&& binds tighter than ||); the flag
        // is then cleared either way.
        if (pendingPlaylistRefresh && playlist != null && audioService != null) {

            boolean activityHasThisPlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !activityHasThisPlaylist) {
                playTrack(0);
            }

            pendingPlaylistRefresh = false;
        }

    }

    /**
     * Sets the current index and fetches the item through the adapter; only with an item and a
     * service does it give the service this playlist and send the play action for that position.
     * An unbound service is bound with the same play intent; otherwise the seek bar is refreshed
     * at once.
     */
    private void playTrack(int position) {

        // Set the current track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the track item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // No adapter or a null item ends the call after only the index change.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Play the selected track
        if (audioItem != null && audioService != null) {

            // Set the parameters for the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setAutoPlay(false);

            // Start the service and launch the desired track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the title view lets setupSeekBar re-read the now-playing text for the new
            // track.
            trackTitleView = null;

            // Bind to the service if it isn't bound
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    // Shared preferences
    private SharedPreferences getAudioPreferences() {
        // A named preferences file, separate from the activity's own getPreferences file used by
        // savePlaybackState; it holds the shuffle and repeat modes.
        return getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, saves its
     * name under REPEAT_MODE with a synchronous commit, and shows the message when non-empty; menu
     * selections pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsedit = prefs.edit();
            if (prefsedit != null) {
                prefsedit.putString("REPEAT_MODE", repeatMode.name());
                prefsedit.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);

    }

    /**
     * Applies the mode to the local and the service playlist, saves its name under PLAYLIST_MODE
     * and shows the message when non-empty; choosing SHUFFLE reshuffles the local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only if its order differs from the local one,
            // so when both are the same instance it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsedit = prefs.edit();
            if (prefsedit != null) {
                prefsedit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsedit.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);

    }

    /**
     * Reads the saved name, defaulting to OFF; valueOf throws IllegalArgumentException for an
     * unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // valueOf never returns null, so this fallback through playlist, service and OFF runs only
        // when no preferences object is available.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as default and last fallback, stored under
     * PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Save the list position and the playlist state in the activity preferences.
    private void savePlaybackState() {
        // The first fully visible row, or 0 when there is none (NO_POSITION), is saved as
        // listIndex for updatePlaylistAdapter; playback state and current index are added only
        // with a playlist. Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int mFirstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mFirstVisItem == RecyclerView.NO_POSITION) mFirstVisItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsedit = prefs.edit();
                if (prefsedit != null) {
                    prefsedit.putInt("listIndex", mFirstVisItem);
                    if (playlist != null) {
                        prefsedit.putString("playerState", playlist.playbackState.name());
                        prefsedit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsedit.commit();
                }
            }
        }
    }

    /**
     * Expanding the refresh action view shows the progress; without the menu item yet, the request
     * is remembered in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }

        else startProgressPending = true;
    }

    /**
     * Also clears any deferred start, so a stop before the menu exists cancels it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    /**
     * Share is forced to always show as an action with the share icon, or removed when disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefresh, and a deferred animation starts here;
        // otherwise refreshMenuItem is nulled so later start and stop calls only change the flag.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If request is pending, start it
            if (startProgressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        SubMenu itemSubmenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            itemSubmenu = item.getSubMenu();
            if (itemSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedItem = itemSubmenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            itemSubmenu = item.getSubMenu();
            if (itemSubmenu != null) {
                int repeatModeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the Off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = itemSubmenu.findItem(repeatModeId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only with a playlist and then report handled; the shuffle entries always
     * apply but leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position and forces a new expansion through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text, unless it equals the no_track string,
            // followed by the URI of a remote current item. Without a service track it uses
            // buildShareText on the playlist's current item. An empty result falls back to a
            // message built from the theme label.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Use the now playing text, if any
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get the current track
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time a managed dialog is about to show. For dialog 2 it fills the track info view
     * from the trackInfo* fields; for dialog 3 it starts the lookup whose result later replaces
     * the wait dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Modify the dialog contents, based on the dialog's ID, before it's displayed.
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // Track metadata display
            // Dialog 2 is filled only while flagged as showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textTitle != null) {
                // An empty or null title falls back to the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textTitle.setText(trackInfoTitle);
                else
                    textTitle.setText(getString(R.string.track_has_no_title));
            }

            // Each optional field has a heading, a divider line and a text view; all three are
            // shown with the value, or hidden together when the value is null or empty. The same
            // pattern repeats for album, year, the stream status block and the description.
            View stringHeading = trackInfoView.findViewById(R.id.artist_heading);
            View stringLine = trackInfoView.findViewById(R.id.artist_line);
            TextView stringText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (stringHeading != null)
                    stringHeading.setVisibility(View.VISIBLE);

                if (stringLine != null)
                    stringLine.setVisibility(View.VISIBLE);

                if (stringText != null) {
                    stringText.setText(trackInfoArtist);
                    stringText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (stringHeading != null)
                    stringHeading.setVisibility(View.GONE);

                if (stringLine != null)
                    stringLine.setVisibility(View.GONE);

                if (stringText != null)
                    stringText.setVisibility(View.GONE);
            }

            stringHeading = trackInfoView.findViewById(R.id.album_heading);
            stringLine = trackInfoView.findViewById(R.id.album_line);
            stringText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (stringHeading != null)
                    stringHeading.setVisibility(View.VISIBLE);

                if (stringLine != null)
                    stringLine.setVisibility(View.VISIBLE);

                if (stringText != null) {
                    stringText.setText(trackInfoAlbum);
                    stringText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (stringHeading != null)
                    stringHeading.setVisibility(View.GONE);

                if (stringLine != null)
                    stringLine.setVisibility(View.GONE);

                if (stringText != null)
                    stringText.setVisibility(View.GONE);
            }

            stringHeading = trackInfoView.findViewById(R.id.year_heading);
            stringLine = trackInfoView.findViewById(R.id.year_line);
            stringText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (stringHeading != null)
                    stringHeading.setVisibility(View.VISIBLE);

                if (stringLine != null)
                    stringLine.setVisibility(View.VISIBLE);

                if (stringText != null) {
                    stringText.setText(trackInfoYear);
                    stringText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (stringHeading != null)
                    stringHeading.setVisibility(View.GONE);

                if (stringLine != null)
                    stringLine.setVisibility(View.GONE);

                if (stringText != null)
                    stringText.setVisibility(View.GONE);
            }

            stringHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            stringLine = trackInfoView.findViewById(R.id.shoutcast_line);
            stringText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (stringHeading != null)
                    stringHeading.setVisibility(View.VISIBLE);

                if (stringLine != null)
                    stringLine.setVisibility(View.VISIBLE);

                if (stringText != null) {
                    stringText.setText(trackInfoShoutcast);
                    stringText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (stringHeading != null)
                    stringHeading.setVisibility(View.GONE);

                if (stringLine != null)
                    stringLine.setVisibility(View.GONE);

                if (stringText != null)
                    stringText.setVisibility(View.GONE);
            }

            stringHeading = trackInfoView.findViewById(R.id.description_heading);
            stringLine = trackInfoView.findViewById(R.id.description_line);
            stringText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (stringHeading != null)
                    stringHeading.setVisibility(View.VISIBLE);

                if (stringLine != null)
                    stringLine.setVisibility(View.VISIBLE);

                if (stringText != null) {
                    stringText.setText(trackInfoDescription);
                    stringText.setVisibility(View.VISIBLE);

                    // Restore the scroll position once the layout is done
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posting defers the scroll until after layout, when the scroll view knows its
                    // content height; an earlier scrollTo would be limited by the old size.
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                }
            }
            else {
                if (stringHeading != null)
                    stringHeading.setVisibility(View.GONE);

                if (stringLine != null)
                    stringLine.setVisibility(View.GONE);

                if (stringText != null)
                    stringText.setVisibility(View.GONE);
            }

        }

        else if (id == 3) { // Display "wait" while the metadata task is executing

            // Dialog 3 works on the item stored by the Track info menu action or restored in
            // onCreate.
            final AudioItem item = pendingItem;

            // Start the AsyncTask
            if (item != null) {

                // Live streams fetch stream info only when the URI differs from lastErrorHtml;
                // otherwise the info dialog opens at once with TrackInfo2.empty().
                if (item.type.isLiveStream()) {

                    if (isNewStatus(item.uri)) {
                        pendingItem = item;
                        TrackLoadListener listener = new TrackLoadListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else
                        showTrackInfo(item, TrackInfo2.empty());
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener(this, item);
                    // Asset items are opened from the app's assets, prefixed with the playlist
                    // folder when one is set: folder "f" and uri "a.mp3" open "f/a.mp3". If
                    // opening fails, the pending state is cleared and TrackSetupRunnable is posted
                    // instead. Other items go through CacheLoadTask with their URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fromUri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                fromUri = audioFolder + "/" + fromUri;
                            AssetFileDescriptor afd = getAssets().openFd(fromUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new TrackSetupRunnable(this, item));
                        }
                    } else {
                        CacheLoadTask task = new CacheLoadTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, the error runnable is posted rather than run inline, so
                // it executes after this dialog callback returns.
                if (handler != null)
                    handler.post(new TrackInfoErrorRunnable(this));
            }

        }

    }

    /**
     * True for a non-null URI that differs from lastErrorHtml; a null URI counts as not new.
     */
    private boolean isNewStatus(String fullUrl) {
        return fullUrl != null && !fullUrl.equals(lastErrorHtml);
    }

    /**
     * Called when a lookup finishes. The pending task and item are cleared at once; the rest runs
     * on the main thread through the handler, which removes the wait dialog, fills the fields and
     * shows dialog 2. Artist, album and year are always cleared, the description comes from the
     * item and the scroll offset restarts at 0.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // Prepare to show the track info.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    // removeDialog drops the wait dialog entirely, so the next showDialog(3)
                    // builds a new one through onCreateDialog.
                    removeDialog(3);

                    String line = System.getProperty("line.separator");

                    // The check against TrackInfo2.empty() is by reference. With real info, the
                    // title gains the stream's song title after a blank line, and the status block
                    // lists online state, current and unique listeners, peak, maximum and bitrate;
                    // otherwise the status block is empty and its rows are hidden.
                    if (info != null && info != TrackInfo2.empty()) {

                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A status of 0 selects the offline text; any other value selects online.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatus(item.uri);

                }
            });
        }
    }

    /**
     * Dialog 2 inflates a new track info view and stores it in trackInfoView; closing it by OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running task, clears the pending item and removes the dialog. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Finds the seek bar again and enables it only while the service is on this playlist. With a
     * track, max is the duration and progress the current position, and a -1 from either getter
     * shows "0:00"; while playing, seekUpdater is scheduled after one second. User drags seek the
     * service only while it plays this playlist but always update the time text.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when trackTitleView was
                    // cleared, as after playTrack or onStop.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // seekUpdater then reposts itself every second for as long as the service
                        // plays.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager for the saved playlist file with a maximum age; the answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.action.LOAD", null,
                this, Audio308526_PlaylistManager.class);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308526_playlist.json");
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.action.SAVE", null,
                this, Audio308526_PlaylistManager.class);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308526_playlist.json");
        Audio308526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One of play and pause is visible at a time: pause only when playing is true and the service
     * is on this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE tints the current drawable with primaryColor; every other mode resets the shuffle
     * drawable and tints it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable,
     * both ending with primaryColor; OFF and any other mode use the plain drawable with
     * secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created on first use and
     * shown with the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Also records the text in statusText, which is saved in the instance state and compared with
     * no_track by the receivers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Copies the service's current track and state into the given playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds some playlist other than this.playlist, it must match newPlaylist
        // or the method returns without handing anything over. The index is then taken from the
        // service, or re-derived from its current item (by item, then by URI) when that index is
        // -1 or points elsewhere; an index invalid in newPlaylist is ignored. The playback state
        // is copied whenever the service has a playlist, and newPlaylist is installed with start
        // position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blinker and
     * forces the time visible, since the blink may have ended on the hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time between visible and invisible; blinkState records which
     * phase comes next.
     */
    private BlinkTimer timeBlinker =
            new BlinkTimer(new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkState) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkState = !blinkState;
                    }
                }
            });

    /**
     * Polls the service position into the seek bar and time text, then reposts itself after one
     * second only while the service is playing, so the chain ends by itself after a pause or stop;
     * it also stops once onStop nulls seekBar.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Handles results from Audio308526_PlaylistManager, which delivers playlists through its
     * static getCurrentPlaylist rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old local playlist, meaning the new one may be handed to it.
                boolean activityHasThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio308526_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the saved modes, is synced with the service's
                    // index and state, shown, saved back, and given to the service when it was on
                    // this playlist; then the seek bar and a paused blinker are refreshed.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (activityHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            }

            else if ("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist falls back to a fresh expansion.
                expandPlaylist();
            }

            else if ("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, but not saved here, because expandPlaylist asked the
                // manager to save after expanding; the refresh animation stops even when no
                // playlist came back.
                boolean activityHasThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio308526_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (activityHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }

            else if (!"com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // PLAYLIST_SAVED needs no action; for ERROR only ERROR_EXPANDING stops the
                // animation, and valueOf throws for an unknown status name.
                if ("com.pelriren.laguhitspalingsedih.Audio308526.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }

            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives AudioService broadcasts and mirrors them onto the title, seek bar, time text,
     * buttons and list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored while the service is on another playlist, so that playback
            // does not move this screen's controls.
            if (!isPlaylistPlaying()) return;

            if ("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
                intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {

                    // Preparing already shows the pause button, stops the blinker and resets the
                    // time to 0:00 while the title takes the service's now-playing text.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is found again because onStop may have nulled it; the title is
                    // blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // A pause shows the play button and starts the blinking time display, which
                    // stopTimeBlink ends on the next Preparing, Playing or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;

                    default:
                        break;

                }

                // Every state change redraws the list so per-row state follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track; a real text is blanked while the
                // service is stopped and the title doesn't already show no_track, matching the
                // Stopped handling above.
                String message = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }

            else if ("com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves the title as it was.
                String message = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
