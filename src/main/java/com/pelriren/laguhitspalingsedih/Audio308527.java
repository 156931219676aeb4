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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so every user action lands in a method of this
 * class. Most fields below are mutable state shared between lifecycle callbacks, service
 * callbacks, broadcast receivers and dialog listeners, all of which run on the main thread except
 * CacheSyncTask.doInBackground.
 */
public class Audio308527 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created in onCreate and never reset; playTrackAt, onClick, the receivers and the service
     * connection call recyclerView.getAdapter() directly, so they rely on onCreate having run
     * first.
     */
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Holds the refresh menu item only while needRefreshAction kept it in the menu; when null,
     * showRefreshIndicator cannot expand it and records startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Set when the refresh spinner was wanted before the options menu existed; it is saved in the
     * instance state so that onCreateOptionsMenu can show the spinner after recreation, and any
     * show or hide of the spinner clears it.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * comes from the manager service, because only that playlist can be re-expanded.
     */
    private boolean needRefreshAction = false;
    /**
     * True while the track info dialog (id 2) is meant to be visible; the dialog's OK button and
     * cancel listener clear it, and it is saved so that a recreated activity knows to restore the
     * dialog content.
     */
    boolean showingTrackInfo = false;
    /**
     * Chooses between a playlist expanded and stored by Audio308527_PlaylistManager and a static
     * one built from resource arrays; onRestart and onStop only talk to the manager when it is
     * true.
     */
    private boolean playlistExpandable = false;
    /**
     * Set to true when the activity is about to be recreated for a configuration change and reset
     * to false in onPause.
     */
    private boolean retainingConfig = false;
    /**
     * When true, the next refreshPlaylistView or service connection that has both a playlist and a
     * service starts track 0; onCreate resets it so a recreated activity does not start playback
     * again.
     */
    private boolean pendingPlaylistAction = false;
    /**
     * The playlist this screen shows; it is replaced by the service's own instance when the two
     * match on connection, and by the manager's instance when a load or expansion finishes, so
     * references to it must not be cached across callbacks.
     */
    private Playlist playlist = null;
    private MetadataTask infoTask = null;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy; until the first
     * connection it is null, and every caller checks it before sending play, pause, stop, next or
     * previous intents.
     */
    private AudioService audioService = null;
    /**
     * Set by cacheConnection; when it is null, download and delete requests go to
     * AudioCacheService as startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService = null;
    private SeekBar seekBar = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private TextView totalTimeView = null;
    private TextView currentTimeView = null;
    private TextView trackTitleView = null;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means the receiver is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    /**
     * Tracks whether cacheConnection is connected; onServiceDisconnected of that connection clears
     * it.
     */
    private boolean cacheServiceBound = false;
    /**
     * -1 means not yet computed; onCreate fills it once with the theme's accent color, which
     * ColorUtils.getLabel turns into the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Ringtone kind chosen in the context menu: 1 ringtone, 2 notification sound, 3 alarm sound.
     * The same number is reused as the permission request code, and -1 means no request is in
     * flight.
     */
    private int pendingRingtoneType = -1;
    /**
     * Despite its name this holds the playlist position whose sound is being set; it stays set
     * while the user answers permission prompts and is reset to -1 when the flow ends either way.
     */
    private int pendingRequestCode = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists; it is saved
     * across recreation and consulted when a Stopped state decides whether to blank the title.
     */
    private String statusText = null;
    /**
     * A single Toast reused by showStatusToast, so quick mode changes replace each other's message
     * instead of queuing separate toasts.
     */
    private Toast statusToast = null;
    private int toolbarThemeColor = 0xDFFFFFFF; // Color.argb(223, 255, 255, 255)
    /**
     * Background color for the music controls, set by onToolbarSwatchReady when a swatch arrives.
     */
    private int toolbarSwatchColor = 0;
    private int toolbarThemeAccent = 0xDFFFFFFF; // Color.argb(223, 255, 255, 255)
    /**
     * serviceBound becomes true in onServiceConnected; bindPending is true from each bindService
     * call until onStop. onStart binds only when both are false, and onStop unbinds when either is
     * true, so each bind is paired with exactly one unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
     * its scroll view position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across recreation and reapplied after layout
     * in onPrepareDialog; showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfoFromMetadata, saved and restored with the
     * instance state, and rendered by onPrepareDialog(2); a null or empty value hides that section
     * of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set before showDialog(3) so that
     * onPrepareDialog(3) knows what to fetch, saved as a parcelable so a fetch survives
     * recreation, and cleared once results or an error arrive.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri for which a live-stream metadata fetch is skipped: isNotKnownBadHtml returns false for
     * it and onPrepareDialog(3) shows empty info instead. Being volatile, a write to it is seen at
     * once by reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread; showTrackInfo and onPrepareDialog use it to do dialog work after the current call
     * returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 means it was not read.
     */
    private int lastRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * These flags gate which context menu entries are added and whether their selections are acted
	 * on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blink runnable will apply to the current time view; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick applies blinkVisible and then inverts it, so starting from false the time text
     * goes INVISIBLE, VISIBLE, INVISIBLE and so on. It is started when playback is Paused; every
     * stop is followed by forcing the view VISIBLE, so the text is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity, since the field is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Audio308527_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the "material" key.
        return parentChecker.isReachable(Audio308527.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Not a detail screen, so the base class treats it as a top-level list.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Called by the base class to install the audio_main layout, which supplies the recycler,
        // the music controls stub and the ad container found in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: controls are inflated and wired before any color or
     * title is applied, the recycler exists before a playlist can be shown, saved state is read
     * before choosing how to load the playlist, and colors are applied last once every view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio308527_activity_title);

        // True when the activity is recreated while track info was showing or still being fetched;
        // it selects a max age of 0 instead of one day for the playlist file load below.
        boolean gettingTrackInfo = false;

	    // The stub is replaced by the music_controls layout; with NO_ID the inflated root keeps
	    // the id from its own layout instead of taking one from the stub. If inflation gives
	    // nothing the stub is hidden so it takes no space.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
		    stub.setLayoutResource(R.layout.music_controls);
		    stub.setInflatedId(View.NO_ID);
		    View v = stub.inflate();
		    if (v == null) {
		        stub.setVisibility(View.GONE);
		    }
        }
	    // The fields are null on a new instance, so the lookup runs; the null guard also keeps
	    // later calls from replacing a view that setPlayPauseVisibility already cached.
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
	    // Each control is optional in the layout; any that exists routes its clicks to onClick,
	    // which switches on the view id.
	    ImageButton prev = (ImageButton) findViewById(R.id.prev);
	    if (prev != null) {
		    prev.setOnClickListener(this);
	    }
	    ImageButton next = (ImageButton) findViewById(R.id.next);
	    if (next != null) {
		    next.setOnClickListener(this);
	    }
	    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) {
		    shuffleButton.setOnClickListener(this);
	    }
	    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (repeatButton != null) {
		    repeatButton.setOnClickListener(this);
	    }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size means the RecyclerView's own dimensions do not change with its content, so
        // adapter updates do not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorUtils.getAccentColor(this);
        }
        // Reads exactly the keys written by onSaveInstanceState; a missing key gives null, false
        // or the stated default, so a bundle from before a field was saved is still accepted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcelable means a track info fetch was in progress when the old instance
            // went away.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once so the controls are not blank while the service
            // connection is pending.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any automatic start requested by the previous instance is discarded here.
        pendingPlaylistAction = false;

        // If the manager service is not already loading or expanding, this instance decides where
        // the playlist comes from; otherwise a job is in flight and its broadcast will deliver the
        // playlist, so only flags are set.
        if (!Audio308527_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio308527_track_types, R.array.Audio308527_track_files);
            if (playlistExpandable) {
                // load the playlist from disk
                needRefreshAction = true;
                // 86400000 ms is one day; when track info was being shown or fetched, 0 is passed
                // instead. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast.
                loadPlaylistFile(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            } else {
                // use static playlist data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio308527/playlist_791533_647284_308527";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio308527_track_files, R.array.Audio308527_track_titles,
                    R.array.Audio308527_track_descriptions, R.array.Audio308527_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Persisted shuffle and repeat modes are applied before build so the playlist
                // starts in the user's last chosen order.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Shows the new playlist and restores the saved scroll position.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; a recreated instance already restored them
            // from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio308527_track_types, R.array.Audio308527_track_files);
            }
            // An expansion in progress means the spinner should show; if the menu does not exist
            // yet this only records startProgressWhenReady.
            if (Audio308527_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(Audio308527.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to read colors from the toolbar theme rather than from a
        // swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    /**
     * Works out two colors and tints every control with them: toolbarThemeColor for active
     * elements and text, toolbarThemeAccent, an inactive variant from ThemeUtils, for the shuffle
     * and repeat indicators. updateShuffleIcon and updateRepeatIcon read these fields later, so
     * they must be computed before those icons are redrawn.
     */
    private void applyToolbarColors(int themeColor) {
        // With -1 the text color of the toolbar theme is used; if the theme attribute is missing,
        // the previous value, initially 0xDFFFFFFF, is kept.
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(Audio308527.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio308527.this, toolbarThemeId));
            }
        } else {
            toolbarThemeColor = themeColor;
        }

        // The accent starts equal to the theme color and becomes the themed inactive color only
        // when the toolbar theme attribute exists.
        toolbarThemeAccent = toolbarThemeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(Audio308527.this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarThemeAccent = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio308527.this, toolbarThemeId), toolbarThemeColor);
        }

        // These locals shadow the fields of the same names and only tint the views; the fields are
        // not changed.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarThemeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(toolbarThemeAccent, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(toolbarThemeAccent, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarThemeColor);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The guard stops a second bindService when the activity is started again before the first
        // connection arrived.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected of
            // playerConnection receives the binder and completes the setup.
            Intent intent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists each broadcast AudioServiceReceiver distinguishes; a broadcast not
        // listed here never reaches it.
        if (audioServiceReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
            playlistFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playlistFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
            playlistFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
            playlistFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, playlistFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
            playlistFilter.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
        	    registerReceiver(setRingtoneReceiver, playlistFilter);
            }
        }

        // The manager's load, save, expand and error broadcasts all go to one receiver, which
        // tells them apart by action.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
        	    registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // If no service has connected yet this only disables the seek bar; onServiceConnected
        // calls it again with a live service.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio308527_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(Audio308527.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio308527_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called when the bind is still pending, because bindService already
        // registered the connection.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        // Clearing trackTitleView makes the next updatePlaybackUi set the title again; clearing
        // seekBar stops progressUpdater, which checks it before rescheduling.
        trackTitleView = null;
        seekBar = null;

        // The blink timer is stopped and the time text forced visible so it is not left hidden
        // while stopped.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Also clears startProgressWhenReady, so a stopped activity does not show the spinner on
        // its own later.
        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the activity is being recreated for a configuration change; onPause resets
    	// it.
    	retainingConfig = true;

    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Takes the live scroll offset from the dialog's scroll view so that onPrepareDialog
            // can reapply it after recreation.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A template
     * playlist carrying folder, load mode, modes and activity class is handed over through the
     * static setPlaylist before the intent is sent, the intent carries the array ids and file
     * name, and the manager saves after expanding. The finished playlist arrives as a
     * PLAYLIST_EXPANDED broadcast, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.action.EXPAND", null,
            Audio308527.this.getApplicationContext(), Audio308527_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio308527/playlist_791533_647284_308527";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio308527_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio308527_track_files);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio308527_track_titles);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio308527_track_descriptions);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio308527_track_types);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME",
            "Audio308527_playlist.json");
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio308527.this.startService(intent);
        showRefreshIndicator();
    }

    /**
     * Puts the current playlist into the recycler: the first call creates the adapter and later
     * calls only swap its playlist. It then scrolls to the position savePlaybackState stored, and
     * carries out any pending automatic start once both a playlist and a service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio308527));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity-private file, separate from the shared file that getPrefs
        // opens; only list position and playback state are kept here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The automatic start runs only when the service is stopped, or paused on a different
        // playlist; a paused track of this playlist is left for the user to resume. The flag is
        // cleared only here or on connection, so it survives until both objects exist.
        if (pendingPlaylistAction && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(0);
            }
            pendingPlaylistAction = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a track: it marks trackNumber as current in the local playlist, takes the item from
     * the adapter, and only if that item and the service exist hands the playlist to the service
     * and sends the play action with the index. The local index changes even when nothing is sent.
     */
    private void playTrackAt(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackNumber);
        }
        if (item != null && audioService != null) {
            // The service gets this playlist before the play intent, so the index refers to the
            // same list; startPosition 0 plays from the beginning.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", trackNumber);
            Audio308527.this.startService(intent);
            // Nulling the title view makes updatePlaybackUi set the title from the service again.
            trackTitleView = null;
            // If the binding was lost the same intent is used to bind again, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named file rather than the activity-private one, holding REPEAT_MODE and PLAYLIST_MODE
     * under enum names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, persists it,
     * and shows the message if one is given. commit writes synchronously, so the next
     * getRepeatMode already sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Applies the shuffle mode to both playlists. When switching to SHUFFLE the local playlist is
     * reshuffled, and the service's playlist is reshuffled only when there is no local playlist or
     * hasSameOrder returns false against it. The mode is then persisted, the indicator redrawn,
     * and any message shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null ? !p.hasSameOrder(this.playlist) : true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * The stored name is read with OFF as the default. Enum.valueOf never returns null and throws
     * IllegalArgumentException for an unknown name, so the fallback chain below runs only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as the default; an unrecognized stored name
     * throws instead of falling back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, so that refreshPlaylistView scrolls back to it, plus the
     * playlist's playback state name and current index. NO_POSITION, for example with an empty
     * list or no row fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            // Keeping a reference lets showRefreshIndicator and hideRefreshIndicator expand and
            // collapse the item later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL maps to the "off" entry; any other mode checks "on".
                MenuItem modeSelection = submenu.findItem(
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeSelection != null) {
                    modeSelection.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeSelection = submenu.findItem(id);
                if (modeSelection != null) {
                    modeSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio308527.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The playback state is saved before the playlist is rebuilt, so the list position
            // survives the refresh.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Builds the share text, preferring what the service is playing: "listening to" with
            // the now-playing title unless it is empty or the no-track text, then a space and the
            // uri when the item is remote. Without a service track, the local current item is
            // described; if the result is still empty, the label of defaultColor is used.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(Audio308527.this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one they are left to the base class.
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
            // The stop action goes to the service as a started-service intent, the same path the
            // service's other actions use.
            case R.id.stop:
                if (audioService != null) {
                    Audio308527.this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service's playlist matches this screen's playlist; UI updates, receiver
     * handling and prev/next routing all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry only appears on devices with a voice phone type.
            if (ringtoneEnabled && hasVoiceTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent = null;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Setting a system sound first needs write-settings access and then
                        // storage permission, so a missing settings grant sends the user through
                        // requestSettingsPermission first.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // describeItem builds the text; an empty result falls back to the
                                // label of defaultColor.
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(Audio308527.this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio308527.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio308527.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog(3)
                            // reads pendingItem to decide which fetch to start.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only remote items that are not live streams can be downloaded. With the
                        // cache service bound the call is direct; otherwise a DOWNLOAD intent
                        // carries the uri and whether to play when finished.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // play track
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play track
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause current track
                    // Pause and stop apply only when the service is playing this playlist and the
                    // row is its current track, so a tap on another row does not stop the song in
                    // progress.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        Audio308527.this.startService(intent);
                    }
                    break;
                case 17: // stop current track
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        Audio308527.this.startService(intent);
                    }
                    break;
                case 18: // restart from the beginning
                    // Restarting the current track of this playlist seeks to 0; in both branches
                    // the item's cache priority is set to 0. The list is redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean playlistItemElevated = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(position), 0);
                            }
                            playlistItemElevated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(position), 0);
                            playlistItemElevated = true;
                        }
                        if (playlistItemElevated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Remembers the kind and position, then asks for storage permission using the kind (1 to 3) as
     * the request code so onRequestPermissionsResult can map the answer back. With the permission
     * already granted the sound is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int ringtoneType, final int selectedPosition) {
        pendingRingtoneType = ringtoneType;
        pendingRequestCode = selectedPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio308527.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio308527.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String msg = getString(R.string.file_save_permission_request);
                // Approving the explanation starts the real request; declining or cancelling
                // clears the pending values so a later result does not act on them.
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio308527.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRequestCode = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio308527.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission has already been granted.
            switch (ringtoneType) {
                // Maps the menu kind to a RingtoneManager type: 1 ringtone, 2 notification, 3
                // alarm.
                case 1:
                    setRingtoneFor(selectedPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(selectedPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button argument;
     * dismissing without a button reaches cancelListener instead.
     */
    private void showPermissionDialog(String msg,
              DialogInterface.OnClickListener clickListener,
              DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(msg).
            setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Stores the kind and position, then explains and offers to open the system write-settings
     * screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestSettingsPermission(int requestCode, int selectedPosition) {

        pendingRingtoneType = requestCode;
        pendingRequestCode = selectedPosition;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingRequestCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRequestCode = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Only API level 23 and up needs the runtime check;
        // below that the manifest permission is enough.
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            permissionGranted = Settings.System.canWrite(this);
        }
        return permissionGranted;
    }

    /**
     * Clears the pending fetch state at once, then posts the dialog work to the handler so it runs
     * on the main thread after the caller returns: the progress dialog is removed, the fields are
     * filled from metadata, the scroll is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFromMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotKnownBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; for example with lastBadHtml "s1", "s1"
     * gives false and "s2" gives true.
     */
    private boolean isNotKnownBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int button) {
                        // Both the OK button and a cancel clear showingTrackInfo so recreation
                        // does not restore a closed dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: { // progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item,
                        // so a late result is not shown.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A track with no title shows the placeholder string instead of an empty
                    // heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the new text has not been laid out yet, and
                        // scrolling before layout would have no height to scroll through.
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind: live streams use StreamMetadataTask unless their uri
            // is the known bad one, assets are opened from the APK with AssetInfoTask, and
            // everything else goes through CacheLoadTask by uri. Each path records the task in
            // pendingTask so it can be cancelled.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotKnownBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask.AudioDataListener metadataListener = new Audio308527TrackInfoStreamListener(this, item);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose uri was flagged skips the network request and shows the info
                    // dialog with empty metadata.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback infoListener = new Audio308527TrackInfoTagCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The folder prefixes the asset path, e.g. folder "tracks" and uri "a.mp3"
                        // give "tracks/a.mp3". An empty folder, or no playlist yet, uses the uri
                        // alone.
                        String folder = playlist != null ? playlist.folder : null;
                        // The folder prefixes the asset path, e.g. folder "tracks" and uri "a.mp3"
                        // give "tracks/a.mp3"; an empty folder, or no playlist yet, uses the uri
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio308527TrackInfoTitleTask(this, item));
                        }
                        return;
                    }
                }
                CacheLoadTask urlTask = new CacheLoadTask(infoListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, so the progress dialog is removed and a toast shown. This is
            // posted, so it runs after the prepare call returns.
            if (handler != null) {
                // No pending item, so the progress dialog is removed and a toast shown; this is
                // posted, so it runs after the prepare call returns.
                handler.post(new Audio308527TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRequestCode != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingRequestCode);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the result and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True when the phone type is anything but NONE, and also when no TelephonyManager is
     * available.
     */
    private boolean hasVoiceTelephony() {
        boolean voiceTelephony = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            voiceTelephony = true;
        return voiceTelephony;
    }

    /**
     * Validates before handing work to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the position must be valid, the item must not be a live stream, and a
     * ringtone additionally needs voice telephony. Each failed check shows its own toast, and the
     * service gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFor(int id, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio308527.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (hasVoiceTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Audio308527.this, SetRingtoneService.class);
                        intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE", type);
                        Audio308527.this.startService(intent);
                    } else {
                        Toast.makeText(Audio308527.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio308527.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio308527.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio308527.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Builds the share sentence for an item. A title with artist "A" and album "B" gives "Rain (A,
     * B)", with only a year it gives "Rain (year)", and a remote item adds a space and its uri. An
     * item without a title uses its uri alone, and the result is always wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                String info = title + " (";
                if (hasArtist) {
                    info += artist;
                    if (hasAlbum) {
                        info += ", " + album;
                    }
                    if (hasYear) {
                        info += ", " + year;
                    }
                } else if (hasAlbum) {
                    info += album;
                    if (hasYear) {
                        info += ", " + year;
                    }
                } else if (hasYear) {
                    info += year;
                }
                info += ")";
                title = info;
            }
            if (item.isRemote()) {
                if (title.length() > 0) title += " ";
                title += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Play resumes at the playlist's current index, or index 0 without a playlist, after
        // handing the playlist to the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio308527.this, audioService.getClass());
                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                Audio308527.this.startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Audio308527.this.startService(new Intent(audioService.getPauseAction(), null, Audio308527.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Audio308527.this.startService(new Intent(audioService.getStopAction(), null, Audio308527.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Audio308527.this.startService(new Intent(audioService.getPreviousAction(), null, Audio308527.this, audioService.getClass()));
            } else if (playlist != null) {
                // Without a matching service, the local index moves and the whole list is redrawn
                // so the highlighted row follows it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio308527.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Audio308527.this.startService(new Intent(audioService.getNextAction(), null, Audio308527.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio308527.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast stating the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else { // shuffleMode == Playlist.ShuffleMode.SHUFFLE
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Persist the state so we can show the spinner
            // after recreation from a screen rotation.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears the deferred request.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Polls the service position once a second while it is playing, updating the seek bar and time
     * text. It reschedules itself through seekBar.postDelayed, so the loop ends when playback
     * stops or onStop nulls seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again each call, because onStop drops it. The bar is enabled only
     * while the service plays this playlist; then its maximum is the track duration, the position
     * and both time texts are set, polling starts if playing, user drags seek the service, and
     * play/pause visibility is updated.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the duration reported by the service, so progress
                    // and seekTo share its units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when the view was dropped, as after
                    // onStop or playTrackAt, so error text set by the receiver is not overwritten
                    // on each refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // set up seekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // fromUser separates drags from setProgress calls made by the code, so updates
                    // from polling and broadcasts do not seek back into the service.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum file age in
     * milliseconds; success arrives as PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED triggers an
     * expansion.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.action.LOAD", null, Audio308527.this, Audio308527_PlaylistManager.class);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME",
            "Audio308527_playlist.json");
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        Audio308527.this.startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent,
     * which carries only the file name; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.action.SAVE", null, Audio308527.this,
            Audio308527_PlaylistManager.class);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME",
            "Audio308527_playlist.json");
        Audio308527_PlaylistManager.setPlaylist(playlist);
        Audio308527.this.startService(intent);
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing and the service holds this
     * playlist, play in every other case. A button missing from the layout is skipped.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the full theme color and keeps its drawable; any other mode
     * resets the shuffle drawable and uses the dimmer accent, so the tint shows whether shuffle is
     * on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarThemeAccent, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarThemeAccent, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the accent tint, ONE_TRACK the repeat-one icon with the
     * theme color, and ALL_TRACKS the plain icon ending with the theme color filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarThemeAccent, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(Audio308527.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarThemeAccent, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the single cached toast is updated and shown
     * again.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Audio308527.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * These setters look the view up once and cache it; a view missing from the layout makes the
     * call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved and restored even when
     * no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Turns fetched metadata into the dialog fields. Identity with TrackInfo2.empty() means
     * nothing was fetched, leaving only the item title. Otherwise a song title goes after a blank
     * line, e.g. item "Radio" and song "Tune" give "Radio", empty line, "Tune", and the stream
     * status block lists online state, listeners, peak, maximum and bitrate on separate lines.
     */
    private void setTrackInfoFromMetadata(AudioItem item, TrackInfo2 metadata) {
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property + property + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(property)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(property)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so the dialog hides those sections for
        // fetched info; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * On connection it takes the service from the binder's reference, marks the bind complete,
     * refreshes the controls, resumes the blink if paused, reconciles playlists, runs any pending
     * automatic start and redraws both mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // If the service already holds a non-empty playlist matching this one, the
                // activity adopts the service's instance so both share one current index and
                // state. With no or an empty service playlist, this playlist is given to the
                // service. A non-matching playlist is left playing untouched.
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingPlaylistAction) {
                    playTrackAt(0);
                    pendingPlaylistAction = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it keeps the cache service and switches it to this activity's cache file,
     * "Audio308527_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCacheFile("Audio308527_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            infoTask = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this screen's playlist, so
         * another playlist's state never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
                intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state string, so the service must
                // always send the STATE extra with a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // Stopped resets the bar and time, shows play, stops the blink, and blanks
                        // the title unless it is null or the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // unchanged
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button at once and resets the
                    // progress, before the track has started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes everything from the service, which also restarts position
                    // polling.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and blinks the time text until another state stops the
                    // timer.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service are shown directly; the seek bar is required
                // because it may have been dropped in onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; while stopped, a real title is
                // blanked unless the shown text is null or already the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // unchanged
                    } else {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a null message leaves the title alone.
                String errorMessage = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's results. isSamePlaylist is computed before the playlist is replaced,
     * so it compares the service with the old playlist, and it is also true when the service has
     * none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = audioService != null
                                             && (audioService.getPlaylist() == null
                                             || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A loaded playlist gets the persisted modes, is reconciled with the service,
                // shown, and saved again; the service receives it only if it was playing the old
                // one or had nothing.
                Playlist localPlaylist = Audio308527_PlaylistManager.getPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A paused track of this playlist restarts the blink, since the new views
                    // start visible.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load without saving here, because expandPlaylist asked the
                // manager to save after expanding; the spinner is hidden even if no playlist
                // arrived.
                boolean isSamePlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio308527_PlaylistManager.getPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelriren.laguhitspalingsedih.Audio308527.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only an expansion error changes the UI,
                // by hiding the spinner.
                String stringValue = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callers assign playlist = newPlaylist first, so the equals check compares the service's
     * playlist with the new one. When they differ and do not match, nothing is handed over. When
     * they match, the service's current track is located in the new list, by its index if it still
     * points at the service's current item, else by item and then by uri, and marked current. The
     * playback state is copied and the service is given the new playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.equals(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newPlaylistTrackNumber = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is set and its item is the same
                    // as the one the service is playing.
                    if (newPlaylistTrackNumber == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(newPlaylistTrackNumber), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPlaylistTrackNumber = newPlaylist.indexOf(currentItem);
                            if (newPlaylistTrackNumber == -1) {
                                String url = currentItem.uri;
                                newPlaylistTrackNumber = newPlaylist.indexOfUri(url);
                            }
                        } else {
                            newPlaylistTrackNumber = -1;
                        }
                    }
                    // A track not found (-1) leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(newPlaylistTrackNumber)) {
                        newPlaylist.setCurrentIndex(newPlaylistTrackNumber);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask = null;
    /**
     * Brings cache rows in line with reality in the background: rows marked cached whose file is
     * gone are reset, queued remote non-live items start downloading on Wi-Fi, rows marked playing
     * or streaming that are not the service's current item become STOPPED, and the current item
     * gets STREAMING, PLAYING or PAUSED. The activity field must be set before execute, because
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio308527 activity = null;

        @Override
        protected Object doInBackground(Object... objects) {
            boolean recyclerViewNeedsUpdate = false;
            // Without both a playlist and the cache service there is nothing to reconcile, and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean audioServiceHasSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so audioServiceMatch is computed against that empty item.
                    AudioItem currentItem = audioServiceHasSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // the loop at the next item.
                    for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean audioServiceMatch = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A row marked downloaded is reset when the uri is empty or the
                                // cached file no longer exists.
                                if (cacheItem.cached != false && (activity.audioCacheService == null || uri == null || uri.length() <= 0
                                    || !(new File(activity.audioCacheService.getPath(uri))).exists())) {
                                    activity.audioCacheService.setCached(uri, false);
                                    recyclerViewNeedsUpdate = true;
                                }
                                CacheItem.CacheState existingState = cacheItem.state;
                                // On Wi-Fi a QUEUED item starts downloading; in every other case
                                // only a stale PLAYING or STREAMING mark is cleared, so leaving
                                // Wi-Fi never starts a download.
                                if (!onWifi || existingState != CacheItem.CacheState.QUEUED) {
                                    if ((existingState == CacheItem.CacheState.PLAYING
                                        || existingState == CacheItem.CacheState.STREAMING)
                                        && (!audioServiceHasSamePlaylist || !audioServiceMatch)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        recyclerViewNeedsUpdate = true;
                                    }
                                } else {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                            }
                            // Only the item the service is currently handling gets a live status;
                            // a stopped service sets nothing here.
                            if (audioServiceHasSamePlaylist && audioServiceMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    recyclerViewNeedsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    recyclerViewNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the missing-file check runs.
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached != false && (activity.audioCacheService == null || uri == null || uri.length() <= 0
                                    || !(new File(activity.audioCacheService.getPath(uri))).exists())) {
                                    activity.audioCacheService.setCached(uri, false);
                                    recyclerViewNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(recyclerViewNeedsUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean needsUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
