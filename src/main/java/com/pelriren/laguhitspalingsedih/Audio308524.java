/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives an AudioService that does the actual playback. onStart binds to that service and
 * registers three broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so the screen only follows playback while it is visible. The playlist is either built here
 * from resource arrays or, when it is expandable, loaded and expanded by
 * Audio308524_PlaylistManager, which reports back by broadcast and hands over the result through
 * its getCurrentPlaylist method. Shuffle and repeat modes are kept in shared preferences and
 * copied into both this activity's playlist and the service's. Long-pressing a track can set it as
 * a ringtone, notification or alarm sound after settings and storage permission checks, share it,
 * or open a track info dialog that background tasks fill in.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for button clicks and for the PlaylistAdapter's item clicks and
 * context menus, so every control and row event ends up in onClick, onItemClick,
 * onCreateContextMenu or onContextItemSelected.
 */
public class Audio308524
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * key "material" to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

    /**
     * -1 means no color has been picked yet; onCreate replaces it with the theme's accent color,
     * and the share actions pass it to ColorUtils.getLabel for their fallback text.
     */
    int defaultColor = -1;
    /**
     * Remembers which sound type the user picked (1 ringtone, 2 notification, 3 alarm) while the
     * permission dialog or the system settings screen is up; -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting for a permission answer; it is always set and cleared
     * together with pendingType.
     */
    private int pendingIndex = -1;

    // Views
    private ImageButton playButton;
    /**
     * Cached lazily by updatePlayControls and onCreate; refreshPlayback and updatePlayControls
     * show either this button or the play button, never both.
     */
    private ImageButton pauseButton;
    /**
     * Found again by refreshPlayback each time, and set to null in onStop, which also makes a
     * queued progressUpdater run return without rescheduling itself.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime; blinkTimer toggles its visibility while playback is
     * paused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null whenever a new track is started or the activity stops, so that refreshPlayback
     * reads the now-playing text from the service again.
     */
    private TextView titleView;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;
    /**
     * Its adapter is a PlaylistAdapter once updateAdapter has run; before that getAdapter returns
     * null and the code paths that read it check for this.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item; null until onCreateOptionsMenu has run, or when the menu does not
     * keep a refresh action, in which case startRefresh only records the request.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefresh is called before refreshItem exists; onCreateOptionsMenu then starts
     * the progress. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * The inflated content of the track info dialog (dialog 2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Fields shown by the track info dialog; they are saved in and restored from the instance
     * state, so an open dialog keeps its content across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; restored after layout by a posted scrollTo, and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The item whose track info is being fetched; saved as a parcelable so a recreated activity
     * knows a fetch was in progress, and cleared when the result is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for the progress dialog (dialog 3); it is cancelled when that dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this string is not queried again; onPrepareDialog shows empty
     * info for it instead. It is volatile because it can be read and written on different threads.
     */
    volatile String lastBadHtml;

    // Playlist and colors
    private boolean playlistExpandable;
    /**
     * The last swatch color passed to onToolbarSwatchReady, used as the background of the bottom
     * controls.
     */
    private int swatchColor;
    /**
     * The last text given to setTrackTitle; it is saved across recreation so the now-playing line
     * can be restored before the service connects.
     */
    private String statusText;
    /**
     * One Toast is made on first use and then reused by showToast, which only changes its text and
     * shows it again.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls; applyColors replaces this starting value with the toolbar text
     * color or the given swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off; applyColors derives it from activeColor
     * through the toolbar theme, or keeps it equal to activeColor when there is no toolbar theme.
     */
    private int inactiveColor = -536870913;

    // Playback
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by serviceConnection from the binder and cleared in onDestroy; every use checks for
     * null, because clicks and broadcasts can arrive before the connection is made.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True only between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download and delete menu actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * This activity's own playlist; the service may hold the same object or another list that
     * matches it, which isPlayingCurrent and syncServicePlaylist compare.
     */
    private Playlist playlist;
    private MetadataTask metadataTask;
    /**
     * Cancelled and cleared in onStop; its loop checks isCancelled on every item, so cancelling
     * stops it between tracks.
     */
    private CacheUpdateTask cacheUpdateTask;

    // Flags and such
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection exists, so onStart does not bind
     * twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * When true, the first track is played once both the playlist and the service are available,
     * either in onServiceConnected or in updateAdapter, and the flag is then cleared.
     */
    private boolean pendingPlay;
    /**
     * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read by onCreateOptionsMenu: true keeps the share item as an always-shown toolbar action,
     * false removes it.
     */
    private boolean showShareAction = true;
    /**
     * Toggled by each blinkTimer tick to alternate the current time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so the runnables posted to it run on the main
     * thread; the track info callbacks use it to change dialogs safely.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; it stays -1 when no default display is found.
     */
    private int displayRotation = -1;

    // Connection to the service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on each (re)connection: it takes the service from the binder, updates the controls,
        // restarts blinking if paused, reconciles the two playlists and then plays the first track
        // if a play was pending.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceReference supplies the
            // AudioService object.
            final ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)(b.serviceReference.get());
            serviceBound = true;
            // Updating the seek bar, times and buttons right away makes the controls match what
            // the service is already doing.
            refreshPlayback();
            // A service that is already paused when we connect gets the blinking time display, the
            // same as a Paused broadcast would give.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Find out if the playlist was updated
            //
            if (playlist != null && audioService != null) {
                // Only a service playlist that is non-null and non-empty counts as existing;
                // otherwise ours is handed over.
                final Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() != 0) { // service already has a playlist
                    // When the service's list matches ours, we adopt the service's object, so both
                    // sides share one current index and order, and the adapter is switched to it.
                    if (playlist.matches(newList)) { // use the service's copy of our playlist
                        playlist = newList;
                        // Before anything is started, the service's start position is reset to 0
                        // and auto-play is turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter may not exist yet, for example while an expandable playlist
                        // is still loading, so this is checked for null.
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                }
                else { // service has no playlist, so share ours
                    // The service has no usable list, so it gets ours; later matches() checks then
                    // see it as the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playing first item in the list if needed
                //
                if (pendingPlay) {
                    // playAt needs both the adapter item and audioService, which is why this waits
                    // until the connection exists.
                    playAt(0);
                    pendingPlay = false;
                }
            }

            // The indicators are repainted from the stored preferences, because the service
            // connection can arrive after onCreate first painted them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so null
            // checks alone do not prove the service is connected.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Saves the cache service object and points it at this screen's own cache file,
        // "Audio308524_cache.dat".
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder b = (ServiceBinder)binder;
            // Same binder unpacking as serviceConnection, here for the AudioCacheService.
            cacheService = (AudioCacheService)(b.serviceReference.get());
            cacheBound = true;
            // The cache file name is specific to this activity, so the track cache states of
            // different audio screens are stored in separate files.
            cacheService.switchCacheFile("Audio308524_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Forgets the metadata task along with the connection.
            cacheBound = false;
            metadataTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view; starting with blinkVisible false, the first tick hides
        // it, the second shows it, and so on.
        @Override
        public final void run() {
            // The view may not have been looked up yet; in that case the tick does nothing and
            // blinkVisible does not flip.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Runs once a second through postDelayed on the seek bar, and reschedules itself only
        // while the service reports playing, so pausing or stopping ends the loop.
        @Override
        public final void run() {
            // After onStop has cleared seekBar, a queued run ends here without rescheduling.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position; the time text then shows
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Example: at 65000 ms the bar shows 65000 and the text shows TimeFormatter's
                    // form of it, and the next update comes about a second later.
                    seekBar.postDelayed(Audio308524.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /*
     * Returns whether the parent activity can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared ParentChecker.
        return reachability.isReachable(this, "material");
    }

    /*
     * This method returns a list of fully-qualified class names that comprise the back
     * stack of the current activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Fully qualified class names that make up this activity's back stack, read from a
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray

    /*
     * This method returns a descriptive label of the current activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is used for the toolbar in onCreate.
        return getString(R.string.Audio308524_activity_title);
    } // getActivityTitleForAnalytics

    @Override
    protected void setContentView() {
        // The base class calls this to choose the layout; audio_main holds the list, the music
        // controls stub and the ad container.
        setContentView(R.layout.audio_main);
    } // setContentView


    // Activity callbacks
    //

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base class sets the content view, so findViewById works from here on.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio308524_activity_title);

        // Load the proper bottom menu layout
        //
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The music controls are inflated from a ViewStub; with the inflated id set to View.NO_ID,
        // the inflated layout keeps its own ids, which the later findViewById calls need.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get some other views
        //
        if (playButton == null) {
            // The play and pause buttons are cached in fields so updatePlayControls does not have
            // to look them up each time; the null checks allow a layout without them.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Setup recyclerView
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView is used without a null check, so the layout must contain R.id.recycler.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorUtils.getAccentColor(this);
        }

        // Check preferences
        //
        boolean reuestProgressStart = false;
        // Restores the state written by onSaveInstanceState; each key here must match the key
        // written there.
        if (savedInstanceState != null) {
            // Activity was created previously, better not change the playlist
            //
            reuestProgressStart = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = reuestProgressStart;

            // Same with this
            //
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the item whose track info we were still getting
            //
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the activity was destroyed is marked by the
            // saved item, which counts as the dialog being in use.
            if (pendingItem != null) {
                reuestProgressStart = true;
            }

            // Restore track info dialog
            //
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            // Restored so onPrepareDialog can refill a track info dialog that the system re-shows
            // after recreation.
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore now playing text
            //
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText back, so the text survives another recreation
            // even before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // If we were reloading the playlist when activity was stopped, we should update action row on resume
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored so the recreated toolbar keeps or drops the refresh action the same way as
            // before.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored here, but it is recomputed below when the playlist manager is not loading.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist
        //
        pendingPlay = false;
        // When the manager is not loading, the playlist is decided here; otherwise the manager's
        // later broadcast delivers it.
        if (!Audio308524_PlaylistManager.isLoading(this)) {
            // Check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio308524_track_types,
                    R.array.Audio308524_track_files);
            // An expandable playlist is loaded through the manager, which answers with
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true; // show the refresh icon so user can load new playlist if needed
                // 86,400,000 ms is 24 hours, the default maximum age passed for the saved playlist
                // file.
                long maxAge = 86400000L;
                if (reuestProgressStart || showingTrackInfo) {
                    // While track info is being fetched or shown, the load is asked for with a
                    // maximum age of 0 instead of one day.
                    maxAge = 0L; // we are either getting metadata or showing it
                }
                loadPlaylistLater(maxAge);
            }
            else { // not expandable, so build the playlist here
                // A fixed playlist is built from four parallel resource arrays (files, titles,
                // descriptions, types), and the assets are read from the folder below.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio308524/playlist_791533_647284_308524";
                final Playlist.PlaylistExpander configured = expander.fromResources(this,
                        R.array.Audio308524_track_files,
                        R.array.Audio308524_track_titles,
                        R.array.Audio308524_track_descriptions,
                        R.array.Audio308524_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The new list takes the shuffle and repeat modes from preferences, so the
                // indicators and the list agree.
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.activityClassName = getClass().getName();
                playlist = configured.build();
                // The adapter is created now because this playlist exists at once, unlike the
                // expandable case.
                updateAdapter();
            }
        }
        else { // restore UI after activity recreated and service is still loading playlist

            // On a cold start during loading, nothing was restored, so the expandable flag is
            // worked out from the resources again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio308524_track_types,
                        R.array.Audio308524_track_files);
            }

            // When the manager is expanding, the refresh progress is shown, or it is deferred
            // until the menu exists.
            if (Audio308524_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Let the device's hardware volume buttons control volume of music
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find the layout container for the ads
        //
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad is loaded into the content ad container; onDelayedAdLoad repeats this same call.
        AdHelper.loadAd(this, adContainer);

        // Get display rotation
        //
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, and displayRotation then keeps its -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default colors
        //
        applyColors(-1);
    } // onCreate

    /**
     * swatchColor -1 means "no color given": activeColor then comes from the toolbar theme's text
     * color; any other value is used as is. Play, pause, prev, next and the texts get activeColor,
     * while shuffle and repeat start with inactiveColor until their update methods repaint them.
     */
    private void applyColors(int swatchColor) {
        // Try getting toolbar's text color
        //
        if (swatchColor == -1) { // weren't already given a color
            // A theme id of 0 means the theme has no toolbar_theme attribute; activeColor then
            // keeps its previous value.
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = swatchColor;
        }

        // Copy active-style color, but make it translucent
        //
        inactiveColor = activeColor;
        // Without a toolbar theme, inactiveColor stays equal to activeColor, so shuffle and repeat
        // look the same whether they are on or off.
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Apply it to the playback controls
        //
        final ImageView play = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Called with -1 for color when there is no swatch; the controls' background is then left
     * alone, and the toolbar color is still applied to the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarColor) {
        if (color != -1) { // paint the bottom menu with the swatch color
            swatchColor = color;
            // The music controls root is looked up as a LinearLayout; if it is missing, only the
            // tint step runs.
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyColors(toolbarColor);
    }

    /** Returns an event key for use with analytics.
     *
     * @return the event key. */
    private static String analyticsEvent() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    } // analyticsEvent

    /**
     * The player type is read again on every start, so a preference change takes effect when the
     * user returns to the screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Check preferences
        //
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the music service and register to receive its messages
        //
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding so a second onStart before onStop, or playAt,
            // does not bind again.
            bindRequested = true;
            final Intent intent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", null, Audio308524.this, AudioService.class);
            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // All three receivers are registered here and unregistered in onStop, so broadcasts are
        // only handled while the activity is started; a null field means the receiver is not
        // registered.
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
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

        // This receiver hears the results broadcast by SetRingtoneService after setAsRingtone
        // starts it.
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // This receiver hears the results of the LOAD, EXPAND and SAVE requests sent to
        // Audio308524_PlaylistManager.
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // At this point the service is usually not connected yet, so this mostly disables the seek
        // bar; onServiceConnected runs the same update again.
        refreshPlayback();
    } // onStart

    /**
     * Only expandable playlists are refreshed on return; the manager's saved status picks what to
     * do. EXPANDED gives a fresh expansion, SAVED a cached load with a one-day limit, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh playlist if it was expanded.
        //
        if (playlistExpandable) {
            // The ad helper is reset before the playlist is refreshed.
            AdHelper.reset();

            final PlaylistStatus status = Audio308524_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); // makes a fresh copy of the playlist for this activity
            }
            else if (status == PlaylistStatus.SAVED) {
                // Same one-day limit as onCreate: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = 86400000L; // load from cache unless it is too old
                loadPlaylistLater(maxAge);
            }
        }
    } // onRestart

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed

    /**
     * The scroll position and the playlist's state are saved on every pause, so updateAdapter can
     * scroll back to them later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    } // onPause

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);
    }

    /**
     * Stopping saves the playlist, cancels the cache scan, unbinds, unregisters all three
     * receivers and resets the views that are found again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist
        //
        if (playlistExpandable && !Audio308524_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, so two saves of the same file never
            // overlap.
            savePlaylistFile();
        }

        // Stop cache updates
        //
        if (cacheUpdateTask != null) {
            // cancel(true) may interrupt the background thread; the task's loop also checks
            // isCancelled for each track.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind from the service and unregister from receiving broadcasts.
        //
        if (serviceBound || bindRequested) {
            // Unbinding happens even when only a bind was requested, so a bind that has not
            // connected yet is not left open.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Clearing these forces refreshPlayback and setTrackTitle to look the views up again after
        // a restart.
        titleView = null;
        seekBar = null;
        stopRefresh();

        // Stop blinking; onServiceConnected starts it again if playback is still paused.
        if (blinkTimer != null) {
            // The blink is stopped and the time left visible, so the text is not frozen in its
            // hidden state.
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    } // onStop

    /**
     * An info fetch still running is cancelled so its callback does not touch a destroyed
     * activity; the service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    } // onDestroy

    /**
     * Marks that the activity is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetain

    /**
     * Writes the keys that onCreate reads back: the pending fetch, the track info dialog, the
     * refresh state, the expandable flag and the now-playing text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is stored when no fetch is pending, so onCreate then reads back null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info dialog
        //
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is only read while the dialog is showing; otherwise the last
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Remember the refresh button state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Kept so the recreated menu keeps its refresh action even if the playlist manager is
        // still busy.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Remember the now playing text
        outState.putString("StatusText", statusText);
    } // onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState


    // Application methods
    //

    private void expandPlaylist() {
        // Expand playlist with mode and return to us
        //
        final Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio308524_PlaylistManager.class);
        // An expander without resource arrays is built and handed to the manager as the current
        // playlist, and the intent carries the resource array ids for the manager to use.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio308524/playlist_791533_647284_308524";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The manager reads this playlist, since the intent itself carries only resource ids and
        // flags.
        Audio308524_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio308524_track_files);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio308524_track_titles);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio308524_track_descriptions);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio308524_track_types);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308524_playlist.json");
        // With this flag the manager saves the expanded list to the same JSON file that
        // loadPlaylistLater and savePlaylistFile use.
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopRefresh.
        startRefresh();
    } // expandPlaylist

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist, then
     * scrolls to the saved list position and starts a pending play.
     */
    private void updateAdapter() {
        if (recycler == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context menu listener
        // and the row layout for this screen.
        if (recycler.getAdapter() == null) { // initial setup of adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio308524);
            recycler.setAdapter(adapter);
        }
        else { // update current list
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Show the last saved scroll position
        //
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The activity-private preferences from getPreferences hold listIndex; they are a
        // different file from the shuffle and repeat preferences returned by prefs().
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start pending play
        //
        if (pendingPlay && playlist != null && audioService != null) {
            // A pending play only starts when the service is stopped, or paused on a different
            // list, so a track the user paused in this same list is not restarted.
            final Playlist serviceList = audioService.getPlaylist();
            final boolean isCurrent = playlist.matches(serviceList);
            // Example: the service is paused on another screen's list, so isCurrent is false and
            // track 0 of this list starts.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playAt(0);
            }
            pendingPlay = false;
        }
    } // updateAdapter

    /** Called by the PlaylistAdapter when an item is clicked.  We start playing that item.
     *
     * @param position  The position clicked.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        // Start the music service with this track
        //
        playAt(position);

        // Log an analytics event
        analyticsEvent();
        getActivityTitleForAnalytics();
    } // onItemClick

    /** Starts playing the provided track index in the current playlist.
     *
     * @param position  Index of the track in the playlist.
     */
    private void playAt(final int position) {
        // Select item
        if (playlist != null) {
            // The selection moves even when the service is not available, so the list still shows
            // the tapped item.
            playlist.setCurrentIndex(position);
        }

        // Only do this if position is valid
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // The item is taken from the adapter, so an out-of-range position gives null and the
        // method stops before starting anything.
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }

        // Start intent with this track
        audioService.setPlaylist(playlist);
        // The service gets our playlist and is told to start at the beginning with auto-play off;
        // the play intent then names the track by its index.
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, Audio308524.this, audioService.getClass());
        intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", position);
        startService(intent);

        // Reset title view
        titleView = null;

        // If service isn't bound yet, get it started
        if (!serviceBound) {
            // The same intent is used for binding, so a screen that has not connected yet gets
            // connected and onServiceConnected then updates the controls.
            bindRequested = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        else {
            // Make sure the play/pause/next/etc look correct
            refreshPlayback();
        }
    } // playAt

    /** Returns a display name for the sound type.
     *
     * @param type  Ringtone type (ringtone, notification, or alarm).
     * @return the string for that type, e.g. 'Ringtone' or 'Alarm sound'.
     */
    private String typeLabel(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException. requestPermission and onRequestPermissionsResult pass only
        // these three.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    } // typeLabel

    /** Sets the item as a ringtone, notification sound, or alarm sound by starting the
     * SetRingtoneService.
     *
     * @param index  Index in the current playlist.
     * @param type  The type of sound to set the item for (ringtone, notification sound, or alarm sound).
     */
    private void setAsRingtone(final int index, final int type) {
        // The checks run in order: external storage mounted, playlist present, valid item, not a
        // live stream, and for ringtones a device that can take calls. Each failure shows a toast
        // and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(Audio308524.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Get the selected item
            final AudioItem item = playlist.isValidIndex(index) ? (AudioItem)playlist.getItem(index) : null;
            // isValidIndex protects getItem from an index that no longer exists, for example after
            // the playlist was reloaded.
            if (item == null) {
                Toast.makeText(Audio308524.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Stop if user tries to do this with a live stream
            if (item.type.isLiveStream()) {
                // The message includes the sound type label, so typeLabel must get one of the
                // three valid types here.
                final String msg = getString(R.string.unable_to_set_live_stream, typeLabel(type));
                Toast.makeText(Audio308524.this, msg, Toast.LENGTH_LONG).show();
                return;
            }

            // Stop if user tries to set ringtone on phone with no ability to take calls
            if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                // Notification and alarm sounds are still allowed on devices without a phone; only
                // the ringtone is refused.
                Toast.makeText(Audio308524.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Start the service with the item, its folder and the sound type.
            final Intent outIntent = new Intent(Audio308524.this, SetRingtoneService.class);
            // The service gets the item, the playlist's asset folder and the sound type; its
            // result comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
            outIntent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", item);
            outIntent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            outIntent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE", type);
            startService(outIntent);
        }
        else {
            // Cannot copy file without external storage
            String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel(type));
            Toast.makeText(Audio308524.this, msg, Toast.LENGTH_LONG).show();
        }
    } // setAsRingtone

    /** Returns true unless the device definitely has no phone.
     *
     * @return false if the device has no phone, true otherwise.
     */
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE gives false.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    } // isPhoneCapable

    /** Returns a string containing the 'listening to' string describing the item.
     *
     * @param item  The item whose shareable string is desired.
     * @return the full share string that can be attached to an intent.
     */
    private String listeningTo(final AudioItem item) {
        // Builds the title with any of artist, album and year in brackets, separated by ", ", then
        // the uri for remote items, and wraps it in the listening_to string. Example: title
        // "Rain", no artist, album "Blue", year "1999" gives "Rain (Blue, 1999)", followed by a
        // space and the uri if the item is remote.
        String itemTitle = "";

        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {

                // Get extras that we can include with the title
                final String itemArtist = item.artist;
                final String itemAlbum = item.album;
                final String itemYear = item.year;
                final int artist = 0;
                final int album = 1;
                final int year = 2;
                // One flag per extra, indexed by the artist, album and year constants above; an
                // empty string counts as missing.
                final boolean[] hasExtras = new boolean[] {
                        (itemArtist != null && itemArtist.length() > 0),
                        (itemAlbum != null && itemAlbum.length() > 0),
                        (itemYear != null && itemYear.length() > 0)
                };

                // Append other details to title
                //
                if (hasExtras[artist] || hasExtras[album] || hasExtras[year]) {
                    // The brackets are only added when at least one extra exists, and the first
                    // present extra is written without a leading comma.
                    itemTitle += " (";
                    if (hasExtras[artist]) { // artist is first
                        itemTitle += itemArtist;
                        if (hasExtras[album]) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasExtras[year]) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else { // artist is missing so album is first
                        if (hasExtras[album]) {
                            itemTitle += itemAlbum;
                            if (hasExtras[year]) {
                                itemTitle += ", " + itemYear;
                            }
                        }
                        else { // artist is missing and album is missing, so year is first
                            if (hasExtras[year]) {
                                itemTitle += itemYear;
                            }
                        }
                    }
                    itemTitle += ")";
                }

                // Append the track's address to the end
                if (item.isRemote()) {
                    // A separating space is only added when there is text before the uri.
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            }
            else { // no item title
                // Use URL if it exists
                itemTitle = "";
                // Without a title, the uri is used instead, and an item without a uri gives an
                // empty string inside listening_to.
                final String itemURI = item.uri;
                if (itemURI != null && itemURI.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }

        // The formatted listening_to text is returned even when itemTitle is empty.
        return getString(R.string.listening_to, itemTitle);
    } // listeningTo

    // Menu methods
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are kept or removed here; their state changes only take
        // effect when the menu is rebuilt.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share action
        //
        if (showShareAction) {
            // The share item is forced to show as an action with the share icon.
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

        // Refresh action
        //
        if (needRefreshAction) {
            // Now that refreshItem exists, a refresh requested earlier (startProgressWhenReady) is
            // started.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the already inflated menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    /**
     * Checks the radio items for the current modes each time the menu opens, since the toolbar
     * indicators can change them in between.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        //
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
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

        // Check the current repeat mode
        //
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Repeat OFF and any unknown mode check repeat_mode_off.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
    } // onPrepareOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Items this switch does not handle, or handles with handled false, are passed on to the
        // base class.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The scroll position is saved first, because expanding replaces the playlist and
        // updateAdapter then scrolls back to that index.
        case R.id.refresh:
            savePosition();
            expandPlaylist();

            // Log an analytics event
            analyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Repeat changes from the menu show no toast and need a playlist; without one the item
        // goes on to the base class.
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

        // Shares what the service is playing when it has a track, or else this list's selected
        // item, or else a label built from defaultColor.
        case R.id.share:
            {
                // Share what the service is playing, or the selected track
                //
                String shareText = "";
                // Example: the service plays "Song A" from a remote uri, so the text is
                // listening_to("Song A"), then a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only used when the service has no track and this playlist has a current
                    // index.
                    shareText = listeningTo(playlist.getCurrentItem());
                }
                // When every source gave nothing, the label from ColorUtils.getLabel for
                // defaultColor is shared instead.
                String songName = shareText.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(shareIntent);
                handled = true;
                break;
            }

        // Shuffle changes from the menu save the mode but return handled false, so the base class
        // also gets the item.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // The stop action is sent to the service, which is the class of the bound service
        // instance.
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
        // The base class only gets the item when this switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    /**
     * Handles the bottom control buttons; prev and next drive the service only when it is playing
     * this list, and otherwise move the list selection locally.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        int viewID = view.getId();
        // Play hands our playlist to the service and starts the current track, or track 0 when
        // there is no playlist.
        if (viewID == R.id.play) {
            if (audioService != null) {
                // Prepare the playlist
                audioService.setPlaylist(playlist);
                // Unlike playAt, this path leaves the service's auto-play setting as it is.
                audioService.startPosition = 0;

                // Start service to play the current track
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", index);
                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Log an analytics event
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewID == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (viewID == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (viewID == R.id.prev) {
            // When the service is playing a different list, the previous track is only selected in
            // ours and no playback starts.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Move the playlist selection without the service
                playlist.previous();
                // The whole list is redrawn so the moved selection shows.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewID == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null) {
                // The MANUAL reason is passed so the playlist knows the user asked for the next
                // track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewID == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            final Playlist.ShuffleMode newMode;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewID == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode newMode;
            switch (getRepeatMode()) {
            case OFF:
                newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    } // onClick

    /** Sets whether we should loop a single song, all songs, or none, and saves it.
     *
     * @param mode  The desired repeat mode (OFF, ONE_TRACK, or ALL_TRACKS).
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastString) {
        // The new mode goes to the service, the playlist, the indicator and the preferences, so
        // getRepeatMode returns it from then on.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Change the indicator display
        updateRepeatIndicator(mode);

        // Save the preference
        SharedPreferences prefs = prefs();
        // commit() writes the preference at once, so the next getRepeatMode call sees the new
        // value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button shows a toast.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    } // setRepeatMode

    /** Sets the shuffling mode and updates the playlists.
     *
     * @param mode  The desired mode (SEQUENTIAL or SHUFFLE).
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastString) {
        // Turning shuffle on reshuffles our list at once; turning it off only changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update audio service's list, if it exists and isn't the same list
        //
        final Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list gets the mode too, but is only reshuffled when its order differs from
        // ours, so a shared or matching list is not shuffled a second time.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no playlist of our own, the service list is always reshuffled.
                if (playlist == null || serviceList.hasSameOrder(playlist) == false) { // lists are different
                    serviceList.shuffle(); // reset the playback order
                }
            }
        }

        // Change the indicator display
        updateShuffleIndicator(mode);

        // Save the preference
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    } // setShuffleMode

    /** Returns the currently requested shuffle mode.
     *
     * @return the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences win, with SEQUENTIAL as the default; the playlist, the service and the final
        // default are only consulted when getSharedPreferences returns null.
        Playlist.ShuffleMode currentShuffle = null;

        // Look for the playlist mode in the SharedPreferences object
        SharedPreferences prefs = prefs();
        // A stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            currentShuffle = Playlist.ShuffleMode.valueOf(name);
        }

        // If not found in prefs, look in the current playlist
        if (currentShuffle == null) {
            if (playlist != null) {
                currentShuffle = playlist.shuffleMode;
            }

            // If still not found, ask the service
            else if (audioService != null) {
                currentShuffle = audioService.getShuffleMode();
            }

            else {
                currentShuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentShuffle;
    } // getShuffleMode

    /** Returns the currently requested repeat mode.
     *
     * @return current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the preference with OFF as the default, then the playlist,
        // then the service, then OFF.
        Playlist.RepeatMode currentRepeat = null;

        // Look for the repeat mode in the SharedPreferences object
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            currentRepeat = Playlist.RepeatMode.valueOf(name);
        }

        // If not found in prefs, look in the current playlist
        if (currentRepeat == null) {
            if (playlist != null) {
                currentRepeat = playlist.repeatMode;
            }

            // If still not found, ask the service
            else if (audioService != null) {
                currentRepeat = audioService.getRepeatMode();
            }

            else {
                currentRepeat = Playlist.RepeatMode.OFF;
            }
        }

        return currentRepeat;
    } // getRepeatMode

    /** Returns the shared preferences used for the audio player.
     *
     * @return the object.
     */
    private SharedPreferences prefs() {
        // A named preferences file shared by the shuffle and repeat settings; it is separate from
        // getPreferences, which holds the list position.
        return getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", MODE_PRIVATE);
    } // prefs

    /** Saves the list position and the playlist's state. */
    private void savePosition() {
        // Saves the first fully visible row, and the playlist's playback state and current index
        // when there is a playlist.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; 0 is stored so the
            // later scrollToPosition stays in range.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Stored under the playback state's enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    } // savePosition

    /** Returns true if the service is playing this activity's playlist.
     */
    private boolean isPlayingCurrent() {
        // True only when the service and our playlist both exist and the service's list matches
        // ours; both receivers and the prev and next buttons rely on this.
        return audioService != null && playlist != null
               ? playlist.matches(audioService.getPlaylist())
               : false;
    } // isPlayingCurrent

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track position, which onContextItemSelected reads back as its index.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // No menu is built for a missing playlist or a stale position.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        final AudioItem item = playlist.getItem(position);

        // Set context menu title
        //
        if (item != null) {
            // Track info is only offered when there is an item to show it for.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add context menu items
        //
        if (ringtoneEnabled && isPhoneCapable()) {
            // The ringtone entry is also left out on devices that cannot take calls, matching the
            // check in setAsRingtone.
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    } // onContextMenuCreate

    /*
     * Handles the items of the track context menu.
     *
     * @param item (see MenuItem)
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position that onCreateContextMenu stored; -1 is passed on to
        // the base class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Example: a long press on row 5 and "Alarm sound" gives group 3 with index 5.
        final int groupId = item.getGroupId();
        switch (groupId) {
        // Sets pendingItem and opens the progress dialog; its onPrepareDialog starts the fetch for
        // that item.
        case 6:
            // Show track info
            //
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // Setting a sound first needs write-settings access; requestPermission then checks storage
        // permission and finally calls setAsRingtone.
        case 1:
            if (ringtoneEnabled) {
                // Without write-settings access, the user is sent to the system settings screen,
                // and onActivityResult resumes the request from pendingType and pendingIndex.
                if (canWriteSettings()) {
                    requestPermission(1, index);
                }
                else {
                    requestWriteSettings(1, index);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestPermission(2, index);
                }
                else {
                    requestWriteSettings(2, index);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestPermission(3, index);
                }
                else {
                    requestWriteSettings(3, index);
                }
            }
            break;

        // Shares the long-pressed track's listeningTo text as plain text, or shows a toast when
        // the playlist or item is missing.
        case 4:
            if (shareEnabled) {
                // Send intent to share the selected track
                //
                String songName;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        songName = listeningTo(selectedItem);
                        if (songName.length() == 0) {
                            songName = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Downloads a remote, non-live item with auto-play; the direct service call and the
        // fallback intent both ask for auto-play.
        case 11:
            {
                // Download the selected file and play it
                //
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The cache service is called directly when bound, and otherwise
                            // reached by an intent with the same uri.
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        // Log an analytics event
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;

        // Same as the group above, but downloads without auto-play.
        case 12:
            {
                // Download the selected file
                //
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; there is no intent fallback here.
        case 13:
            {
                // Cancel the selected download
                //
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

        // Groups 14 and 15 both just play the selected track through playAt.
        case 14:
            {
                // Play the selected item
                //
                playAt(index);

                // Log an analytics event
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;

        case 15:
            {
                // Play the selected item
                //
                playAt(index);

                // Log an analytics event
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;

        // Pauses only when the long-pressed track is the current one of the list the service is
        // playing.
        case 16:
            {
                // Pause the selected item if it is the current one
                //
                boolean isCurrentPlaylist = false;
                if (audioService != null && playlist != null) {
                    isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
            }
            break;

        // Stops only when the long-pressed track is the current one of the list the service is
        // playing.
        case 17:
            {
                // Stop the selected item if it is the current one
                //
                boolean isCurrentPlaylist = false;
                if (audioService != null && playlist != null) {
                    isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
            }
            break;

        // Gives the track priority 0 in the cache; when it is the current track, playback also
        // goes back to position 0. The list is redrawn only when something changed.
        case 18:
            {
                // Make the selected track the highest download priority
                //
                boolean refreshList = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // The cache is keyed by the playlist's uri for the index.
                            cacheService.setPriority(playlist.getUri(index), 0);
                        }
                        refreshList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(index), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

        // Deletes the cached file directly when the cache service is bound, or through a DELETE
        // intent otherwise.
        case 19:
            // Delete the selected file
            //
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        // Group ids without a case go to the base class; every handled group returns true.
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    } // onContextItemSelected

    /**
     * The type doubles as the permission request code (1, 2 or 3), which
     * onRequestPermissionsResult switches on to pick the sound type.
     */
    private void requestPermission(final int type, final int trackIndex) {
        // First save the request since we're going to need it after we return from
        // requesting permissions.
        //
        pendingType = type;
        // Stored before asking, because the answer arrives later in a separate callback.
        pendingIndex = trackIndex;

        // With storage permission already granted, the sound is set right away and the pending
        // fields are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog is shown first and
            // only its OK button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType is used as the request code here, since this runs later
                            // from the dialog.
                            ActivityCompat.requestPermissions(Audio308524.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the system permission dialog is requested straight away, and
                // the pending fields stay set until its result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // We already have permission to save the file, so just do it!
            //
            switch (type) {
            // Type 1 maps to RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
            // TYPE_ALARM, the same mapping as onRequestPermissionsResult.
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Don't forget to unpersist the type
            //
            pendingType = -1;
            // Cleared after the direct path, so a later settings result does not act on this
            // request again.
            pendingIndex = -1;
        }
    } // requestPermission

    // Show a dialog explaining why a permission is requested.
    //
    private void showPermissionRationale(final String message,
            final DialogInterface.OnClickListener callback,
            final DialogInterface.OnCancelListener cancelCallback) {
        // The same click listener serves both buttons and tells them apart by the which value; the
        // cancel listener covers back-button and outside-tap dismissals.
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, callback)
        .setNegativeButton(android.R.string.cancel, callback)
        .setOnCancelListener(cancelCallback)
        .create()
        .show();
    } // showPermissionRationale

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code picks the sound type; the track comes from pendingIndex saved earlier,
        // and the pending fields are cleared afterwards whatever the result.
        switch (requestCode) {
        case 1:
            // An empty grantResults array means the request was interrupted, and it is treated as
            // denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Don't forget to unpersist the type
        //
        pendingType = -1;
        // Also cleared for request codes that went to the base class.
        pendingIndex = -1;
    } // onRequestPermissionsResult

    /**
     * Saves the request, explains why write-settings access is needed, and on OK opens the system
     * screen for this package with request code 50.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        // First save the request since we're going to need it after we return from
        // the settings screen.
        //
        pendingType = type;
        pendingIndex = trackIndex;

        // Declining or cancelling the explanation clears the pending request.
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: // take user to permissions screen
                    // The package uri points the settings screen at this app's own entry.
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permissionIntent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
                    // onActivityResult looks for request code 50.
                    startActivityForResult(permissionIntent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    } // requestWriteSettings

    /**
     * Before Android M there is no per-app write-settings grant, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // From M on, Settings.System.canWrite gives the real answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    } // canWriteSettings

    /**
     * The result code is ignored; the code only checks whether write access is now granted,
     * because the user may have changed it and then gone back.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Continue with the pending request after returning from the settings screen.
        //
        if (requestCode == 50) {
            // With access granted, the saved request goes on to the storage permission step;
            // without it, the request is dropped.
            if (canWriteSettings()) {
                // Both fields must still be set, since a dialog cancel may already have cleared
                // them.
                if (pendingType != -1 && pendingIndex != -1) {
                    requestPermission(pendingType, pendingIndex);
                }
            }
            else {
                // Don't forget to unpersist the type
                //
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // The base class gets every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    /*
     * Creates the track info dialog (2) and the progress dialog shown while getting track info (3).
     *
     * @param id (see showDialog(int))
     *
     * @return the dialog with the provided id
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialogs are managed through showDialog and removeDialog: 2 is the track info dialog
        // and 3 the progress dialog shown while fetching.
        Dialog dialog;
        switch (id) {
        // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
        // its scroll position.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by OK or by cancel clears showingTrackInfo, so it
                            // is not restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        // An indeterminate spinner, since the fetch gives no progress.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                    // builds a new one and prepares a new fetch.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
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
    } // onCreateDialog

    /*
     * Fills the track info dialog, or starts getting the track info for the progress dialog.
     *
     * @param id (see showDialog(int))
     * @param dialog (see showDialog(int))
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog call: for 2 it fills the views from the trackInfo fields, and
        // for 3 it starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        // A section whose value is null or empty has its heading, divider line and text all set to
        // GONE, so it leaves no gap.
        if (id == 2) {
            // When the system re-shows dialog 2 after the user closed it, nothing is filled in.
            if (showingTrackInfo == false || trackInfoView == null) {
                return;
            }

            // A missing title shows the track_has_no_title string instead of an empty line.
            TextView itemTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (itemTitle != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    itemTitle.setText(trackInfoTitle);
                }
                else {
                    itemTitle.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist, album and year are cleared to "" by showTrackInfo, so those sections only
            // show when the fields are filled from elsewhere.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }

            // Same show-or-hide pattern as the artist section.
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            else {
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

            // The saved scroll position is restored only when there is a description.
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the scroll view knows its
                    // content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Example: after rotation, trackInfoScrollY of 240 scrolls the restored
                        // dialog back 240 pixels down.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Live streams are queried over the network, assets are read through an asset file
            // descriptor, and any other item goes through CacheLoadTask with its uri.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // For a live stream, StreamMetadataTask reads the stream and
                // Audio308524TrackInfoStreamListener gets the result.
                if (audioItem.type.isLiveStream()) { // get track info from the stream
                    // A stream whose uri equals lastBadHtml is not queried again; showTrackInfo
                    // gets TrackInfo2.empty() at once.
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamMetadataTask.AudioDataListener callback = new Audio308524TrackInfoStreamListener(this, audioItem);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                    else {
                        // Empty info gives a dialog with only the item title and description.
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else { // get track info from asset or file
                    // Tagged files report through Audio308524TrackInfoTagCallback.
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new Audio308524TrackInfoTagCallback(this, audioItem);
                    // Assets are opened here on the main thread, and only the descriptor goes to
                    // the background task.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = audioItem.uri;
                            // Example: folder "Audio308524/playlist_791533_647284_308524" and uri
                            // "a.mp3" give the asset path
                            // "Audio308524/playlist_791533_647284_308524/a.mp3"; with no folder
                            // the uri is used as is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            // openFd throws IOException when the asset is missing.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // On failure the fetch state is cleared and
                            // Audio308524TrackInfoTitleTask is posted to the handler, so the
                            // dialog change runs after this prepare call returns.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio308524TrackInfoTitleTask(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Non-asset items go to CacheLoadTask, which is given the uri.
                        CacheLoadTask task = new CacheLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else { // no pending item
                // With nothing to fetch, Audio308524TrackInfoErrorTask is posted instead.
                if (handler != null) {
                    handler.post(new Audio308524TrackInfoErrorTask(this));
                }
            }
        }
    } // onPrepareDialog

    /**
     * Returns false for a null uri or one equal to lastBadHtml.
     */
    private boolean isNewHtml(final String HTML) {
        return (HTML != null && !HTML.equals(lastBadHtml));
    } // isNewHtml

    /**
     * Called by the fetch callbacks; it clears the fetch state at once, then on the main thread
     * removes the progress dialog, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) { // dismisses the progress dialog and shows the track info dialog
        // Cleared before posting, so a cancel that comes in now finds no task and does not call
        // removeDialog a second time.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed, not just dismissed, so a later fetch gets a freshly
                    // prepared dialog.
                    removeDialog(3);
                    // The check is by identity, so only the TrackInfo2.empty() object itself
                    // counts as having no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        // The system line separator is used between lines.
                        String crlf = System.getProperty("line.separator");
                        // Example: item "Radio X" and song "Track B" give "Radio X", a blank line,
                        // then "Track B".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline (status not 0 means online), current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(
                            info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            + crlf + getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + crlf + getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners)
                            + crlf + getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners)
                            + crlf + getString(
                            R.string.metadata_bitrate,
                            info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These are always cleared, so the artist, album and year sections are hidden
                    // for every item shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true; // show it
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    } // showTrackInfo

    // Playback display methods
    //

    /** Shows the refresh progress in the action bar, or remembers to do so once the action exists. */
    private void startRefresh() {
        // With the refresh item present, its action view is expanded at once; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        // The flag is saved in the instance state, so a refresh that was pending survives
        // recreation.
        startProgressWhenReady = true;
    } // startRefresh

    /** Stops the refresh progress in the action bar. */
    private void stopRefresh() {
        // Also clears the deferred flag, so a later onCreateOptionsMenu does not start the
        // progress again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    } // stopRefresh

    /** Updates the seek bar, times and play controls from the service. */
    private void refreshPlayback() {
        // The seek bar is looked up again every time, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The bar is only enabled and given a listener while the service is playing this list;
        // otherwise it is just disabled.
        if (audioService != null && isPlayingCurrent()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The maximum is the track duration from the service, so progress values are
                // positions in the same unit as getCurrentPosition.
                seekBar.setMax(audioService.getDuration());
                // The title is only read from the service when titleView was cleared, that is
                // after a new track or a restart.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }
                // The once-a-second update loop only starts when the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh; only changes made by the user seek, so
            // progressUpdater's setProgress calls never cause a seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // The match is checked again, since the service may have switched to
                        // another list while the user was dragging.
                        if (isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        // The time text follows the finger even when no seek is sent.
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayControls(audioService.isPlaying());
            return;
        }
        // Reached when the bar exists but the service is missing or playing another list.
        seekBar.setEnabled(false);
    } // refreshPlayback

    /**
     * Asks the manager to load the saved playlist JSON if it is younger than maxAge; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistLater(long maxAge) {
        final Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.action.LOAD", null,
                this, Audio308524_PlaylistManager.class);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308524_playlist.json");
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    } // loadPlaylistLater

    /**
     * Hands our playlist to the manager, then asks it to write the same JSON file that loading
     * reads.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.action.SAVE", null,
                this, Audio308524_PlaylistManager.class);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308524_playlist.json");
        // setCurrentPlaylist is called before startService, so the manager has the list when it
        // handles SAVE.
        Audio308524_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // savePlaylistFile

    /** Shows the pause button while our playlist is playing, the play button otherwise. */
    private void updatePlayControls(boolean playing) {
        // The pause button shows only when the service is playing this list; playing another list
        // shows play here.
        final boolean showPause = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayControls

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current icon; the other modes
     * reset the icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    } // updateShuffleIndicator

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, OFF
     * tinted inactive and ALL_TRACKS active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    } // updateRepeatIndicator

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is made once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    } // showToast

    /**
     * The view is found lazily and cached, and a layout without it is skipped quietly.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    } // setTotalTime

    /**
     * Cached once found; blinkTimer and the receivers reach the same view through this field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    } // setCurrentTime

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    } // setTrackTitle

    /** Gives the new playlist to the service, keeping the service's current track selected in it. */
    private void syncServicePlaylist(final Playlist newList) {
        // Hands a newly loaded or expanded list to the service, carrying the service's current
        // track over into it when the service was playing a matching list.
        if (audioService == null || newList == null) {
            return;
        }
        // A service without a list simply gets the new one.
        final Playlist audioServiceList = audioService.getPlaylist();
        if (audioServiceList != null) {
            // If the service already holds our old playlist object, its current index is already
            // there and nothing is carried over.
            if (!audioServiceList.equals(playlist)) {
                // A service playing some other, non-matching list keeps it, and the new list is
                // not handed over.
                if (!audioServiceList.matches(newList)) {
                    return;
                }
                // The service list's current index is trusted only when its item is the service's
                // current item.
                int serviceIndex = audioServiceList.getCurrentIndex();
                // Example: the index is 4 but item 4 is not the item the service reports as
                // current, so the new list is searched for that item instead.
                if (serviceIndex == -1
                        || !AudioItem.areSame(audioServiceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                    AudioItem audioServiceItem = audioService.getCurrentItem();
                    if (audioServiceItem != null) {
                        // Searched by item first, then by uri, so a track whose other fields
                        // changed can still be found.
                        serviceIndex = newList.indexOf(audioServiceItem);
                        if (serviceIndex == -1) {
                            serviceIndex = newList.indexOfUri(audioServiceItem.uri);
                        }
                    }
                    else {
                        serviceIndex = -1;
                    }
                }
                // An index not found (-1) leaves the new list's selection as it is.
                if (newList.isValidIndex(serviceIndex)) {
                    newList.setCurrentIndex(serviceIndex);
                }
            }
            // The new list takes over the service's playback state, so the rows show the right
            // playing or paused state.
            newList.playbackState = audioService.getPlaybackState();
        }
        // Start position 0, as in the other places that hand over a playlist.
        audioService.setPlaylist(newList);
        audioService.startPosition = 0;
    } // syncServicePlaylist

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * Custom BroadcastReceiver for receiving messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles state, position, now-playing text and error broadcasts from AudioService, but
         * only while the service is playing this list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts about our playlist
            if (!isPlayingCurrent()) {
                // Broadcasts about another screen's list are ignored, so this screen's controls
                // and title stay as they are.
                return;
            }

            // Each state updates the title, buttons, seek bar and blinking differently; after any
            // state change the whole list is redrawn.
            if ("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action)) {
                // Called for PREPARING, PLAYING, PAUSED, and STOPPED messages.
                String stateStr = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
                intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                // else.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                // Preparing shows the pause button straight away and resets the bar and time to
                // zero, while the title switches to the incoming track.
                case Preparing:
                    // Update the title of the track to reflect the one getting prepared
                    //
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Stopped resets the bar and time, shows play, stops the blink and clears the
                // title unless it is already the no_track text.
                case Stopped:
                    // Reset the seekBar
                    //
                    if (seekBar == null) {
                        // The seek bar is looked up again when onStop had cleared it.
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updatePlayControls(false);

                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Clear 'now playing' text
                    //
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // An empty title replaces the old track name after a stop.
                        setTrackTitle("");
                    }
                    break;

                // Playing refreshes the bar (which restarts the progress loop), shows pause and
                // makes the time steady and visible.
                case Playing:
                    refreshPlayback();
                    updatePlayControls(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows play and starts blinking the current time.
                case Paused:
                    updatePlayControls(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }

                // Give the list a chance to indicate what's playing/paused/loading/waiting
                //
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Lets the rows show which track is playing, paused or preparing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekBar and the time display views.
                //
                if (seekBar != null) {
                    // Only applied while a seek bar is known; 0 is used when the extra is missing.
                    int position = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the given text, or no_track if there is none.
                // A stopped service clears the text instead.
                //
                String text = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
                // Empty text turns into no_track; text that comes while the service is stopped
                // turns into "", unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    // Example: the service is stopped, the title shows "Song A" and the broadcast
                    // brings "Song A", so the title is cleared to "".
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    // The no_track placeholder is what the share action later leaves out.
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action)) {
                // Sets the title to the provided error.
                final String errorMessage = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a missing message leaves the title as
                // it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        } // onReceive
    } // class AudioServiceReceiver

    /*
     * Custom BroadcastReceiver for receiving messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; both are
         * received but lead to no visible change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // No toast or UI change follows either broadcast.
            if ("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown when the sound was set
            }
            else if ("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        } // onReceive
    } // class SetRingtoneReceiver

    /*
     * Receiver for messages received from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Loaded and expanded lists replace the playlist and are passed to the service; NOT_LOADED
         * starts an expansion; ERROR_EXPANDING ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // LOADED takes the list from the manager, reapplies the stored modes, syncs the
            // service, refreshes the UI and saves the list again.
            if ("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service exists and
                // either has no list or its list matches our old one.
                boolean isCurrentPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                // The modes are read from preferences before the swap, so the loaded list keeps
                // the user's current shuffle and repeat choice.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist newList = Audio308524_PlaylistManager.getCurrentPlaylist();

                // Do nothing if newList is null
                //
                if (newList == null) {
                    // Without a list from the manager nothing changes.
                    return;
                }

                // From here on the loaded list is this activity's playlist, and the adapter and
                // service work with it.
                playlist = newList;
                playlist.repeatMode = repeat;
                playlist.shuffleMode = shuffle;
                // Runs before updateAdapter, so a pending play in updateAdapter already sees the
                // service holding the list.
                syncServicePlaylist(playlist);

                // The adapter gets the new list and scrolls back to the saved position.
                updateAdapter();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // Save the loaded playlist
                savePlaylistFile();

                // Use it as the current one if we're playing this list
                //
                if (isCurrentPlaylist) {
                    // When we were the current list, the service is handed the new object as well,
                    // even if syncServicePlaylist did not hand it over.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                // A paused service playing this list gets its blink started again, since the
                // controls were just rebuilt.
                refreshPlayback();
                if (audioService != null && isPlayingCurrent()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it now
                //
                expandPlaylist();
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED does the same swap as LOADED without saving, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean isCurrentPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist newList = Audio308524_PlaylistManager.getCurrentPlaylist();

                // A null list keeps the current playlist, but the refresh progress is still
                // stopped below.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Use it as the current one if we're playing this list
                    //
                    if (isCurrentPlaylist) {
                        // Same hand-over to the service as in the loaded case.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Always ends the refresh spinner for this broadcast.
                stopRefresh();
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308524.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the refresh progress if expanding failed
                //
                final String status = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
                // The STATUS extra holds a PlaylistStatus name; a missing extra is ignored and an
                // unknown name makes valueOf throw.
                if (status != null) {
                    final PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    // Only an expansion error stops the spinner; save and load errors change
                    // nothing here.
                    case ERROR_EXPANDING:
                        stopRefresh();
                        break;

                    default:
                        break;
                    }
                }
            }
        } // onReceive
    } // class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // class AudioCacheServiceReceiver


    // Updates the cache states of the playlist's tracks in the background.
    //
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and list this task reads; it must be set
         * before the task is executed.
         */
        Audio308524 activity;

        /**
         * Runs on a background thread: it compares each playlist item with the cache, fixes stale
         * flags and states, starts queued downloads on Wi-Fi and returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when a cache entry was changed, so onPostExecute redraws the list only
            // when needed.
            boolean dirtyCache = false;

            // The scan needs both a playlist and a cache service; otherwise nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Wi-Fi is checked once per run, so queued downloads are only started while on
                // Wi-Fi.
                final boolean onWifi = NetworkState.isWifiConnected();

                // With the service known, play states are checked as well; without it only the
                // downloaded files are checked.
                if (activity.audioService != null) {
                    // Compare the current item to the playlist, updating the item states
                    //
                    final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = (isCurrentPlaylist
                                                   ? activity.audioService.getCurrentItem()
                                                   : AudioItem.empty());

                    // The count is read once; isCancelled is checked before every item.
                    final int count = activity.playlist.size();
                    // Stops early when onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // The item's uri is the cache key.
                        String key = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Items with no cache entry skip the file and state checks, but can still
                        // get their play state below.
                        if (activity.cacheService.contains(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);

                            // Clear the downloaded flag if the file is gone
                            //
                            if (cacheItem.cached) {
                                // A cached flag whose file no longer exists on disk is cleared.
                                boolean downloadExists = false;
                                if (activity.cacheService != null && key != null && key.length() > 0) {
                                    String filename = activity.cacheService.getPath(key);
                                    File file = new File(filename);
                                    downloadExists = file.exists();
                                }

                                // Example: a track marked cached whose file was deleted gets
                                // cached set to false, and dirtyCache becomes true.
                                if (!downloadExists) {
                                    activity.cacheService.setCached(key, false);
                                    dirtyCache = true;
                                }
                            }

                            // Start queued downloads
                            //
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED item is downloaded without auto-play, but only on Wi-Fi and
                            // only when it is remote and not a live stream.
                            if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            }

                            // Stop items that the cache thinks are playing but are not
                            //
                            else if (state == CacheItem.CacheState.PLAYING
                                  || state == CacheItem.CacheState.STREAMING) {
                                // Any other item still marked PLAYING or STREAMING is set to
                                // STOPPED, so only the real current item shows as playing.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    dirtyCache = true;
                                }
                            }
                        }

                        // Tell the cache about the current item's play state
                        //
                        if (isCurrentPlaylist && isCurrentItem) {
                            // The current item's state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                // When the current item is neither playing nor paused, it is
                                // skipped and dirtyCache is left unchanged.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            }
                            // Each play state update marks the list for a redraw.
                            dirtyCache = true;
                        }
                    }
                }
                else { // service not yet instantiated
                    // Without the service, only the files behind cached entries are checked, the
                    // same way as above.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        // Missing cache entries are skipped before getItem is called.
                        if (activity.cacheService.contains(key) && activity.cacheService.getItem(key).cached) {
                            boolean downloadExists = false;
                            if (activity.cacheService != null && key != null && key.length() > 0) {
                                String filename = activity.cacheService.getPath(key);
                                File file = new File(filename);
                                downloadExists = file.exists();
                            }

                            if (!downloadExists) {
                                activity.cacheService.setCached(key, false);
                                dirtyCache = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }

            // Returned as a Boolean object, which onPostExecute unboxes.
            return dirtyCache;
        } // doInBackground

        /**
         * Runs on the main thread and redraws the whole list when the scan changed anything and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            // The result is always the Boolean from doInBackground.
            boolean dirtyCache = (Boolean)result;
            if (isCancelled() == false && dirtyCache) {
                if (activity.recycler != null) {
                    final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } // onPostExecute

        /**
         * Overridden with an empty body, so a cancelled scan leaves the list as it is.
         */
        @Override
        protected final void onCancelled() {
        } // onCancelled
    } // CacheUpdateTask

} // class Audio308524
