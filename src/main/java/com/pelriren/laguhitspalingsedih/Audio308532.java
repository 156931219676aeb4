/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with
 * transport buttons, a seek bar, shuffle and repeat modes and a per-track context menu for track
 * info, sharing and setting a device sound. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio308532_PlaylistManager, which answers with broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them. Most methods compare the local playlist with the
 * service's playlist through matches() to decide whether this screen's tracks are the ones
 * playing. Shuffle and repeat modes persist in shared preferences.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio308532 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // static local
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // static theme
    private int swatchColor;


    // instance local
    int stationIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * The context menu group (ringtone, notification or alarm) and track index that wait on a
     * permission. They carry the request across the system write-settings screen and the runtime
     * permission prompt. -1 means nothing is pending, and each end of the permission flow resets
     * both to -1.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so quick mode changes replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours are recomputed by applyToolbarTheme. themeColor tints active controls and
     * themeAltColor tints inactive shuffle and repeat indicators.
     */
    private int themeColor = -536870913;
    private int themeAltColor = -536870913;

    /**
     * These switches gate both the context menu entries and their handlers in
     * onContextItemSelected. Nothing in this class changes them from true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;

    // instance service
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindPending is true from bindService until
     * onStop. Together they stop onStart from binding twice and tell onStop whether an unbind is
     * needed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so at most one registration
     * exists at a time.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Reconciles the screen with the service once the binding completes: UI refresh, paused blink,
     * playlist hand-over and a deferred auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service instance is taken from its
            // serviceReference, so this works only with a binder from this app's own AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar, times and play and pause buttons can only show real values now that
            // audioService is set.
            updatePlaybackUi();
            isProgressDebugEnabled();

            // A service that is already paused when the screen attaches gets the blinking current
            // time, as the Paused broadcast would give it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty playlist that matches the local one, the
            // service's instance is adopted so both sides share one current index and state.
            // Otherwise the local playlist is handed to the service.
            if (playlist != null && audioService != null) {
                Playlist supplied = audioService.getPlaylist();
                if (supplied != null && supplied.size() != 0) {
                    if (playlist.matches(supplied)) {
                        // the service playlist is based on the local playlist
                        playlist = supplied;
                        // startPosition 0 makes the next play of a track begin at its start.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(supplied);
                        }
                    }
                }
                else {
                    // the supplied playlist was null or empty
                    //    -- substitute the local playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A play of the first track requested before the service was bound runs here,
                // once, then the flag is cleared.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the persisted modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    //
    // UI and control support
    //

    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Which visibility the next blinker tick applies to the current time view.
     */
    private boolean blinkOn = false;
    /**
     * While playback is paused each tick flips the current time between visible and invisible. It
     * starts on the Paused state and stops on Preparing, Playing and Stopped, and onStop stops it;
     * every stop leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipping after each tick alternates the two branches above: one tick shows the
                // view, the next hides it.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays by reposting itself on the seek bar.
     * The loop ends when the service is no longer playing or when seekBar is null, which onStop
     * sets.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getCurrentPosition();
                    // -1 means the service has no position; the seek bar gets -1, which a
                    // ProgressBar clamps to its minimum, and the time text reads 0:00.
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    }
                    else {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isProgressDebugEnabled();
            }
        }
    };

    /**
     * True only when both the service and the local playlist exist and the service's playlist
     * matches the local one. The receivers, buttons and seek bar use it so playback started from
     * another playlist does not drive this screen.
     */
    private boolean isPlaylistPlaying() {
        boolean playlistIsPlaying = false;
        if (audioService != null && playlist != null) {
            playlistIsPlaying = playlist.matches(audioService.getPlaylist());
        }
        return playlistIsPlaying;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }


    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fixed answers to the superclass hooks: no custom window colour, toolbar shown, and this is
     * not a detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Type and title reported to the superclass for analytics; the title is the same string
     * resource used for the toolbar.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio308532_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty override, so the superclass implementation does not run when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    //
    // lifecycle override methods
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the player controls, wires the buttons, prepares the list,
        // restores saved state and then gets the playlist in one of three ways depending on the
        // playlist manager's state.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio308532_activity_title);

        // The controls come from a ViewStub. With NO_ID the inflated root keeps the id from its
        // own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated =  stub.inflate();
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (inflated == null) {
                // inflation of music file controls has failed
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the null checks let a layout without them still work.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that item changes do not change the list's own size,
        // so it can skip a full relayout on updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex starts at -1, so this fills it once from ColorUtils.getAccentColor. It is
        // later passed to ColorUtils.getLabel for the fallback share text.
        if (stationIndex == -1) {
            stationIndex = ColorUtils.getAccentColor(this);
        }

        // Becomes true when a track-info fetch was in progress when the state was saved; together
        // with showingTrackInfo it forces a playlist load with a maximum age of 0.
        boolean trackInfoShowing = false;

        // The keys read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is put back into the title view right away.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play is never carried over a recreation.
        autoPlayPending = false;

        // Three cases: the manager is idle and the lists are expandable, so a saved playlist is
        // loaded; it is idle and not expandable, so a local playlist is built; or the manager is
        // busy and its broadcast will deliver the playlist.
        if (!Audio308532_PlaylistManager.isLoadingOrExpanding(this)) {
            // not loading or expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio308532_track_types, R.array.Audio308532_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age 86400000 ms, that is 24 hours, in the normal case, and 0 when track
                // info was showing or being fetched at save time. The manager answers with
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(!trackInfoShowing && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                // no remote resource lists -- build a local playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The folder becomes playlist.folder, which onPrepareDialog puts in front of asset
                // URIs and setSoundFromItem passes to SetRingtoneService.
                expander.folder = "Audio308532/playlist_791533_647284_308532";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio308532_track_files, R.array.Audio308532_track_titles, R.array.Audio308532_track_descriptions, R.array.Audio308532_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                // The four resource arrays are parallel, one entry per track, and the persisted
                // modes are applied before build.
                playlist = tracks.build();

                // Creates or updates the adapter and scrolls back to the saved position.
                refreshPlaylistView();
            }
        }
        else {
            // loading or expanding
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; on recreation they already came
                // from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio308532_track_types, R.array.Audio308532_track_files);
            }

            // While the manager expands, the refresh action shows progress; if the menu does not
            // exist yet, progressPending remembers to do it in onCreateOptionsMenu.
            if (Audio308532_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in rotation.
        Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no toolbar text colour is known yet, so applyToolbarTheme takes it from the
        // toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Called with colours from the toolbar swatch. A vibrant of -1 leaves the controls background
     * unchanged, and the controls are then recoloured with the given text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        if (vibrant != -1) {
            swatchColor = vibrant;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Derives themeColor and themeAltColor and tints each control with them. With textColor -1 the
     * colour comes from the toolbar theme; if that theme resource id is 0 the previous themeColor
     * stays. themeAltColor is the inactive form of themeColor.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.themeColor = textColor;
        }

        // Without a toolbar theme the inactive colour equals the active one.
        themeAltColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAltColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), themeColor); // the theme color for inactive indicators
        }

        //////// theme colors

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them by mode.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(themeAltColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(themeAltColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * Lower-cased type plus suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start. The START action carries player type 0, and BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track change and
        // error broadcasts; the DEFAULT category is added to each filter.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Results from SetRingtoneService arrive on this receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results arrive here: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start audioService is still null, so this leaves the seek bar disabled
        // until the connection callback refreshes it.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists. If the manager finished expanding while the screen was
        // stopped, expansion runs again; if it saved, the saved playlist is loaded again with a
        // 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio308532_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // bring in any new local items
                loadPlaylist(86400000L);
            }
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

    /**
     * Persists the list scroll position, playback state and current track before the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        // retainingInstance is true only between onRetainCustomNonConfigurationInstance and the
        // next onPause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

       // Reloads the ad into the same container as onCreate.
       AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in order: save the playlist, cancel the cache sync, unbind the service,
     * unregister the receivers, drop cached views and stop the blinker.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Not saved while the manager is already saving or expanding.
            if (!Audio308532_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || bindPending) {
            if (serviceBound || bindPending) {
                unbindService(playerConnection);
                serviceBound = false;
                bindPending = false;
            }
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes setTrackTitle and updatePlaybackUi look the views up again, and
        // ends the progressUpdater loop.
        titleView = null;
        seekBar = null;
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Collapses the refresh action and clears progressPending.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running track-info fetch is cancelled so its result does not arrive after the screen
        // is gone.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * True when the refresh progress was requested before the options menu existed. It is saved in
     * the instance state, and onCreateOptionsMenu replays it.
     */
    private boolean progressPending;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private boolean retainingInstance;
    private boolean autoPlayPending;
    /**
     * playlistExpandable says the playlist comes from the manager service. needRefreshAction keeps
     * the refresh item in the options menu.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;


    /**
     * Item whose track info is being fetched. It is saved as a Parcelable, so after recreation
     * onCreate knows a fetch was pending.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask fetchTask;
    /**
     * A stream URI equal to this value skips the metadata fetch in onPrepareDialog. It is volatile
     * so a write from a background thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True while the track-info dialog is up; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    // pending track info
    String trackInfoTitle;
    /**
     * Text sections of the track-info dialog. They are kept in fields and saved in the instance
     * state so the dialog can be rebuilt after recreation. trackInfoScrollY restores its scroll.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Writes the keys that onCreate reads back; the two must stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Only the superclass restores here; this screen restores its own fields in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //
    // playlist manager
    //

    private MenuItem refreshItem;
    /**
     * The list and its layout manager are created in onCreate; other methods use recyclerView
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The local playlist. The receivers and the service connection can replace it with the
     * manager's or the service's instance.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist holding only
     * folder, load mode, modes and activity class is set as the manager's current playlist, then
     * EXPAND is sent with the four array ids, file name and save-after flag. The answer comes as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio308532_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio308532/playlist_791533_647284_308532";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // Set before startService so the manager finds this playlist when it handles the intent.
        Audio308532_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308532_track_files);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308532_track_titles);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308532_track_descriptions);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308532_track_types);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308532_playlist.json");
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * Puts the playlist into the list, restores the scroll saved by savePlaybackPosition, then
     * runs any pending auto play. Without a recyclerView nothing happens.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap its playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio308532));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, different from getPrefs, and holds the
        // listIndex written by savePlaybackPosition.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if (autoPlayPending && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.matches(servicePlaylist);
            // Auto play starts the first track only if the service is stopped, or paused on a
            // different playlist; a paused matching playlist is left to resume. The pending flag
            // is cleared in every case.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    //
    // track list
    //

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's id is the track index and its group is the action; onContextItemSelected
     * reads both back. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header is a
                // generic title.
                menu.add(BUILD_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as the switch.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index given in onCreateContextMenu. -1 falls through to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            boolean reset = false;
            Intent service = null;
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                case RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        // Setting a sound is a chain: write-settings permission first, then
                        // storage permission, then setSoundFromItem. Example: without
                        // write-settings access the user goes to the system screen,
                        // onActivityResult continues to requestStoragePermission, and that sets
                        // the sound once storage is granted.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(RINGTONE_GROUP, index);
                        }
                        else {
                            requestStoragePermission(RINGTONE_GROUP, index);
                        }
                    }
                    break;

                case NOTIFICATION_GROUP:
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(NOTIFICATION_GROUP, index);
                        }
                        else {
                            requestStoragePermission(NOTIFICATION_GROUP, index);
                        }
                    }
                    break;

                case ALARM_GROUP:
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(ALARM_GROUP, index);
                        }
                        else {
                            requestStoragePermission(ALARM_GROUP, index);
                        }
                    }
                    break;

                case BUILD_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            boolean stream = playlistItem.type.isLiveStream();
                            // The pending item is recorded before the progress dialog opens,
                            // because onPrepareDialog reads it to start the fetch.
                            pendingItem = playlistItem;
                            showDialog(BUILDING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case SHARE_GROUP:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                String description = buildShareText(playlistItem);
                                // An empty share text falls back to listening_to with the label
                                // for stationIndex.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ColorUtils.getLabel(this, stationIndex));
                                }
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                                service = sendIntent;
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (service != null) {
                            startActivity(service);
                        }
                    }
                    break;

                // Downloads a remote, non-live item, through the bound cache service when present
                // or by starting AudioCacheService with DOWNLOAD. This group plays the file after
                // download; the queue group below passes false for both.
                case CACHE_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case CACHE_QUEUE_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Removing from the cache needs the bound service; without it nothing happens.
                case CACHE_REMOVE_GROUP:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CACHE_IMMEDIATE_GROUP:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PLAY_TRACK_GROUP:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_TRACK_GROUP:
                    // Pause and stop act only when this playlist is the service's and the index is
                    // its current track.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case STOP_TRACK_GROUP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // The current track of the playing playlist is sought to 0 and its cache priority
                // reset. For any other track only the priority is reset when the cache service is
                // bound. The list is redrawn when anything changed.
                case RESET_TRACK_GROUP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(index), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service or by starting
                // AudioCacheService with DELETE.
                case DELETE_TRACK_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass; known groups report handled even when their
                // conditions skipped the action.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    //
    // options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action or removed. The refresh item is kept only when
        // needRefreshAction is set and is stored in refreshItem for the progress display,
        // replaying a request recorded in progressPending.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload gets the inflater, the menu and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio items that match the persisted shuffle and repeat modes; any repeat mode
     * besides ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Shuffle items return false so the superclass sees them too; repeat items count as
        // handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before the expansion replaces the playlist.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Builds share text from the service when it has a track, otherwise from the local
            // current item, with the station label as fallback. Example: now-playing "Song A" on a
            // remote item gives listening_to("Song A") followed by a space and the item's URI.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                // An empty result means neither source had anything, so the label for stationIndex
                // is used.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getLabel(this, stationIndex)) : text;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The stop action goes to the service when it is bound; the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    //// file management

    private CacheSyncTask syncTask;

    /**
     * Background pass that reconciles cache records with the files on disk and with the player's
     * state, returning true when anything changed so onPostExecute redraws the list. activity must
     * be set before execute, and onStop cancels the task held in syncTask.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Boolean> {
        Audio308532 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Queued items are downloaded only on Wi-Fi.
                boolean downloadAllowed = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead,
                    // so no track here counts as current.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistItemCount = activity.playlist.size();
                    modified = false;
                    // The loop checks isCancelled on each item so onStop's cancel ends it early.
                    for (int index = 0; index < playlistItemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked cached whose file is gone loses its cached flag.
                                if (cacheItem.cached && !activity.hasCachedFile(url)) {
                                    // no local cached copy available so remove
                                    activity.cacheService.setCached(url, false);
                                    modified = true;
                                }

                                // process updates to cache states
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading when allowed. Otherwise, items
                                // still marked playing or streaming that are no longer current are
                                // set to stopped.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current item's record mirrors the player: streaming, playing or
                            // paused. In any other state continue skips the record and does not
                            // set modified.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only stale cached flags are cleared.
                    int playlistItemCount = activity.playlist.size();
                    modified = false;
                    for (int index = 0; index < playlistItemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached && !activity.hasCachedFile(url)) {
                                activity.cacheService.setCached(url, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                // cache service is not available
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread; the list is redrawn only when the pass changed something and
            // was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * False when the cache service is unbound or the URI is null or empty; otherwise checks
     * whether a file exists at the service's cache path for the URI.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    //// context menu services

    private void requestStoragePermission(int group, int index)
    {
        // The group and index are stored first so the dialog callbacks and
        // onRequestPermissionsResult can find them.
        permissionRequest = group;
        pendingTrackIndex = index;

        // With storage already granted the sound is set at once and the pending values cleared.
        // Otherwise a rationale dialog or a direct request follows, using the group as request
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the group value, 1 to 3, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio308532.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }

            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
            }
        }
        else {
            switch (group) {
                case RINGTONE_GROUP:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_GROUP:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_GROUP:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 are the sound groups; other codes go to the superclass. Only the first
     * result is checked because one permission is requested. The pending values are cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_GROUP:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case NOTIFICATION_GROUP:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case ALARM_GROUP:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package;
     * onActivityResult with REQUEST_WRITE_SETTINGS continues the chain.
     */
    private void requestWriteSettingsPermission(int group, int index)
    {
        permissionRequest = group;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android M writing settings needs no runtime grant, so true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * Group values are both context menu group ids and, for the first three, permission request
     * codes, so those three must not collide with REQUEST_WRITE_SETTINGS.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int BUILD_TRACK_INFO_GROUP = 6;
    private static final int CACHE_GROUP = 11;
    private static final int CACHE_QUEUE_GROUP = 12;
    private static final int CACHE_REMOVE_GROUP = 13;
    private static final int CACHE_IMMEDIATE_GROUP = 14;
    private static final int PLAY_TRACK_GROUP = 15;
    private static final int PAUSE_TRACK_GROUP = 16;
    private static final int STOP_TRACK_GROUP = 17;
    private static final int RESET_TRACK_GROUP = 18;
    private static final int DELETE_TRACK_GROUP = 19;

    /**
     * Ids for the managed dialogs in showDialog, onCreateDialog and onPrepareDialog, a namespace
     * separate from the menu groups.
     */
    private static final int BUILDING_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Inflated in onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads its
     * scroll.
     */
    private View trackInfoView;


    private int rotation = -1;

    /**
     * Ends a fetch: the fetch state is cleared, then on the main thread the progress dialog is
     * removed and the info dialog shown. The handler was created with the activity on the main
     * thread; without it nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        fetchTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(BUILDING_TRACK_INFO_DIALOG);

                    String newLine = System.getProperty("line.separator");
                    // trackInfo is compared by reference with the shared empty instance. With
                    // metadata, a song title adds lines: item "Radio", song "X" gives "Radio", a
                    // blank line, then "X".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // got some kind of response from shoutcast
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title+newLine+newLine+trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Online or offline, listener counts, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast =  getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)+newLine+
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)+newLine+
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners)+newLine+
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        // no info from shoutcast
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank from this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the sections.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    private boolean isNewTrack(String url)
    {
        // A null URL gives false; otherwise true when it differs from lastBadHtml. Example:
        // lastBadHtml "u1" and URL "u1" gives false, "u2" gives true.
        return url != null ? !url.equals(lastBadHtml) : false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {

        // Runs before each showing of a managed dialog, so the sections are refilled every time,
        // not only on creation.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACK_INFO_DIALOG:
                // Each section's heading, rule and text are shown together when its text is
                // non-empty and hidden together otherwise; the title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out; a
                                // scroll before layout has no content height to move within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case BUILDING_TRACK_INFO_DIALOG:
                // Starts the fetch for the pending item by type: live streams read stream
                // metadata, assets read the bundled file, anything else goes through the cache
                // loader.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI matches lastBadHtml skips the fetch and shows the
                        // info with empty metadata.
                        if (isNewTrack(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask.AudioDataListener closure = new Audio308532TrackInfoStreamListener(this, item);
                            StreamMetadataTask remoteTask = new StreamMetadataTask(closure);
                            // fetchTask is set before execute so the progress dialog's cancel can
                            // stop it.
                            fetchTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoCallback closure = new Audio308532TrackInfoTagCallback(this, item);
                    if (item.isAsset()) {
                        // read info from the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(closure);
                        fetchTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: with folder "f" and URI "a.mp3" it is "f/a.mp3"; with a
                            // null or empty folder it is the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            fetchTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio308532TrackInfoTitleTask(this, item));
                            }
                            return;
                        }
                    }

                    // read info from the remote resource
                    CacheLoadTask loadTask = new CacheLoadTask(closure);
                    // The remote fetch also passes its result to the tag callback made above.
                    fetchTask = loadTask;
                    loadTask.execute(new String[] { item.uri });
                    return;
                }
                // With no pending item, for example after the item was cleared, the progress
                // dialog is dismissed with a toast. It is posted because this runs while that
                // dialog is being prepared.
                if (handler != null) {
                    handler.post(new Audio308532TrackInfoErrorTask(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called once per id until removeDialog; later showings reuse the dialog and go through
     * onPrepareDialog only.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        Dialog dialog = null;

        switch(id) {
            case TRACK_INFO_DIALOG:
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach into it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;

            case BUILDING_TRACK_INFO_DIALOG:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, clears the pending item and
                // removes the dialog so the next request creates a fresh one.
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingItem = null;
                            removeDialog(BUILDING_TRACK_INFO_DIALOG);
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
     * Request code for the write-settings screen, distinct from the group codes used for
     * permissions.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the settings screen: with access granted and a request pending the
        // chain goes on to storage permission; otherwise the pending values are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequest, pendingTrackIndex);
                }
            }
            else {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //// ringtone support methods

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Listens for the ringtone-set and error broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a phone radio. Each failure shows its own toast; otherwise SetRingtoneService
     * gets the item, the playlist folder and the sound type.
     */
    private void setSoundFromItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used by the context menu are valid; any other value
     * throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (details)" from whichever of artist, album and year are present, separated by
     * commas; remote items get a space and the URI appended. Example: title "Song", artist "A",
     * album "B" gives "Song (A, B)". Without a title the URI is used, and the result is wrapped in
     * listening_to.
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
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the manager's answers. Loaded and expanded playlists replace the local one and are
     * synced with the service; not loaded starts an expansion; errors only hide progress for a
     * failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restartPlayback = false;
            if ("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist manager service has loaded a saved or expanded playlist
                restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The persisted modes are read before the swap and applied to the new playlist, so
                // a loaded or expanded playlist keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result through a static current playlist, not through the
                // intent.
                Playlist usePlaylist = Audio308532_PlaylistManager.getCurrentPlaylist();
                if (usePlaylist != null) {
                    playlist = usePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWith(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only the loaded branch saves right away; an expansion was sent with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // restartPlayback is decided before the swap, against the old local playlist:
                    // true when the service has no playlist or plays the one being replaced.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isUiRefreshEnabled();
                    updatePlaybackUi();
                    isProgressDebugEnabled();
                    // A paused service on this playlist brings back the blinking time.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist -- expand the remote item list to a new playlist
                expandPlaylist();
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist usePlaylist = Audio308532_PlaylistManager.getCurrentPlaylist();
                if (usePlaylist != null) {
                    playlist = usePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWith(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // noop
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status extra is an enum name; valueOf throws IllegalArgumentException
                    // for an unknown one.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // adopt the service's current track into the given playlist and hand it to the service
    private void syncPlaylistWith(Playlist otherPlaylist) {
        // When the service plays a different playlist object, the service's current track is found
        // in otherPlaylist by item, then by URI, and set as its current index. If the service's
        // playlist does not match otherPlaylist it is left alone. Otherwise the playback state is
        // copied and otherPlaylist handed to the service.
        if (audioService != null && otherPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The receivers assign playlist before calling this, so equality here means the
                // service already holds this same playlist and no index search is needed.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(otherPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the service's current
                    // item; otherwise the search starts from that current item.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = otherPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = otherPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (otherPlaylist.isValidIndex(trackIndex)) {
                        otherPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                otherPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, which simply adopts otherPlaylist.
            audioService.setPlaylist(otherPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.action.LOAD", null, this, Audio308532_PlaylistManager.class);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308532_playlist.json");
        // The manager compares the saved file's age with maxAge in milliseconds and answers LOADED
        // or NOT_LOADED.
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308532.PlaylistManager.action.SAVE", null, this, Audio308532_PlaylistManager.class);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308532_playlist.json");
        // Set before startService so the manager saves this playlist object.
        Audio308532_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Without a TelephonyManager the device is treated as having telephony;
            // PHONE_TYPE_NONE, as on devices with no phone radio, gives false.
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }


    //// model methods

    private SharedPreferences getPrefs() {
        // A named file shared by screens that use this name, unlike getPreferences, which is
        // private to this activity.
        return getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored as an enum name with SEQUENTIAL as default. valueOf returns a constant or
            // throws, so the fallback below is reached only when prefs is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored as an enum name with OFF as default; the playlist or service fallback applies
            // only when prefs is null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode : (audioService != null? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // -1 means no item is fully visible, for example with an empty list, and is stored as
            // 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        // Playback state and current index are stored with the scroll position;
                        // commit writes synchronously before the screen goes away.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // fixed feature switches
    private static boolean isUiRefreshEnabled() {
        // Fixed feature switches; each returns a constant.
        return true;
    }

    private static boolean isProgressDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    // cache service

    private boolean cacheBound;
    /**
     * Set by cacheConnection; the download, delete and sync code checks it for null.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file.
            cacheService.switchCacheFile("Audio308532_cache.dat");
            isCacheEnabled();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            metadataTask = null;
            isCacheEnabled();
        }
    };

    //
    // metadata support
    //

    private MetadataTask metadataTask;


    /**
     * Created with the activity on the main thread, so posted dialog work runs there.
     */
    private final Handler handler = new Handler();


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless this screen's playlist is the one the service
            // plays.
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is an enum name; the player type extra is read but not used.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE"));
                intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing: shows the now-playing title, the pause button, a steady time
                    // reset to 0:00 and an empty seek bar.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped looks up the seek bar again because onStop may have cleared it; the
                    // title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the seek bar and times and restarts the progress loop.
                    case Playing:
                        isUiRefreshEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after any state change so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar; 0 when missing.
                    int seconds = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
                else {
                    isProgressDebugEnabled();
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Real text is blanked while the service
                // is stopped and the title is not no_track, matching the Stopped handler.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action)){
                // Service errors are shown in the title view.
                String errorMessage = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Hands the local playlist to the service and plays its current index, or 0
                // without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),  null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // While this playlist plays, previous and next go to the service; otherwise
                    // only the local index moves and the list is redrawn.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(),  null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(),  null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles, with a toast for the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each.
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
                    break;
            }
        }
    }

    /**
     * Plays one track: sets the local index, looks the item up through the adapter and, with the
     * service present, hands it the playlist and sends PLAY with the index. Nothing is sent when
     * there is no adapter item or no service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is set in onCreate and used here without a check.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            // use current playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes updatePlaybackUi refresh the title from the service's
            // now-playing text.
            titleView = null;

            // If the binding was lost, the play intent is also used to bind again, and the
            // connection callback refreshes the UI.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and persists
     * it under REPEAT_MODE. The menu passes a null message, so only the indicator button shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling at once gives the new order right away rather than on the next
                // advance.
                playlist.shuffle(); // set a full shuffle immediately
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one, or when there is no local playlist.
                boolean playlistChanged = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (playlistChanged) {
                    servicePlaylist.shuffle(); // set a full shuffle immediately
                }
            }
        }
        // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so it is still saved and compared
        // later.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean bufferingOrPlaying) {
        // The pause button shows only while buffering or playing this playlist; in every other
        // case the play button shows. Exactly one of them is visible.
        bufferingOrPlaying = bufferingOrPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(bufferingOrPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(bufferingOrPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            Drawable shuffleIcon = null;
            // SEQUENTIAL and unknown modes reset the shuffle icon with the inactive tint; SHUFFLE
            // only switches to the active tint.
            switch (mode) {
            case SEQUENTIAL:
                shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleButton.setImageDrawable(shuffleIcon);
                shuffleButton.setColorFilter(themeAltColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleButton.setImageDrawable(shuffleIcon);
                shuffleButton.setColorFilter(themeAltColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            Drawable repeatIcon = null;
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain icon, inactive
            // and active tint respectively.
            switch (mode) {
            case OFF:
                repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatImage.setImageDrawable(repeatIcon);
                repeatImage.setColorFilter(themeAltColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                repeatImage.setImageDrawable(repeatIcon);
                repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatImage.setImageDrawable(repeatIcon);
                repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatImage.setImageDrawable(repeatIcon);
                repeatImage.setColorFilter(themeAltColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The time views are looked up lazily and cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again each time because onStop clears the field.
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar != null) {
            // Disabled and left as it is when the service is missing or plays another playlist.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The maximum is the track duration, so progress and position use the same units.
                seekBar.setMax(audioService.getDuration());
                // The title is set from the service only when the title view must be looked up
                // anyway.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 from the service means no position and shows as 0 and 0:00; the duration gets
                // the same treatment.
                int seconds = audioService.getCurrentPosition();
                if (seconds != -1) {
                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                seconds = audioService.getDuration();
                if (seconds != -1) {
                    setTotalTimeText(TimeFormatter.format(seconds));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // The progress loop starts one second later and reposts itself while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this playlist plays; the time text follows the
            // thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int position, boolean user) {
                    if (user && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            // The buttons are set from the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
