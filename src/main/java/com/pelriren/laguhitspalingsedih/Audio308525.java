/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService. The service's
 * state comes back as broadcasts that update the title, seek bar, play/pause buttons and list
 * rows. A playlist that can be expanded is loaded, expanded and saved by starting
 * Audio308525_PlaylistManager with intents; its PLAYLIST_* broadcasts swap the new list into the
 * activity and the service. Otherwise the playlist is built straight from resource arrays. Shuffle
 * and repeat choices live in shared preferences, so every read goes through getShuffleMode and
 * getRepeatMode. Context-menu entries set a track as ringtone, notification or alarm sound after
 * permission prompts, share it, or open a two-stage track-info dialog.
 */
package com.pelriren.laguhitspalingsedih;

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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistAdapter passes this to PlaylistAdapter three
 * times.
 */
public class Audio308525 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sAutoLoadEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private int toolbarSwatchColor;
    /**
     * Last text given to setStatusText, even when no title view was found. It is saved under
     * "StatusText" and compared against the no_track string when playback stops.
     */
    private String statusText = null;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can stay non-null after
     * onServiceDisconnected; callers test it for null and use serviceBound for the connection
     * itself.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY = 0;
    /**
     * The trackInfo* strings hold the text of dialog 2. loadTrackInfo fills them, onCreate
     * restores them, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up for dialog 3. Non-null means a lookup is pending, and
     * onCreate treats a restored value as pending track info.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup that will call back into loadTrackInfo; it is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * Volatile, so a value written on one thread is seen by isNewMetadata on another; a live
     * stream whose URI equals it gets empty info without a network lookup.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0; onCreate always
     * resets it to false.
     */
    private boolean resumeAfterConnect;
    private boolean retainingInstance = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress made before the options menu created
     * refreshMenuItem; onCreateOptionsMenu honours it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for an expandable playlist
     * and survives recreation through saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel listener clear it,
     * and onCreate uses it to pick a shorter playlist age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataTask metadataLoadTask;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils once, and share texts use its
     * label as the fallback wording.
     */
    int accentColor = -1;
    /**
     * Carries the chosen action (1 ringtone, 2 notification, 3 alarm) across permission dialogs
     * and the system settings screen. -1 means no action is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position belonging to pendingRequestCode; both are reset to -1 together whenever
     * the flow ends, whether granted, denied or cancelled.
     */
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyThemeColors keeps this initial value when no toolbar theme is found and no header color
     * is passed.
     */
    private int toolbarColor = -536870913;
    private int toolbarSecondaryColor = -536870913;
    /**
     * serviceBound follows the live connection; bindRequested is set as soon as bindService is
     * called. onStop unbinds when either is true, so a bind still in flight is undone as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries and the matching actions in
     * onContextItemSelected; every one is true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase for the paused time label; starts false, so the first tick hides the label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the service's and refreshes every control that depends on the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service; get() on it yields
            // the AudioService instance.
            Audio308525.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio308525.this.serviceBound = true;
            // Refreshes at once so a service that is already playing shows its position, duration
            // and buttons without waiting for a broadcast.
            Audio308525.this.updateSeekBar();
            // A service that is already paused restarts the blinking time label, which onStop had
            // stopped.
            if (Audio308525.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio308525.this.blinkTimer != null) {
                Audio308525.this.blinkTimer.start();
            }
            if (Audio308525.this.playlist != null && Audio308525.this.audioService != null) {
                Playlist serviceList = Audio308525.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // If the service already holds an equivalent list, the activity adopts the
                    // service's instance so both sides share one object, and the adapter is
                    // pointed at it.
                    if (Audio308525.this.playlist.matches(serviceList)) {
                        Audio308525.this.playlist = serviceList;
                        Audio308525.this.audioService.startPosition = 0;
                        Audio308525.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio308525.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio308525.this.audioService.setPlaylist(Audio308525.this.playlist);
                    Audio308525.this.audioService.startPosition = 0;
                    Audio308525.this.audioService.setAutoPlay(false);
                }
                // A pending resume starts track 0 only once; the flag is cleared right away.
                if (Audio308525.this.resumeAfterConnect) {
                    Audio308525.this.playTrack(0);
                    Audio308525.this.resumeAfterConnect = false;
                }
            }
            Audio308525 parent = Audio308525.this;
            // Icons are refreshed after the connection because getShuffleMode and getRepeatMode
            // can fall back to the service's values.
            parent.updateShuffleIcon(parent.getShuffleMode());
            Audio308525 parent2 = Audio308525.this;
            parent2.updateRepeatIcon(parent2.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio308525.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it points the service at this activity's own
     * cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio308525.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio308525.this.cacheServiceBound = true;
            Audio308525.this.audioCacheService.switchCacheFile("Audio308525_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio308525.this.cacheServiceBound = false;
            // Dropping the metadata task reference here means no task is kept once the cache
            // service goes away.
            Audio308525.this.metadataLoadTask = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // VISIBLE and INVISIBLE alternate. INVISIBLE keeps the view's space, so the
            // neighbouring controls do not shift while it blinks.
            if (Audio308525.this.currentTimeView != null) {
                // Trace from blinkVisible = false: tick one hides the label and flips the flag to
                // true, tick two shows it and flips it back, so the label alternates once per
                // tick.
                if (Audio308525.this.blinkVisible) {
                    Audio308525.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio308525.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio308525.this.blinkVisible = !Audio308525.this.blinkVisible;
            }
        }
    });
    /**
     * Progress loop: each run copies the service position into the seek bar and time label, then
     * reposts itself one second later while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio308525.this.audioService != null && Audio308525.this.progressSeekBar != null) {
                int position = Audio308525.this.audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the label then shows "0:00".
                if (position != -1) {
                    Audio308525.this.progressSeekBar.setProgress(position);
                    Audio308525.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio308525.this.progressSeekBar.setProgress(position);
                    Audio308525.this.setCurrentTimeText("0:00");
                }
                // Rescheduling only while playing means pause or stop ends the loop by itself;
                // updateSeekBar restarts it when playback runs again.
                if (Audio308525.this.audioService.isPlaying()) {
                    Audio308525.this.progressSeekBar.postDelayed(Audio308525.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether a parent activity can be reached, passing the
        // "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio308525_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, then either starts a playlist load,
     * builds the playlist from resources, or waits for a load the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio308525_activity_title);
        // Inflates the music controls into the stub. NO_ID as the inflated id lets the inflated
        // view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // GONE removes the stub's space when nothing was inflated.
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Each control is optional; a button missing from the layout just gets no listener.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full relayout when adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorUtils.getAccentColor(this);
        }
        boolean trackInfoPending;
        // Saved-state keys here must match those written in onSaveInstanceState. trackInfoPending
        // becomes true when dialog 2 was showing or a lookup was pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restored status text is pushed to the title view at once so it shows before the
            // service reconnects.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        this.resumeAfterConnect = false;
        // Only when the manager is not already loading or expanding. An expandable playlist is
        // loaded from its saved file with an age limit of 86,400,000 ms (24 hours), or 0 when
        // track info is showing or pending; a fixed playlist is built here.
        if (!Audio308525_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio308525_track_types, R.array.Audio308525_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed playlist is built from the file, title, description and type arrays plus
                // the asset folder, in AUTOMATIC load mode and with the stored shuffle and repeat
                // modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio308525/playlist_791533_647284_308525";
                expander = expander.fromResources(this, R.array.Audio308525_track_files, R.array.Audio308525_track_titles, R.array.Audio308525_track_descriptions, R.array.Audio308525_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy, for example from an earlier instance. A fresh start recomputes
            // expandability; while expanding, the refresh progress is shown.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio308525_track_types, R.array.Audio308525_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio308525_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation read here is kept in displayRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive colors from the toolbar theme instead of a header
        // color.
        applyThemeColors(-1);
    }

    /**
     * Tints every control. -1 means read the text color of the toolbar theme; any other value is
     * used as given. Shuffle and repeat use the theme's inactive variant of that color as their
     * idle tint.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        // Starts equal to the main color so the secondary tint still has a value when no toolbar
        // theme is found.
        this.toolbarSecondaryColor = this.toolbarColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.toolbarSecondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the tint color.
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int headerBackgroundColor, int headerTextColor) {
        if (headerBackgroundColor != -1) {
            this.toolbarSwatchColor = headerBackgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(headerTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts: state, now-playing text, position, track change and error. All are
        // ignored unless this activity's playlist is on the service.
        if (this.audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
            f.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
            f.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
            f.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, f);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter f2 = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
            f2.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
            f2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, f2);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error broadcasts.
        if (this.playlistManagerReceiver == null) {
            IntentFilter f3 = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f3.addAction("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f3.addAction("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f3.addAction("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f3.addAction("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.ERROR");
            f3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, f3);
            }
        }
        // Seek bar and buttons are refreshed on every start, covering a return from another
        // activity while the service kept playing.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio308525_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    protected void onPause() {
        // Stores the list scroll position, playback state and current index each time the activity
        // leaves the foreground.
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio308525_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing titleView makes the next updateSeekBar set the status text again from the
        // service.
        this.titleView = null;
        // Clearing the seek bar reference also stops progressUpdater, which does nothing while it
        // is null.
        this.progressSeekBar = null;
        // Blinking stops and the time label is left visible so it is not stuck hidden on return.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingLoadTask != null) {
            this.pendingLoadTask.cancel(true);
            this.pendingLoadTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked true when the activity is recreated for a configuration change; onPause resets
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. An
     * empty stub carrying the folder, load mode and current modes is handed over first through the
     * manager's static slot.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio308525_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio308525/playlist_791533_647284_308525";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist stub = expander.build();
        // The same static slot is read back with getCurrentPlaylist when PLAYLIST_EXPANDED or
        // PLAYLIST_LOADED arrives.
        Audio308525_PlaylistManager.setCurrentPlaylist(stub);
        serviceIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308525_track_files);
        serviceIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308525_track_titles);
        serviceIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308525_track_descriptions);
        serviceIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308525_track_types);
        serviceIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308525_playlist.json");
        serviceIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Shows the refresh progress now, or remembers it until the menu exists.
        expandRefreshAction();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position and, if a resume
     * was requested, starts playback.
     */
    private void refreshPlaylistAdapter() {
        boolean isPlaylistOnService;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter; later calls only swap its playlist, which keeps
            // the list's scroll state.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio308525));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // "listIndex" is written by savePlaylistState from the first fully visible row;
            // default 0 means the top.
            int lastClickedItem = sharedPref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(lastClickedItem);
            }
        }
        if (this.resumeAfterConnect && this.playlist != null && this.audioService != null) {
            isPlaylistOnService = this.playlist.matches(this.audioService.getPlaylist());
            // Starts track 0 when the service is stopped, or when it is paused on a different
            // playlist; a service paused on this list keeps its place.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistOnService)) {
                playTrack(0);
            }
            this.resumeAfterConnect = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        Audio308525.buildEventName();
        Audio308525.this.getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current, then sends the service this playlist and a play intent carrying the
     * track index. Nothing is sent when the adapter has no item there or the service is not
     * connected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes the next updateSeekBar show the new track's title.
            this.titleView = null;
            // Without a connection the play intent is also used to bind, so the controls catch up
            // in onServiceConnected; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a device with telephony.
        if (this.ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareContextEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private SharedPreferences getPrefs() {
        // Named shared preferences hold the shuffle and repeat modes; the list position uses the
        // activity's own getPreferences store instead.
        return getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and playlist, updates the icon, stores the mode name
     * under "REPEAT_MODE" with a synchronous commit, then shows the toast if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffling the local list happens first. The service's list is shuffled only when its order
     * differs from the activity's list, or when there is no local list, so the two do not end up
     * shuffled into different orders.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. valueOf returns a constant or throws for an
     * unknown name, so the playlist, service and OFF fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // Returns -1 when no row is fully visible, for example in an empty list; that case is
            // stored as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor edit = sharedPref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // Playback state and current index are stored only when a playlist exists;
                        // the list position is stored in any case.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (!this.needRefreshAction) {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is carried out now that
            // refreshMenuItem is set.
            if (this.startProgressWhenReady) {
                expandRefreshAction();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null && (subMenu = item.getSubMenu()) != null) {
            MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (subItem != null) {
                subItem.setChecked(true);
            }
        }
        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null && (subMenu = item2.getSubMenu()) != null) {
            // ONE_TRACK maps to the single entry and ALL_TRACKS to all; any other mode leaves the
            // off entry checked.
            Playlist.RepeatMode mode = getRepeatMode();
            int subItemId = R.id.repeat_mode_off;
            switch (mode) {
                case ONE_TRACK:
                    subItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem subItem2 = subMenu.findItem(subItemId);
            if (subItem2 != null) {
                subItem2.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt, so refreshPlaylistAdapter
                // can restore it afterwards.
                savePlaylistState();
                expandPlaylist();
                Audio308525.buildEventName();
                Audio308525.this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist result stays false and the item goes to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a track, with a
                // remote item's URI appended; otherwise from the playlist's current item. Example:
                // text "Song" and remote URI u give "listening_to(Song) u".
                String trackTitle = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String name = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, new Object[]{name});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // With nothing else to say, the text falls back to the accent color's label inside
                // the listening_to format.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.accentColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave result false, so super.onOptionsItemSelected runs as
                // well.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // The stop entry sends the service's stop action; with no service it is still
                    // reported as handled.
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistPlaying() {
        // True when the service is connected and its playlist matches the activity's. Transport
        // commands, the seek bar and the service receiver all depend on this.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Ringtone-style actions need write-settings access first; once it is
                        // granted, storage permission is checked next, and only then is the sound
                        // set.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            checkWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            checkWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            checkWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareContextEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(position);
                            if (item2 != null) {
                                String name = buildNowPlayingText(item2);
                                // An empty text falls back to the accent color's label.
                                if (name.length() == 0) {
                                    name = getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.accentColor)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", name);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null && (item = this.playlist.getItem(position)) != null) {
                        item.type.isLiveStream();
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the lookup.
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(position);
                        // Only remote, non-live items are downloaded. Without a bound cache
                        // service a DOWNLOAD intent carries the URI and AUTOPLAY true instead.
                        if (item3 != null && item3.isRemote() && !item3.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item3.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", item3.uri);
                                downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            Audio308525.buildEventName();
                            Audio308525.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(position);
                        // Same as group 11 but without auto-play: the call passes false and the
                        // intent sets AUTOPLAY false.
                        if (item3 != null && item3.isRemote() && !item3.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item3.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", item3.uri);
                                downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item3 = this.playlist.getItem(position);
                        if (item3 != null) {
                            this.audioCacheService.cancelDownload(item3.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    Audio308525.buildEventName();
                    Audio308525.this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    Audio308525.buildEventName();
                    Audio308525.this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when this playlist is on the service and the
                    // position is its current track, so another track's menu cannot pause the one
                    // playing.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean needRedraw = false;
                        // For the current track the service seeks to 0 and the cache priority
                        // becomes 0; for any other track only the priority changes, and only with
                        // a bound cache service. The list is redrawn only if something changed.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPriority(this.playlist.getUri(position), 0);
                            }
                            needRedraw = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPriority(this.playlist.getUri(position), 0);
                            needRedraw = true;
                        }
                        if (needRedraw) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item4 = this.playlist.getItem(position);
                        if (item4 != null) {
                            if (this.audioCacheService != null) {
                                // Deletes the cached copy, through the bound service or through a
                                // DELETE intent when it is not bound.
                                this.audioCacheService.deleteCachedFile(item4.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", item4.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    private void checkStoragePermission(int requestCode, int audioItemIndex) {
        // Records the action first, because the rationale dialog and the permission result arrive
        // later and read it back.
        this.pendingRequestCode = requestCode;
        this.pendingPermissionIndex = audioItemIndex;
        // 0 is PERMISSION_GRANTED. When not granted, either the rationale dialog or a direct
        // request is shown and the method returns; the action runs later in
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and -2 the negative; anything other than OK
                        // clears the pending action.
                        switch (which) {
                            case -2:
                                Audio308525.this.pendingRequestCode = -1;
                                Audio308525.this.pendingPermissionIndex = -1;
                                return;
                            case -1:
                                // The stored action code is used as the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio308525.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio308525.this.pendingRequestCode);
                                return;
                            default:
                                Audio308525.this.pendingRequestCode = -1;
                                Audio308525.this.pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio308525.this.pendingRequestCode = -1;
                        Audio308525.this.pendingPermissionIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Permission is already held: map the action code to a RingtoneManager type, act, then
        // clear the pending state.
        switch (requestCode) {
            case 1:
                setAsRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value; tapping
        // outside or Back reaches the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionIndex = -1;
    }

    private void checkWriteSettingsPermission(int requestCode, int audioItemIndex) {
        // Explains the need, and on OK opens the system screen for this package's write-settings
        // access. The pending action stays set so onActivityResult can continue it with request
        // code 50.
        this.pendingRequestCode = requestCode;
        this.pendingPermissionIndex = audioItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio308525.this.pendingRequestCode = -1;
                        Audio308525.this.pendingPermissionIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
                        Audio308525.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio308525.this.pendingRequestCode = -1;
                        Audio308525.this.pendingPermissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio308525.this.pendingRequestCode = -1;
                Audio308525.this.pendingPermissionIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check, so write access is assumed.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Callback for a finished lookup. It clears the pending state, then on the UI thread closes
     * the progress dialog, fills the trackInfo fields and opens dialog 2.
     */
    void loadTrackInfo(AudioItem item, TrackInfo2 info) {
        this.pendingLoadTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = item;
            final TrackInfo2 trackInfo = info;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio308525.this.removeDialog(3);
                    // A null or the empty() instance shows only the item's title and an empty
                    // stream section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Audio308525.this.trackInfoTitle = audioItem.title;
                        Audio308525.this.trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "A" and song title "B" give "A", a blank line,
                            // then "B".
                            Audio308525.this.trackInfoTitle = audioItem.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            Audio308525.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline (status 0 means offline), current and
                        // unique listeners, peak, maximum and bitrate.
                        Audio308525.this.trackInfoShoutcast = new StringBuilder()
                                .append(Audio308525.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                                .append(Audio308525.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)})).append(eol)
                                .append(Audio308525.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)})).append(eol)
                                .append(Audio308525.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)})).append(eol)
                                .append(Audio308525.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)})).toString();
                    }
                    // Artist, album and year are cleared so their sections hide, and the scroll
                    // offset returns to the top for a new dialog.
                    Audio308525.this.trackInfoArtist = "";
                    Audio308525.this.trackInfoAlbum = "";
                    Audio308525.this.trackInfoYear = "";
                    Audio308525.this.trackInfoDescription = audioItem.description;
                    Audio308525.this.trackInfoScrollY = 0;
                    Audio308525.this.showingTrackInfo = true;
                    // The fields must be set before showDialog(2), because onPrepareDialog reads
                    // them.
                    Audio308525.this.showDialog(2);
                    Audio308525.this.isNewMetadata(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewMetadata(String soureHtml) {
        // True for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml equal
        // to u, a live item with URI u gets empty info without a lookup.
        return soureHtml != null && !soureHtml.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio308525.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio308525.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and clears the pending item,
                // so loadTrackInfo will not open dialog 2 for it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio308525.this.pendingLoadTask != null) {
                            Audio308525.this.pendingLoadTask.cancel(true);
                            Audio308525.this.pendingLoadTask = null;
                            Audio308525.this.pendingTrackItem = null;
                            Audio308525.this.removeDialog(3);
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
     * For dialog 2, each section (heading, divider, text) is shown only when its text is
     * non-empty; otherwise all three are GONE. For dialog 3, the lookup starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections are shown or hidden on every show, because the reused dialog view keeps the
            // previous track's visibility.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        // A missing title still gets placeholder text; the title row is never
                        // hidden.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(this.trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling at once could be clipped by the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio308525.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts a lookup matching the item's kind: stream metadata for a live
            // stream, asset info for an asset, otherwise CacheLoadTask on the URI. Each task is
            // kept in pendingLoadTask so it can be cancelled.
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // A live stream whose URI equals lastBadHtml skips the lookup and gets empty info
                // at once.
                if (item.type.isLiveStream()) {
                    if (isNewMetadata(item.uri)) {
                        this.pendingTrackItem = item;
                        AudioItemDownloadCallback remoteCallback = new AudioItemDownloadCallback(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(remoteCallback);
                        this.pendingLoadTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoCallback callback = new FileTrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task2 = new AssetInfoTask(callback);
                    this.pendingLoadTask = task2;
                    try {
                        String assetPath = item.uri;
                        // Asset paths are taken relative to the playlist folder: URI "t.mp3" with
                        // folder "F" opens "F/t.mp3". An empty folder leaves the URI unchanged.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio308525/playlist_791533_647284_308525";
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                        task2.execute(new AssetFileDescriptor[]{descriptor});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingLoadTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoApplier(this, item));
                            return;
                        }
                        return;
                    }
                } else {
                    CacheLoadTask loadTask = new CacheLoadTask(callback);
                    this.pendingLoadTask = loadTask;
                    loadTask.execute(new String[]{item.uri});
                    return;
                }
            }
            // Reached only when no item is pending; an error runnable is posted.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If access is now granted,
        // the pending action goes on to the storage check; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionIndex != -1) {
                    checkStoragePermission(this.pendingRequestCode, this.pendingPermissionIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A null manager counts as a phone; otherwise any phone type but 0 (PHONE_TYPE_NONE) means
        // telephony.
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null) {
            result = true;
        } else {
            int phoneType = tm.getPhoneType();
            result = phoneType != 0;
        }
        return result;
    }

    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Checks, in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for the ringtone type. Each failure shows its own toast; on
        // success SetRingtoneService gets the item, folder and type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Alarm is tested first, then ringtone and notification; any other type throws
        // IllegalArgumentException. Example: TYPE_NOTIFICATION returns the notification_sound
        // string.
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
     * Builds the text inside the listening_to format. A title with details in parentheses, example
     * "Song (Artist, Album)", gets a remote item's URI appended; with no title the URI alone is
     * used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in the order artist, album, year, skipping empty
                // ones; example: only album "A" and year "Y" give "Song (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String titleDefault = item.uri;
                if (titleDefault != null && titleDefault.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int itemId = view.getId();
        if (itemId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The track index is the playlist's current index, or 0 when there is no playlist.
                playIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (itemId == R.id.prev) {
            // Without the service playing this list, prev and next only move the local current
            // index and redraw the list; nothing starts playing.
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (itemId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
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
        }
    }

    private void expandRefreshAction() {
        // With the menu item present it expands now and clears the request; otherwise the request
        // is stored for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void collapseRefreshAction() {
        // Always clears the stored request, so a progress request made before the menu existed is
        // dropped as well.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only while this playlist is on the
     * service; max, position, times and title then come from the service, and the one-second
     * progress loop starts if it is playing.
     */
    private void updateSeekBar() {
        this.progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.progressSeekBar != null) {
            if (this.audioService != null && isPlaylistPlaying()) {
                this.progressSeekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.progressSeekBar.setMax(this.audioService.getDuration());
                    // The title is set only after titleView was cleared, which happens on track
                    // change and in onStop.
                    if (this.titleView == null) {
                        setStatusText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.progressSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.progressSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.progressSeekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressSeekBar.setProgress(0);
                }
                this.progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the code arrive with
                        // fromUser false and do not send the service back to the same spot. The
                        // label follows the drag either way.
                        if (fromUser && Audio308525.this.audioService != null) {
                            if (Audio308525.this.isPlaylistPlaying()) {
                                Audio308525.this.audioService.seekTo(progress);
                            }
                            Audio308525.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Without a track the seek bar is reset to 0 but stays enabled, and the buttons
                // still follow isPlaying.
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.progressSeekBar.setEnabled(false);
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
        // expansion. A max age of 0 is passed while track info is showing or pending.
        Intent serviceIntent = new Intent("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.action.LOAD", null, this, Audio308525_PlaylistManager.class);
        serviceIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308525_playlist.json");
        serviceIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.action.SAVE", null, this, Audio308525_PlaylistManager.class);
        serviceIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308525_playlist.json");
        // The list to save goes through the manager's static slot; only the file name travels in
        // the intent.
        Audio308525_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing and this
        // playlist is on the service, so another list playing still shows play.
        boolean showPause = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable with the main tint; SEQUENTIAL and any other mode
        // reset the drawable with the inactive tint.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
        // drawable, told apart by the inactive and main tints.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid taps replace the shown text instead of queueing
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        // The view is looked up lazily and cached; if it is missing the text is dropped.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // The text is stored before the view lookup, so it is still saved and restored when the
        // view is missing.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                // When the service's list differs from the activity's, the new list is accepted
                // only if it matches the service's list; otherwise the method returns and the
                // service keeps its own list.
                if (!serviceList.equals(this.playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service's current index is kept only if the item there is the service's
                    // current item. Otherwise the new list is searched for that item, then for its
                    // URI. Example: service playing item u, not found as an item but found by URI
                    // at 3, gives index 3.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newList.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, so rows keep showing
                // playing or paused.
                newList.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles each playlist item's cache state in the background and returns whether anything
     * changed; onPostExecute redraws the list only when it did and the task was not cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio308525 audio;

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed.booleanValue() && this.audio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = this.audio.playlist;
            boolean changed = false;
            if (playlist != null && this.audio.audioCacheService != null) {
                // On Wi-Fi, queued remote non-live items start downloading.
                boolean queueing = NetworkState.isWifiConnected();
                if (this.audio.audioService != null) {
                    boolean matches = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
                    // When this list is not on the service, the empty item is used as current, so
                    // no row counts as the current one.
                    AudioItem currentItem = matches ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item3 = this.audio.playlist.getItem(i);
                        if (item3 != null) {
                            String path = item3.uri;
                            boolean isCurrentItem = item3.isSameAs(currentItem);
                            if (this.audio.audioCacheService.contains(path)) {
                                CacheItem cacheItem = this.audio.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    // An item marked cached whose file is gone from the cache path
                                    // is unmarked.
                                    boolean startedCache = false;
                                    if (this.audio.audioCacheService != null && path != null && path.length() > 0) {
                                        if (new File(this.audio.audioCacheService.getPath(path)).exists()) {
                                            startedCache = true;
                                        }
                                    }
                                    if (!startedCache) {
                                        this.audio.audioCacheService.setCached(path, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (queueing && status == CacheItem.CacheState.QUEUED) {
                                    if (item3.isRemote() && !item3.type.isLiveStream()) {
                                        this.audio.audioCacheService.download(item3.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!matches || !isCurrentItem)) {
                                    this.audio.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the service;
                            // when the service is neither playing nor paused the row is left as it
                            // is.
                            if (matches && isCurrentItem) {
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.audio.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.audio.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached-file check runs.
                    int n = this.audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item4 = this.audio.playlist.getItem(i);
                        if (item4 != null) {
                            String path2 = item4.uri;
                            if (this.audio.audioCacheService.contains(path2)) {
                                CacheItem cacheItem2 = this.audio.audioCacheService.getItem(path2);
                                if (cacheItem2.cached) {
                                    boolean startedCache2 = false;
                                    if (this.audio.audioCacheService != null && path2 != null && path2.length() > 0) {
                                        if (new File(this.audio.audioCacheService.getPath(path2)).exists()) {
                                            startedCache2 = true;
                                        }
                                    }
                                    if (!startedCache2) {
                                        this.audio.audioCacheService.setCached(path2, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.audio.playlist != null) {
                AudioCacheService cacheService = this.audio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless this playlist is on the service, so another list's
         * playback leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio308525.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
                intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown state name, so the STATE extra must carry an exact
                // constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button early and resets the time
                    // to 0:00 while blinking is stopped.
                    case Preparing:
                        if (Audio308525.this.audioService != null) {
                            Audio308525.this.setStatusText(Audio308525.this.audioService.getNowPlayingText());
                        }
                        Audio308525.this.updatePlayPauseButtons(true);
                        if (Audio308525.this.blinkTimer != null && Audio308525.this.currentTimeView != null) {
                            Audio308525.this.blinkTimer.stop();
                            Audio308525.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio308525.this.progressSeekBar != null) {
                            Audio308525.this.progressSeekBar.setProgress(0);
                        }
                        Audio308525.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio308525.this.progressSeekBar == null) {
                            Audio308525.this.progressSeekBar = (SeekBar) Audio308525.this.findViewById(R.id.seekbar);
                        }
                        if (Audio308525.this.progressSeekBar != null) {
                            Audio308525.this.progressSeekBar.setProgress(0);
                        }
                        Audio308525.this.setCurrentTimeText("0:00");
                        Audio308525.this.updatePlayPauseButtons(false);
                        if (Audio308525.this.blinkTimer != null && Audio308525.this.currentTimeView != null) {
                            Audio308525.this.blinkTimer.stop();
                            Audio308525.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is cleared unless it already shows the no_track
                        // text.
                        if (Audio308525.this.statusText != null && !Audio308525.this.statusText.equals(Audio308525.this.getString(R.string.no_track))) {
                            Audio308525.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Audio308525.this.updateSeekBar();
                        Audio308525.this.updatePlayPauseButtons(true);
                        if (Audio308525.this.blinkTimer != null && Audio308525.this.currentTimeView != null) {
                            Audio308525.this.blinkTimer.stop();
                            Audio308525.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing starts the blinking time label; playing, preparing and stopping each
                    // stop it.
                    case Paused:
                        Audio308525.this.updatePlayPauseButtons(false);
                        if (Audio308525.this.blinkTimer != null) {
                            Audio308525.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so each row shows the new state.
                RecyclerView.Adapter adapter = Audio308525.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio308525.this.progressSeekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent.
                    int progress = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
                    Audio308525.this.progressSeekBar.setProgress(progress);
                    Audio308525.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped becomes empty unless the status already shows no_track, which keeps the
                // title blank after a stop.
                if (displayText != null && displayText.length() != 0) {
                    if (Audio308525.this.audioService != null && Audio308525.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio308525.this.statusText != null && !Audio308525.this.statusText.equals(Audio308525.this.getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = Audio308525.this.getString(R.string.no_track);
                }
                Audio308525.this.setStatusText(displayText);
            } else if (!"com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals(action) && "com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action)) {
                // Error broadcasts replace the title with the message; one without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio308525.this.setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True only when the service exists and either holds no list or holds one matching
                // the current list. It is computed before the list is replaced, so it describes
                // the old list.
                boolean isPlaylistOnService = !(Audio308525.this.audioService == null || (Audio308525.this.audioService.getPlaylist() != null && !Audio308525.this.audioService.getPlaylist().matches(Audio308525.this.playlist)));
                // Modes are read before the swap so the stored choices override whatever the
                // loaded list carries.
                Playlist.RepeatMode lastRepeatMode = Audio308525.this.getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = Audio308525.this.getShuffleMode();
                Playlist newList = Audio308525_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio308525.this.playlist = newList;
                    Audio308525.this.playlist.repeatMode = lastRepeatMode;
                    Audio308525.this.playlist.shuffleMode = lastShuffleMode;
                    Audio308525.this.syncServicePlaylist(Audio308525.this.playlist);
                    Audio308525.this.refreshPlaylistAdapter();
                    Audio308525.this.updateShuffleIcon(Audio308525.this.getShuffleMode());
                    Audio308525.this.updateRepeatIcon(Audio308525.this.getRepeatMode());
                    // A freshly loaded list is saved straight back through the manager.
                    Audio308525.this.savePlaylist();
                    if (isPlaylistOnService) {
                        Audio308525.this.audioService.setPlaylist(Audio308525.this.playlist);
                        Audio308525.this.audioService.startPosition = 0;
                    }
                    Audio308525.this.updateSeekBar();
                    // A service already paused on this list resumes the blinking time label.
                    if (Audio308525.this.audioService != null && Audio308525.this.isPlaylistPlaying() && Audio308525.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio308525.this.blinkTimer != null) {
                        Audio308525.this.blinkTimer.start();
                    }
                }
            } else if ("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from resources.
                Audio308525.this.expandPlaylist();
            } else if ("com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistOnService2 = !(Audio308525.this.audioService == null || (Audio308525.this.audioService.getPlaylist() != null && !Audio308525.this.audioService.getPlaylist().matches(Audio308525.this.playlist)));
                Playlist.RepeatMode lastRepeatMode2 = Audio308525.this.getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode2 = Audio308525.this.getShuffleMode();
                Playlist newList2 = Audio308525_PlaylistManager.getCurrentPlaylist();
                if (newList2 != null) {
                    Audio308525.this.playlist = newList2;
                    Audio308525.this.playlist.repeatMode = lastRepeatMode2;
                    Audio308525.this.playlist.shuffleMode = lastShuffleMode2;
                    Audio308525.this.syncServicePlaylist(Audio308525.this.playlist);
                    Audio308525.this.refreshPlaylistAdapter();
                    Audio308525.this.updateShuffleIcon(Audio308525.this.getShuffleMode());
                    Audio308525.this.updateRepeatIcon(Audio308525.this.getRepeatMode());
                    if (isPlaylistOnService2) {
                        Audio308525.this.audioService.setPlaylist(Audio308525.this.playlist);
                        Audio308525.this.audioService.startPosition = 0;
                    }
                }
                // The refresh progress collapses even when no list came back.
                Audio308525.this.collapseRefreshAction();
            } else if (!"com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelriren.laguhitspalingsedih.Audio308525.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING collapses the
                // refresh progress, and the other statuses change nothing.
                String playlistStatus = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio308525.this.collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
