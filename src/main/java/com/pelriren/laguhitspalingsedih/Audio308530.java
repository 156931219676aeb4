/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle and repeat controls and a seek bar. If the resource
 * arrays mark the playlist as not expandable, onCreate builds it directly from them. Otherwise a
 * playlist manager service is asked to load a saved JSON copy, or to expand the arrays again when
 * no copy loads, and PlaylistManagerReceiver receives the result. onStart binds the audio service
 * and registers three broadcast receivers, and onStop saves, unbinds and unregisters them, so each
 * step in one must stay matched in the other. Shuffle and repeat modes are persisted in shared
 * preferences and pushed to both the local and the service playlist. A per-track context menu
 * shows track-info dialogs, shares a track, and sets it as ringtone, notification or alarm after a
 * write-settings and storage permission chain.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity itself is the click listener for every transport control and, because the adapter
 * is built with this for both arguments, also receives the adapter's item-click and context-menu
 * callbacks.
 */
public class Audio308530 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio308530_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the one static ParentChecker shared by all instances, passing this activity and
     * a fixed key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string-array resource, so changing the hierarchy means
     * editing that array, not this code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Minus one means not yet resolved; onCreate fills it from ColorUtils, and it is later passed
     * only to ColorUtils.getLabel to build fallback share text.
     */
    int accentColorIndex = -1;

    /**
     * Together with pendingPermissionArg, holds the context-menu action (1 ringtone, 2
     * notification, 3 alarm) and the list index across the asynchronous permission steps; minus
     * one in either means nothing is pending, and every outcome resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private Toast toast = null;
    /**
     * ARGB defaults used until applyToolbarColors reads the toolbar theme; accentColor holds the
     * dimmer tint given to shuffle and repeat when they are off.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible activity.
     */
    private Audio308530.CacheUpdateTask cacheTask;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs the setup in a fixed order: inflate the controls, wire the buttons, prepare the list,
     * restore saved state, choose where the playlist comes from, and apply colors last so the
     * freshly inflated controls get tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio308530_activity_title);

        // The controls layout sits behind a ViewStub; NO_ID lets the inflated root keep the id
        // from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayButtonsVisible toggles
        // them often; the other controls only need a listener and stay local.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // No null check here: audio_main must contain the recycler, and the rest of the class
        // assumes recyclerView is set.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the restored state showed the info dialog or still held an item whose
        // info was being fetched, and that choice later shortens the playlist's allowed age to
        // zero.
        boolean wasShowingTrackInfo = false;

        if (this.accentColorIndex == -1) {
            this.accentColorIndex = ColorUtils.getAccentColor(this);
        }

        // These keys must match the ones written in onSaveInstanceState exactly, including the odd
        // spelling "LastBad7Html"; a missing key yields null, false or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is shown at once, so the title survives rotation before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create; while true, updateListAdapter and the service connection would
        // start track 0.
        this.pendingRefresh = false;
        // A new request is sent only when the manager is idle. If it is still loading or
        // expanding, as after a rotation, the request already in flight will broadcast its result
        // to this activity's receiver.
        if (!Audio308530_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio308530_track_types, R.array.Audio308530_track_files);
            // An expandable playlist shows the refresh menu item (needRefresh) and starts by
            // asking for the saved copy; PLAYLIST_NOT_LOADED then triggers a full expansion.
            if (playlistExpandable) {
                this.needRefresh = true;
                // A normal launch accepts a saved copy up to DateUtils.DAY_IN_MILLIS old
                // (86,400,000 ms); a restore with the info dialog open or pending passes 0
                // instead.
                long maxAgeMillis = (!showingTrackInfo && !wasShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built synchronously from the four parallel
                // resource arrays, so the list appears without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset subfolder for the tracks; the same literal is repeated in expandPlaylist
                // and onPrepareDialog and must stay identical there.
                expander.folder = "Audio308530/playlist_791533_647284_308530";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio308530_track_files,
                        R.array.Audio308530_track_titles,
                        R.array.Audio308530_track_descriptions,
                        R.array.Audio308530_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Both modes come from the persisted preferences, so a rebuilt playlist keeps the
                // user's last shuffle and repeat choice.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();
                updateListAdapter();
            }
        } else {
            // With a saved bundle the flags were already restored above; only a fresh start needs
            // to recompute them from the resources.
            if (savedInstanceState == null) {
                this.needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio308530_track_types, R.array.Audio308530_track_files);
            }
            // Shows the refresh spinner while an expansion started earlier is still running, so
            // the user sees that work continues.
            if (Audio308530_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);

        // The current display rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Minus one asks applyToolbarColors to derive the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Picks the icon color, either the toolbar theme's text color when iconColor is minus one or
     * the given value, and derives the inactive accent from it. It then tints play, pause,
     * previous, next and both time and title texts with the icon color, and shuffle and repeat
     * with the accent. Minus one is also the int for opaque white (0xFFFFFFFF), so a caller cannot
     * pass opaque white as an explicit color.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarIconColor = iconColor;
        }
        // With no toolbar theme the accent equals the icon color, so the shuffle and repeat
        // indicators would look the same whether on or off.
        accentColor = this.toolbarIconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), toolbarIconColor);
        }
        // One variable is reused for several icons; each lookup is null-checked because the
        // inflated controls layout may omit any of them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarIconColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarIconColor);
        }
        playIcon = (ImageView) findViewById(R.id.prev);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.next);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        if ((timeText = (TextView) findViewById(R.id.time_total)) != null) {
            timeText.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Callback carrying palette colors for the toolbar. A toolbarColor of minus one leaves the
     * controls background untouched, while the icon colors are always re-applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(iconColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Connects to the player and starts listening each time the activity becomes visible,
     * reversing what onStop does.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a quick
        // stop and start cannot bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START",
                    null, this, AudioService.class);
            // Binding starts the service with its START action and a player-type extra fixed at 0,
            // the same value the play button sends.
            startIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered on the context for these action strings and are
        // null-checked so each start registers at most one of each; onStop nulls them again.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts that follow a
        // setRingtone request.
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

        // Receives the playlist manager's load, save, expand and error results; this is how
        // asynchronous playlist work reaches the screen.
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the service connects, so the seek bar starts disabled until
        // onServiceConnected calls this again with a live service.
        updatePlaybackUi();
    }

    /**
     * When the screen comes back from the stopped state, an expandable playlist is refreshed based
     * on the manager's last status: EXPANDED expands again and SAVED reloads a copy up to a day
     * old. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio308530_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback details before the activity can be killed, and clears
     * the config-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);
    }

    /**
     * Undoes onStart: saves the playlist, cancels background work, unbinds, unregisters the
     * receivers and stops the animations.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skips the save while the manager is already saving or expanding; an expansion was
            // requested with SAVE_AFTER_EXPANDING and writes its own result.
            if (!Audio308530_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers the still-binding case, because bindService has already registered
        // playerConnection even before it connects.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleView makes the next updatePlaybackUi look it up again and reload the title
        // from the service; seekBar is looked up again there too.
        titleView = null;
        seekBar = null;

        stopBlinking();

        stopRefreshAnimation();
    }

    /**
     * Stops any running track-info task and drops the service reference. During recreation
     * onSaveInstanceState has already stored pendingItem before it is cleared here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Marks a configuration change in configChanging and keeps the base class's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the status text under the keys
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live only while the dialog shows; otherwise the key is left
        // out and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager is
     * first given a playlist carrying only folder, modes and class name (no fromResources call),
     * the service is started with the four array ids, file name and save flag, and
     * PLAYLIST_EXPANDED later delivers the result.
     */
    private void expandPlaylist() {
        // The intent targets the manager through the application context rather than this
        // activity.
        Intent expandIntent = new Intent("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio308530_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio308530/playlist_791533_647284_308530";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio308530_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio308530_track_files);
        expandIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio308530_track_titles);
        expandIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio308530_track_descriptions);
        expandIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio308530_track_types);
        expandIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308530_playlist.json");
        // Requests that the expanded playlist also be written to the JSON file, which is why the
        // EXPANDED branch of the receiver sends no save of its own.
        expandIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Starts the spinner now; stopRefreshAnimation runs when PLAYLIST_EXPANDED or
        // ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so scroll state and views
     * are reused. It then restores the row saved by saveListState and, if pendingRefresh is set,
     * may auto-start the first track.
     */
    private void updateListAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio308530));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity-private file holding listIndex; the shuffle and repeat
        // modes live in the separately named file from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so this reads "stopped, or paused on a different
            // playlist". A service paused on this same playlist is left alone, while a service
            // paused on another screen's list starts track 0 here.
            if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Negative indexes, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current locally, then, only when the service is connected, hands it the
     * playlist and sends a play intent for that index. With no service only the local index
     * changes and nothing plays. The item is read through the adapter, so an index the adapter
     * cannot resolve also sends nothing.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Playback of the chosen track starts from the beginning, and autoplay is off for it.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent startIntent;

            startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Forces the next UI refresh to look up the title view and reload the now-playing
            // text.
            titleView = null;

            // If the connection dropped, the same intent is used to rebind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences file that stores REPEAT_MODE and PLAYLIST_MODE by enum name.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service, then to the local playlist, then to the indicator, and
     * persists it with a synchronous commit. A toast appears only for a non-empty message, so menu
     * selections, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when switching to SHUFFLE, then does
     * the same for the service's playlist. Switching back to SEQUENTIAL only changes the mode
     * field; nothing here restores the original order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when hasSameOrder(playlist) is false, or always
            // when there is no local playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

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

    /**
     * Reads the persisted name, defaulting to OFF. Enum valueOf never returns null (it throws on
     * an unknown name), so the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName;
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same scheme as getRepeatMode with SEQUENTIAL as the default; the fallbacks apply only when
     * no preferences object is available.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String modeName;
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row, or 0 when none is (NO_POSITION, as with an empty list or
     * one row taller than the screen). When a playlist exists it also stores its playback state
     * name and current index. Nothing is written when the layout manager is missing.
     */
    private void saveListState() {
        int listIndex = 0;

        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = firstVisible != RecyclerView.NO_POSITION ? firstVisible : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu. Share is forced onto the toolbar with its icon, and the refresh
     * item exists only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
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

        // refreshMenuItem is the handle the spinner methods use; a spinner requested before the
        // menu existed is started here from startProgressPending.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater instead of the usual
        // one-argument version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the persisted modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode;
                // Shuffle defaults to the "on" entry and switches to "off" only for SEQUENTIAL;
                // repeat defaults to "off". For example, a stored "ONE_TRACK" checks
                // repeat_mode_single.
                int shuffleItemId = R.id.shuffle_mode_on;
                shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(shuffleItemId);
                if (item != null) item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode;
                int repeatItemId = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(repeatItemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; handled decides whether the base class also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to the same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with the no_current_track toast; no scrolling is attempted.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the item is also passed to the base
            // class after the mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat choice is ignored and left to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent;
                    stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Builds the share text from the first source that gives one: the service's
            // now-playing text (unless it is the no_track string), plus the URI of a remote item;
            // then describeItem of the local current item; then a generic label.
            case R.id.share: {
                String subject = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // A space separates the now-playing text from the URI only when both are
                        // present.
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    subject = describeItem(selectedItem);
                }

                if (subject.length() == 0) {
                    // Last resort uses the label from ColorUtils for the accent index resolved in
                    // onCreate.
                    subject = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is connected and holds a playlist matching this one, which is not the
     * same as audio playing right now. Most broadcast and control handling is gated on this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry encodes its action in the group id and the list index in the item id;
     * onContextItemSelected decodes both. Track info (6) is added only for a resolvable item, and
     * the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem selectedItem = playlist.getItem(listIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes group id as the action and item id as the list index. Every recognised group returns
     * true; an unknown group, or an item id of minus one, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int listIndex = item.getItemId();

        if (listIndex != -1) {
            switch (item.getGroupId()) {
                // Remembers the item and opens progress dialog 3; onPrepareDialog starts the
                // actual info request for pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            this.pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 share a chain: write-settings access first (API 23+), then storage
                // permission, then setRingtone with the matching RingtoneManager type.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, listIndex);
                        } else {
                            requestWriteSettings(1, listIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, listIndex);
                        } else {
                            requestWriteSettings(2, listIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, listIndex);
                        } else {
                            requestWriteSettings(3, listIndex);
                        }
                    }
                    break;
                }
                // Shares describeItem's text; a missing item or playlist gives an error toast
                // instead of an empty share.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String subject = describeItem(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColorIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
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
                }
                // Downloads a remote, non-live track for caching, with autoplay on. It calls the
                // bound cache service directly, or starts the service with a DOWNLOAD intent when
                // none is bound.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as group 11 but with autoplay off.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one the selection does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pausing and stopping (17) apply only when the row is the current track of the
                // playlist the service is playing.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // For the current track this rewinds to 0 and resets its cache priority. For any
                // other track it only resets the priority, and only when the cache service is
                // bound. The list is redrawn only if something changed.
                case 18: {
                    boolean changed = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(listIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(listIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending action and continues once WRITE_EXTERNAL_STORAGE is granted. If the
     * platform wants a rationale, a dialog asks first; otherwise the system prompt is shown
     * directly. If the permission is already held, the ringtone is set at once and the pending
     * values are cleared.
     */
    private void requestStoragePermission(int requestId, int arg) {
        pendingPermissionRequest = requestId;
        pendingPermissionArg = arg;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending action number doubles as the permission
                                        // request code, which is how onRequestPermissionsResult
                                        // maps 1, 2 and 3 back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio308530.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio308530.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {

            switch (requestId) {
                case 1: {
                    setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Both buttons share one click listener, which distinguishes them by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Only the first grant result is checked because a single permission is requested. The pending
     * fields are cleared afterwards in every case, including codes forwarded to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Opens the system Manage Write Settings screen for this package with request code 50;
     * onActivityResult continues the chain. Example for a ringtone on API 23+: group 1 on row 5
     * stores (1, 5), the user grants access, code 50 returns, then requestStoragePermission(1, 5)
     * leads to setRingtone(5, TYPE_RINGTONE).
     */
    private void requestWriteSettings(int requestId, int arg) {
        pendingPermissionRequest = requestId;
        pendingPermissionArg = arg;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * May be called from a loader's listener off the UI thread, so the dialog work is posted to
     * uiHandler. Clearing currentTask and pendingItem first means a finished request is neither
     * cancelled nor saved later.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so it is rebuilt fresh
                    // next time; the info dialog opens at the top.
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml null, any
     * live-stream URI yields true and triggers a metadata fetch.
     */
    private boolean isNewBadHtml(String bad7Html) {
        return bad7Html != null && !bad7Html.equals(lastBadHtml);
    }

    /**
     * Builds the managed dialogs: 2 is the track-info view and 3 is the indeterminate "getting
     * track info" progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;

        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                progress = new ProgressDialog(this);
                dialog = progress;

                String message = getString(R.string.getting_track_info);

                progress.setMessage(message);
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts only a running request; with no task running the
                        // progress dialog just closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before every showDialog, including managed dialogs the platform reshows after
     * recreation. For dialog 2 it fills the view from the trackInfo fields; for dialog 3 it starts
     * loading info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // The title is always visible and falls back to the track_has_no_title
                        // text when empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description each show their heading,
                    // divider and text only when the value is non-empty, and hide all three
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable because the new text has
                            // not been laid out yet, and scrolling now would be clamped to zero.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Because pendingItem is restored from the bundle, a progress dialog reshown after
            // recreation starts a fresh request here.
            AudioItem item = pendingItem;

            if (item != null) {
                // Live streams fetch stream metadata only when their URI differs from lastBadHtml;
                // otherwise empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        TrackDownloadListener listener = new TrackDownloadListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        currentTask = task;
                        String url = item.uri;
                        task.execute(new String[]{url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);
                    // A local asset is opened as a file descriptor for AssetInfoTask. Any other
                    // source is passed by URI to CacheLoadTask. Both report through
                    // TrackInfoLoadedListener.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3". While the
                            // playlist is still loading, the folder its builders use is taken.
                            String rootPath = playlist != null ? playlist.folder
                                    : "Audio308530/playlist_791533_647284_308530";
                            if (rootPath != null && !"".equals(rootPath)) {
                                path = rootPath + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing; the catch then clears
                            // the request and posts ShowTrackDialogTask for the item.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackDialogTask(this, item));
                            }
                        }
                    } else {
                        CacheLoadTask task = new CacheLoadTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to describe, an error task is posted instead of leaving the
                // progress dialog open.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen. The permission is checked again rather than
     * trusting resultCode, and the chain continues only when both pending values are still set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Mirrors service broadcasts onto the controls. Everything is ignored unless the service is
     * playing this screen's playlist, so playback started elsewhere does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
                intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws on
                // anything else.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Playing refreshes the seek bar and title, shows pause and stops the blinking
                    // time. Preparing resets progress to 0:00 under the new title. Paused shows
                    // play and blinks the time.
                    case Playing: {
                        isSeekEnabled();
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is attached; onStop nulls
                // it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    isDebugEnabled();
                }
            } else if ("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service is stopped, a title
                // other than no_track is blanked instead. Example: stopped while showing "Song A"
                // and receiving "Song B" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies the playlist manager's results to the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service counts as playing this list
                // when it has no playlist yet or its playlist matches the current one.
                boolean isPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The manager passes the playlist through its static current-playlist slot, not
                // through the intent. The persisted modes override whatever the loaded copy
                // carried.
                Playlist loadedPlaylist = Audio308530_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateModeIndicators();
                    // A freshly loaded copy is written back at once, which renews its saved
                    // timestamp for the next age check.
                    savePlaylist();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isSeekEnabled();
                    updatePlaybackUi();
                    isDebugEnabled();
                    // This calls the method isPlaylistPlaying(), not the local boolean of the same
                    // name, so the check uses the newly adopted playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio308530_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateModeIndicators();
                    // No save is sent here because the expansion was requested with
                    // SAVE_AFTER_EXPANDING.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
            } else if (!"com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only ERROR_EXPANDING stops the refresh spinner.
                String statusName = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands uiPlaylist to the service while keeping the track the service is on. When the service
     * holds another object with matching content, uiPlaylist takes its current index, or, if that
     * index no longer points at the service's current item, the index found by item and then by
     * URI. Example: service index minus one with current item URI "b" at uiPlaylist index 2 makes
     * 2 current. The service's playback state is copied across.
     */
    private void syncServicePlaylist(Playlist uiPlaylist) {
        if (audioService == null || uiPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Compares against the playlist field, which equals uiPlaylist at every call here. The
            // same object needs no index sync, and a non-matching playlist returns early, leaving
            // the service's playlist in place.
            if (!servicePlaylist.equals((Object) playlist)) {
                if (!servicePlaylist.matches(uiPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = uiPlaylist.indexOf(item);
                        if (index == -1) {
                            index = uiPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (uiPlaylist.isValidIndex(index)) {
                    uiPlaylist.setCurrentIndex(index);
                }
            }
            uiPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(uiPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and a file exists at the
     * path the service maps it to.
     */
    private boolean isCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Fills the dialog fields. Real stream info makes the title the item title, a blank line and
     * the song title (for example "Radio", blank line, "Song"), and the status block five lines:
     * online or offline, current and unique listeners, peak, max and bitrate. Artist, album and
     * year are always blank, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        // Compared by reference with the shared empty instance, so only that exact object counts
        // as "no info".
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Uses the same units as the seek bar and the service's positions.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Restores visibility because the blinker may stop during its invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Redraws both indicators from the persisted modes, not from the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isSeekEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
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

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, telephony for ringtones. Only then is SetRingtoneService started with the item, its
     * asset folder and the type. A tablet without telephony can still set notification and alarm
     * sounds. Failures show a toast naming the type.
     */
    private void setRingtone(int index, final int type) {
        AudioItem item;

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony()) {
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", item);
            // The folder lets the service resolve asset-relative URIs the same way onPrepareDialog
            // does.
            intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
     * present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws for anything else, so
     * callers must pass one of those constants.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    /**
     * Formats "title (album, artist, year)" using only the parts present, appends the URI for
     * remote items, and falls back to the URI when there is no title; the result is wrapped in the
     * listening_to string. Example: title "Rain", album "Blue", artist "Ana", no year gives "Rain
     * (Blue, Ana)".
     */
    private String describeItem(AudioItem item) {
        String subject = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                String information = "";
                if (haveAlbum || haveArtist || haveYear) {
                    information = title + " (";
                    if (haveAlbum) {
                        information = information + album;
                        if (haveArtist) {
                            information = information + ", " + artist;
                        }
                        if (haveYear) {
                            information = information + ", " + year;
                        }
                    } else if (haveArtist) {
                        information = information + artist;
                        if (haveYear) {
                            information = information + ", " + year;
                        }
                    } else if (haveYear) {
                        information = information + year;
                    }
                    information = information + ")";
                } else {
                    information = title;
                }
                if (item.isRemote()) {
                    if (information.length() > 0) {
                        information = information + " ";
                    }
                    information = information + item.uri;
                }
                subject = information;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    subject = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, subject);
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with playback. It
     * clears stale cached flags, starts queued downloads on Wi-Fi, and sets each track's status
     * from whether it is the service's current item. The result says whether anything changed, so
     * the list is redrawn only when needed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio308530 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current item.
                    AudioItem currentItem = isServicePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    modified = false;
                    // Each loop also checks isCancelled, so cancelling from onStop stops the walk
                    // between tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked as cached is cleared when the file is gone.
                                if (cacheItem.cached && !activity.isCached(url)) {
                                    activity.audioCacheService.setCached(url, false);
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live tracks start downloading only on Wi-Fi.
                                // Tracks still marked playing or streaming that are not the
                                // current item are set to STOPPED.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(
                                                track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // in any other state it is skipped and its status is left as it was.
                            if (isServicePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                }
                                // Writing the current item's status always counts as a change, so
                                // the list redraws to show it.
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a player, the pass only clears cached flags whose files have
                    // disappeared.
                    int trackCount = activity.playlist.size();
                    modified = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).cached
                                    && !activity.isCached(url)) {
                                activity.audioCacheService.setCached(url, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(modified);
        }

        /**
         * Runs on the UI thread and skips the redraw when cancelled or when nothing changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            boolean changes = ((Boolean) o).booleanValue();

            if (!isCancelled() && changes &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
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
     * Routes control taps by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int controlId = view.getId();

            if (controlId == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this playlist and starts from the current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent;
                    startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (controlId == R.id.prev) {
                // Previous and next go to the service when it is playing this playlist. Otherwise
                // they only move the local selection and redraw the list, and nothing starts
                // playing.
                if (isPlaylistPlaying()) {
                    Intent playIntent;
                    playIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (controlId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent playIntent;
                    playIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (controlId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (controlId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists, the request
     * is kept in startProgressPending, which onCreateOptionsMenu honours and which survives
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu build does not start a
     * stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Syncs seek bar, times, title and buttons with the service. If the service is absent or on
     * another playlist, the seek bar is disabled and the method returns early, leaving the buttons
     * as they are. Position and duration of minus one show as 0:00.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is reloaded only when titleView was cleared, so text set by broadcasts
                // is not overwritten on every refresh.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the one-second poll; progressUpdater keeps rescheduling itself while the
                // service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // User drags seek the service only when it plays this playlist, but the time
                    // text follows the thumb either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // audioService is non-null here because of the early return above.
            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the JSON copy if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.action.LOAD",
                null, this, Audio308530_PlaylistManager.class);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308530_playlist.json");
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308530.PlaylistManager.action.SAVE",
                null, this, Audio308530_PlaylistManager.class);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308530_playlist.json");
        // The playlist goes through the manager's static slot, so it must be set before the
        // service starts; the intent carries only the file name.
        Audio308530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * visible means "the player is playing"; pause is shown only when that is true and the service
     * is also on this playlist, otherwise play is shown. Example: a service playing another
     * screen's list leaves play visible here.
     */
    private void setPlayButtonsVisible(boolean visible) {
        boolean isPlaylistPlaying;

        isPlaylistPlaying = visible ? isPlaylistPlaying() : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current drawable with the bright icon color; any other mode resets the
     * drawable and uses the dim accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes use the dim accent. ALL_TRACKS shows the normal repeat icon in the
     * bright color, and ONE_TRACK switches to the repeat-one icon in the bright color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing several messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the latest text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Track-info dialog state, saved and restored across recreation and read by onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, with currentTask as the running request; both are cleared
     * when it finishes, is cancelled or fails.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Compared with an item's URI in isNewBadHtml and persisted under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager; gates saving in onStop, reloading in
     * onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * serviceBinding is true from bindService until onServiceConnected sets serviceBound; onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean startProgressPending;
    /**
     * Whether the refresh menu item is kept; startProgressPending remembers a spinner request made
     * before the menu existed.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    private MetadataTask dialogTask;
    /**
     * Set from the binder on connection and cleared in onDestroy; most actions do nothing while it
     * is null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    private BlinkTimer blinker;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so posted dialog work runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private int displayRotation = -1;
    private View trackInfoView;

    /**
     * The connections, blinker and progress poller are built here because each captures this
     * instance.
     */
    public Audio308530() {
        this.playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder whose serviceReference yields the
                // AudioService.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                updatePlaybackUi();
                isDebugEnabled();

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // A non-empty service playlist that matches is adopted as the local one, so both
                // share the same object, current index and shuffle order. An empty or missing one
                // is replaced with this playlist. isCacheEnabled returns false, so autoplay is
                // turned off here.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(isCacheEnabled());
                            isCacheEnabled();
                            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                    }
                    isCacheEnabled();

                    // A refresh waiting for the service starts the first track once the connection
                    // is ready.
                    if (pendingRefresh) {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }

                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // On connection the cache service loads this screen's own cache file,
                // Audio308530_cache.dat.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.loadCache("Audio308530_cache.dat");
                isCacheEnabled();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                dialogTask = null;
                isCacheEnabled();
            }
        };
        // Each tick flips the current-time text between visible and invisible; the tick interval
        // is set inside BlinkTimer.
        this.blinker = new BlinkTimer(new Runnable() {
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
        // Polls the service position about once a second while it plays. It stops rescheduling
        // when playback stops or when onStop has cleared seekBar, which ends the loop.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    isDebugEnabled();
                }
            }
        };
    }

    /**
     * Assigned in the constructor; the runnable refers to this field to repost itself.
     */
    private Runnable progressUpdater;

}
