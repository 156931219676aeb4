/*
 * Runs a playlist audio screen. It builds the playlist from resource arrays or has
 * Audio308531_PlaylistManager load, expand and save it, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService by starting it with play, pause, stop, next and
 * previous intents. The manager and the service report back through broadcasts, which the inner
 * receivers turn into updates of the seek bar, time labels, title, play/pause buttons and list
 * rows. Shuffle and repeat modes are kept in a shared preferences file and copied onto both the
 * activity's playlist and the service's playlist. Context menu actions set a track as ringtone,
 * notification or alarm sound after a write-settings and storage permission chain, share a track,
 * or open a track info dialog filled by background tasks. Receivers and the service binding are
 * set up in onStart and released in onStop, so broadcasts only reach this screen while it is
 * started.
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
 * One listener object serves all three roles: control button clicks, row clicks from
 * PlaylistAdapter, and per-row context menus whose item ids carry the row position.
 */
public class Audio308531 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this screen shares one checker. Only isParentReachable consults
     * it.
     */
    private static AndromoActivity.ParentChecker navigator = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * "getting" id shows an indeterminate progress dialog while a lookup runs, and the other id
     * shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * the pending ringtone, notification or alarm request.
     */
    private static final int RESULT_REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int AUDIO_RINGTONE_GROUP_ID = 1;
    private static final int AUDIO_NOTIFICATION_GROUP_ID = 2;
    private static final int AUDIO_ALARM_GROUP_ID = 3;
    private static final int AUDIO_SHARE_GROUP_ID = 4;
    /**
     * Group of the "track info" entry. In every group the item id is the row position, so
     * onContextItemSelected learns the track from item.getItemId() and the action from the group.
     */
    private static final int AUDIO_SPECIAL_GROUP_ID = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected. onCreateContextMenu itself adds only
     * groups 1, 2, 3, 4 and 6.
     */
    private static final int AUDIO_CACHING_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int AUDIO_CACHING_DOWNLOAD_GROUP_ID = 12;
    private static final int AUDIO_CACHING_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int AUDIO_START_PLAYBACK_GROUP_ID = 14;
    private static final int AUDIO_RESUME_PLAYBACK_GROUP_ID = 15;
    private static final int AUDIO_PAUSE_PLAYBACK_GROUP_ID = 16;
    private static final int AUDIO_STOP_PLAYBACK_GROUP_ID = 17;
    private static final int AUDIO_SET_TOP_PRIORITY_STOP_PLAYBACK_GROUP_ID = 18;
    private static final int AUDIO_CACHING_DELETE_GROUP_ID = 19;

    /**
     * -1 means the color is not set yet. onCreate fills it with the theme accent color, and the
     * share fallbacks pass it to ColorUtils.getLabel.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * Holds 1 for ringtone, 2 for notification and 3 for alarm, or -1 when nothing is pending. The
     * same value is used as the runtime permission request code, so onRequestPermissionsResult can
     * tell which sound type to set.
     */
    private int pendingPermission = -1;
    /**
     * Playlist position of the track waiting for permissions, or -1. It is set and cleared
     * together with pendingPermission.
     */
    private int pendingTrackIndex = -1;
    /**
     * Track whose info is being looked up. It is saved as "GettingTrackInfo" so a recreated
     * activity knows a lookup was in progress.
     */
    AudioItem pendingItem;
    private Playlist playlist;
    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 and then clears the
     * flag. onCreate always resets it to false.
     */
    private boolean playPending;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of one still on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the "no track" string to decide whether to blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it from the live view,
     * showTrackInfo resets it to 0, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * showTrackInfo fills these fields and onPrepareDialog reads them. Each section of the dialog
     * is hidden when its field is null or empty, and all of them survive recreation through the
     * saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by the OK button or
     * by cancelling, and onPrepareDialog does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Background lookup in flight for the info dialog. Cancelling the progress dialog cancels it,
     * onDestroy cancels it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because it is read from the UI thread while lookup callbacks may run elsewhere.
     * isNewError compares URIs against it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * True when the track resources need expanding through Audio308531_PlaylistManager rather than
     * being built in place. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Starting tint values that applyColors replaces once a toolbar theme or title color is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set just before a configuration-change retain and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options menu item whose action view serves as the refresh indicator. It is null before the
     * menu exists and when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh indicator that came before refreshItem existed.
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Feature switches for the context menu entries and for pinning the share action in the
     * toolbar. onCreateContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. Most controls do
     * nothing while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. Together with serviceBound it keeps onStart
     * from binding twice before the connection arrives, and lets onStop unbind a request that has
     * not yet connected.
     */
    private boolean serviceRequested = false;

    private MetadataTask activeTask;
    /**
     * Filled only by cacheConnection. When it is null, the cache actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Turns AudioService broadcasts into UI updates. It is registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts about a playlist other than this screen's are ignored, so another
            // playlist's playback never moves this screen's seek bar or title.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
                final int playerType = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the extra is missing or names no state, so the service
                // must always send a valid state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // onStop nulls seekBar, so it is looked up again before being reset to the
                    // start.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // The blinker may have left the time label invisible in mid-blink, so
                        // stopping it is always followed by forcing the label visible.
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status unless it already reads "No track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // A new track is loading: show its now-playing text, show the pause button,
                    // stop any blinking and reset the position to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // updatePlaybackUi reads the duration and position from the service, and
                        // restarts the once-a-second progress loop when playback is running.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // While paused, the current time label blinks until the next state change
                        // or onStop stops the blinker.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                }

                // Need to update per-track ui, which is in the adapter
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration.
                    final int seekPosition = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text shows the "no track" string instead of a
                // blank title.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    // Playback has stopped, so the received text is not shown
                    nowPlaying = "";
                }

                // setTrackTitle also records the text in statusText, which the Stopped branch and
                // onSaveInstanceState read.
                setTrackTitle(nowPlaying);
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title unchanged.
                final String msg = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Its onReceive is empty, so any broadcast it gets has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Handles Audio308531_PlaylistManager results. The manager sends the playlist through its
     * static getPlaylist, and the broadcast only signals that it is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced below. It is true when the
                // service has no playlist or is on this screen's old one, and only then is the new
                // playlist pushed to the service afterwards.
                final boolean playing = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's current modes rather than the ones stored in the file.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio308531_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Apply the current modes to the loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make the loaded playlist the one used by the service
                    refreshPlaylist(newPlaylist);
                    // refreshPlaylistView builds or rebinds the adapter, scrolls to the saved row,
                    // and starts track 0 if a play was pending.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the active playlist file with the info
                    savePlaylistFile();

                    // Pushing the playlist again also resets the service's start position to 0.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // A service that was paused on this playlist resumes blinking its time label
                    // once the new list is in place.
                    updatePlaybackUi();

                    if (isPlayingPlaylist() && audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, expand now
                expandPlaylist();
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The playlist was expanded
                final boolean playing = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio308531_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Apply the current modes to the expanded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make the expanded playlist the one used by the service
                    refreshPlaylist(newPlaylist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh indicator stops even when the manager's playlist is null.
                stopRefreshIndicator();
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The playlist was saved
            }
            else if ("com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusStr = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws on an unknown status name. Of the three statuses, only an
                    // expansion error changes the UI, by stopping the refresh indicator.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshIndicator();
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of SetRingtoneService. Both actions are registered in onStart, and
     * neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do here
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // The static navigator decides whether the parent screen can be reached, with "material"
        // as its second argument.
        return navigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio308531_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Base class switches: a list screen rather than a detail screen, with a toolbar, and without
     * the base class's custom window color handling.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // audio_main must contain the music_controls stub and the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 in either argument means no color was given. The background color tints only the controls
     * bar, and the text color goes to applyColors, which treats -1 as "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int defaultBackgroundColor, final int defaultTextTitleColor)
    {
        if (defaultBackgroundColor != -1)
        {
            this.toolbarColor = defaultBackgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        int color = defaultTextTitleColor;
        applyColors(color);
    }

    /**
     * Works out activeColor from the given color or the toolbar theme's text color, and
     * inactiveColor from the theme. It tints the play, pause, prev and next buttons, the title and
     * both time labels with the active color, and the shuffle and repeat indicators with the
     * inactive one until updateShuffleIcon and updateRepeatIcon recolor them.
     */
    private void applyColors(final int defaultTextTitleColor)
    {
        if (defaultTextTitleColor == -1)
        {
            // No color given, take it from the toolbar theme
            final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme, so activeColor keeps whatever value it
            // already had.
            if (toolbarThemeId != 0)
            {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            this.activeColor = defaultTextTitleColor;
        }

        // Without a toolbar theme, inactive controls share the active color.
        this.inactiveColor = this.activeColor;

        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(this.activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(this.activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then either builds the
     * playlist in place or asks the manager to load or expand it. The result of a load or expand
     * arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(final Bundle inState)
    {
        super.onCreate(inState);
        setToolbarTitle(R.string.Audio308531_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The six controls all route to onClick, which tells them apart by view id.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        // The recycler must exist in the layout. setHasFixedSize is used because row changes do
        // not resize the list itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.defaultColor == -1)
        {
            this.defaultColor = ColorUtils.getAccentColor(this);
        }

        // Becomes true when a track info lookup was in progress before recreation. The saved
        // playlist is then loaded at any age, so the lookup works against the same list.
        boolean beenRotated = false;

        // The keys read here mirror those written in onSaveInstanceState.
        if (inState != null)
        {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = inState.getString("LastBad7Html");

            pendingItem = (AudioItem)inState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                beenRotated = true;
            }

            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        playPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made.
        if (!Audio308531_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio308531_track_types, R.array.Audio308531_track_files);

            if (playlistExpandable)
            {
                // 86,400,000 ms is 24 × 60 × 60 × 1000, so a saved playlist file older than one
                // day is not reused.
                final long maxAgeMillis = 86400000L;
                needRefreshAction = true;

                // Load the saved playlist, any age if track info is being restored
                loadPlaylist((showingTrackInfo || beenRotated) ? 0 : maxAgeMillis);
            }
            else
            {
                // Build the playlist straight from the resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same playlist id as expandPlaylist, and the four resource arrays are
                // read in parallel by position.
                expander.id = "Audio308531/playlist_791533_647284_308531";
                final Playlist.PlaylistExpander loaded = expander
                    .fromResources(this, R.array.Audio308531_track_files, R.array.Audio308531_track_titles,
                       R.array.Audio308531_track_descriptions, R.array.Audio308531_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = this.getClass().getName();
                playlist = loaded.build();

                // The playlist exists at this point, so the adapter can be created now rather than
                // after a broadcast.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start, the flags are worked out again. After recreation, the values
            // restored from the bundle are kept.
            if (inState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio308531_track_types, R.array.Audio308531_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is in progress, the indicator is requested now. It is deferred
            // through startProgressWhenReady until the menu exists.
            if (Audio308531_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // Keep the volume buttons from raising/lowering the ringtone volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The display rotation is stored in lastRotation, and -1 stays when no display is
        // returned.
        int currentRotation = -1;
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            currentRotation = display.getRotation();
        }
        this.lastRotation = currentRotation;

        // Starts from the theme colors. onToolbarSwatchReady may recolor later with the toolbar's
        // own colors.
        applyColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start, so a change made in preferences while the
        // screen was stopped takes effect.
        this.playbackSource = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceRequested)
        {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            this.serviceRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
            // later in playerConnection.
            final Intent bindIntent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations stay paired.
        if (this.audioReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // The service may not be connected yet. onServiceConnected calls this again once it is.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers
        // a new expansion, SAVED reloads a file no older than a day (86,400,000 ms), and any other
        // status leaves the list as it is.
        if (playlistExpandable)
        {
            AdHelper.reset();

            final PlaylistStatus status = Audio308531_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Asks Audio308531_PlaylistManager to expand the track resources into a full playlist and save
     * it. The manager is first seeded through its static setter with an empty playlist carrying
     * the id and current modes. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // The application context keeps the intent independent of this activity instance.
        final Intent intent = new Intent(
            "com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio308531_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio308531/playlist_791533_647284_308531";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio308531_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308531_track_files);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308531_track_titles);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308531_track_descriptions);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308531_track_types);
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308531_playlist.json");
        // Asking for a save after expanding writes the playlist file, which later loadPlaylist
        // calls read back within the age limit.
        intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track and playback
     * state. It works out which row of the new list holds the track the service is on. It returns
     * without touching the service when the service is on a different playlist.
     */
    private void refreshPlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // When the service holds the activity's old list itself, the index search is
                // skipped and only the state is copied.
                if (!serviceList.equals(playlist))
                {
                    if (!serviceList.matches(newPlaylist))
                    {
                        // The service is on some other playlist, so it is left alone.
                        return;
                    }

                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the track is searched for in the new
                    // list, first by item and then by URI. For example, if the service is on index
                    // 3 but playing X, and X sits at row 5 of the new list, row 5 becomes current.
                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        // See if the new playlist has the same track on it as the service
                        final AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            newIndex = newPlaylist.indexOf(nowPlaying);
                            if (newIndex == -1)
                            {
                                // Fall back to matching by URI
                                newIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Still want the same state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist. It then
     * scrolls to the row saved by savePosition, and finally performs a pending play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as context, row click listener and context menu listener, and
            // R.layout.audio_list_row_audio308531 is the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio308531));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;
        // getPreferences(Context.MODE_PRIVATE) is private to this activity and separate from the file returned by
        // getPrefs. "listIndex" is written only by savePosition.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending play starts track 0 only when the service is stopped, or paused on a different
        // playlist. A paused session on this playlist is left to resume.
        if (playPending && playlist != null && audioService != null)
        {
            final boolean playing = (playlist.matches(audioService.getPlaylist()));
            if (audioService.isStopped() || (audioService.isPaused() && !playing))
            {
                playTrack(0);
            }
            playPending = false;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here covers every way of leaving the screen, because onPause always runs before
        // the activity stops or is destroyed.
        savePosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the ad into the same container that onCreate used.
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist file is skipped while the manager is saving or expanding, so a save in
        // progress is not overwritten by an older list.
        if (playlistExpandable)
        {
            if (!Audio308531_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.serviceRequested)
        {
            // Unbinds both a live connection and a request that has not connected yet. Resetting
            // both flags lets the next onStart bind afresh.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceRequested = false;
        }

        if (this.audioReceiver != null)
        {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing the cached views makes updatePlaybackUi look them up again. A null titleView
        // also makes it set the title again from the service.
        titleView = null;
        seekBar = null;

        // The paused blink restarts in onServiceConnected after the next bind.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A lookup finishing after destruction would post UI work to a dead screen, so it is
        // cancelled and its pending item dropped.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is reset to false in the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running. Its presence on restore is
        // what sets beenRotated in onCreate.
        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        final String value = getEventName() + "_" + getActivityTitleForAnalytics();
    }

    /**
     * Makes position the current track, passes the playlist to the service and starts playback
     * with a play-action intent carrying TRACK_INDEX. If the adapter has no item at that position
     * or the service is not connected, only the local index changes.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (currentItem == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // Autoplay is turned off and the start position reset, so the explicit TRACK_INDEX decides
        // what plays.
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", position);
        startService(intent);
        // Nulling titleView makes the next updatePlaybackUi set the title for the new track.
        titleView = null;

        // When not yet bound, the play intent doubles as the bind intent, and onServiceConnected
        // updates the UI once the service connects.
        if (!serviceBound)
        {
            this.serviceRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }

    /**
     * A named preferences file shared by all instances, holding REPEAT_MODE and PLAYLIST_MODE. It
     * is separate from the per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it matters: the service, the local playlist, the indicator
     * icon and the preferences file. An empty or null message skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on both lists. With SHUFFLE, the activity list is shuffled first, and
     * the service list is shuffled only when hasSameOrder reports a different order. SEQUENTIAL
     * only changes the mode and does not reorder anything here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage)
    {
        final Playlist currentList = (playlist != null ? playlist : null);

        if (currentList != null)
        {
            currentList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentList.shuffle();
            }
        }

        final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (currentList != null)
                {
                    // Order already set in currentList
                    if (!servicePlaylist.hasSameOrder(currentList))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the repeat mode from the preferences file, defaulting to OFF. valueOf throws on an
     * unknown name instead of returning null, so the fallbacks below run only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String modeName = prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Fall back to the playlist, the service or the default
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for shuffle, with SEQUENTIAL as the default. The preference
     * key is PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String modeName = prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // Fall back to the playlist, the service or the default
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, falling back to 0 when none is fully visible. It also
     * records the playlist's state and current index. For example, with row 4 half visible and row
     * 5 fully visible, 5 is stored.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // playlist.playbackState must be set when a playlist exists, because
                        // name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, the share entry is pinned to the toolbar with a share icon. Otherwise it is
        // removed from the menu.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. An indicator requested before
        // the menu existed is started now that refreshItem is set.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Builds the menu through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF, and any other value, keeps the default repeat_mode_off entry.
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                }

                item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position is saved first, so refreshPlaylistView can return to it
                // after the expanded list arrives.
                savePosition();
                expandPlaylist();

                final String value = getEventName() + "_" + getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
            {
                // Always answers with the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }

            case R.id.share:
            {
                // With a service track, the message is built from the service's now-playing text,
                // plus the URI for remote items. Otherwise the playlist's current item goes
                // through buildShareText. If the message is still empty, it falls back to the app
                // label.
                String shareMessage = "";
                if (audioService != null && (audioService.hasTrack()))
                {
                    final String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is never shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (item2.isRemote())
                        {
                            if (shareMessage.length() > 0)
                            {
                                shareMessage += " ";
                            }
                            shareMessage += item2.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        shareMessage = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to, ColorUtils.getLabel(this, this.defaultColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // The repeat entries apply only once a playlist exists. Otherwise they fall
                // through to the base class.
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Shuffle entries set the mode and then also go to the base class, because handled
                // stays false.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when the service is connected and holds a playlist that matches this screen's.
     * Most controls use this to choose between commanding the service and changing only the local
     * list.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position)
    {
        // No entries are added for an invalid position.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The row position is used as the item id, so onContextItemSelected can find the track
            // from the selected item alone.
            menu.add(AUDIO_SPECIAL_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio, as reported by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(AUDIO_RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(AUDIO_NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(AUDIO_ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(AUDIO_SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the menu group, reading the track position from the item id. An id of -1, or
     * an unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = true;

        final int id = item.getItemId();
        if (id != -1)
        {
            Intent intent = null;

            switch (item.getGroupId())
            {
                case AUDIO_RINGTONE_GROUP_ID:
                {
                    if (ringtoneEnabled)
                    {
                        // Without the write-settings permission, the user is first sent to the
                        // system settings screen, and the storage check resumes in
                        // onActivityResult. The codes 1, 2 and 3 map to ringtone, notification and
                        // alarm in requestStorageThenSet.
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(1, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(1, id);
                        }
                    }
                    break;
                }

                case AUDIO_NOTIFICATION_GROUP_ID:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(2, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, id);
                        }
                    }
                    break;
                }

                case AUDIO_ALARM_GROUP_ID:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(3, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, id);
                        }
                    }
                    break;
                }

                case AUDIO_SHARE_GROUP_ID:
                {
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            // buildShareText describes the track at this row, and the app label is
                            // used only if the text comes back empty.
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                String shareMessage = buildShareText(audioItem);
                                if (shareMessage.length() == 0)
                                {
                                    shareMessage = getString(R.string.listening_to, ColorUtils.getLabel(this, this.defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                    Intent.EXTRA_TEXT, shareMessage);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case AUDIO_SPECIAL_GROUP_ID:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            this.pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case AUDIO_CACHING_DOWNLOAD_AND_PLAY_GROUP_ID:
                {
                    if (this.playlist != null)
                    {
                        // Initiate a cache-and-play download
                        final AudioItem track = this.playlist.getItem(id);
                        // Only remote, non-live tracks can be cached. A bound cache service
                        // downloads directly; otherwise an intent carries the URI and the autoplay
                        // flag.
                        if (track != null && track.isRemote() && !track.type.isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(track.uri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                    "com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            final String value = getEventName() + "_" + getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case AUDIO_CACHING_DOWNLOAD_GROUP_ID:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem track = this.playlist.getItem(id);
                        if (track != null && track.isRemote() && !track.type.isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(track.uri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                    "com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case AUDIO_CACHING_CANCEL_DOWNLOAD_GROUP_ID:
                {
                    // Cancelling needs the bound cache service, and there is no intent fallback
                    // for it.
                    if (this.playlist != null && this.cacheService != null)
                    {
                        final AudioItem track = this.playlist.getItem(id);
                        if (track != null)
                        {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }

                case AUDIO_START_PLAYBACK_GROUP_ID:
                {
                    // Start and resume both restart playback of the row through playTrack.
                    playTrack(id);
                    final String value = getEventName() + "_" + getActivityTitleForAnalytics();
                    break;
                }

                case AUDIO_RESUME_PLAYBACK_GROUP_ID:
                {
                    playTrack(id);
                    final String value = getEventName() + "_" + getActivityTitleForAnalytics();
                    break;
                }

                case AUDIO_PAUSE_PLAYBACK_GROUP_ID:
                {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(id))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }

                case AUDIO_STOP_PLAYBACK_GROUP_ID:
                {
                    if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(id))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }

                case AUDIO_SET_TOP_PRIORITY_STOP_PLAYBACK_GROUP_ID:
                {
                    // For the current track, playback is rewound to 0 and the cache priority of
                    // its URI is set to 0. For any other track, only the priority changes, and
                    // only when the cache service is bound.
                    boolean refresh = false;
                    if (this.audioService != null && this.playlist != null)
                    {
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(id))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null)
                            {
                                this.cacheService.setPriority(this.playlist.getUri(id), 0);
                            }
                            refresh = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setPriority(this.playlist.getUri(id), 0);
                            refresh = true;
                        }

                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case AUDIO_CACHING_DELETE_GROUP_ID:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem track = this.playlist.getItem(id);
                        if (track != null)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.deleteCachedFile(track.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent(
                                    "com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets the track as the chosen sound once external storage permission is held. If it is not
     * held, the method asks for it, with a rationale dialog when the system suggests one, and
     * onRequestPermissionsResult finishes the job. The pending fields are cleared here only on the
     * direct path.
     */
    private void requestStorageThenSet(final int permission, final int trackIndex)
    {
        this.pendingPermission = permission;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(
                                        Audio308531.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Declining the rationale drops the pending request.
                                    pendingPermission = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            pendingPermission = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // Asks directly with the sound type as the request code.
            ActivityCompat.requestPermissions(
                this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
            return;
        }

        // The codes map 1 to ringtone, 2 to notification and 3 to alarm.
        switch (permission)
        {
            case 1:
            {
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        this.pendingPermission = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(
        final String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener listener2)
    {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(listener2).create().show();
    }

    /**
     * Codes 1 to 3 set the pending track as the matching sound when the first permission was
     * granted. An empty grantResults array, which is given when the request is interrupted, sets
     * nothing. The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermission = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains why the settings permission is needed, then opens the system screen that grants it.
     * The pending sound type and track stay stored until onActivityResult re-checks.
     */
    private void requestWriteSettingsThenSet(final int permission, final int trackIndex)
    {
        this.pendingPermission = permission;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Ask for the write settings permission first
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this application only.
                            intent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
                            Audio308531.this.startActivityForResult(intent, RESULT_REQUEST_WRITE_SETTINGS);

                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            Audio308531.this.pendingPermission = -1;
                            Audio308531.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    Audio308531.this.pendingPermission = -1;
                    Audio308531.this.pendingTrackIndex = -1;
                }
            });
    }

    /**
     * From Android 6.0 (M) on, changing system sounds needs Settings.System.canWrite. Earlier
     * versions grant it with the install.
     */
    private boolean canWriteSettings()
    {
        final boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = (Settings.System.canWrite(this));
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Receives lookup results, which may be delivered off the UI thread. It clears the task and
     * pending item, then posts the dialog update to uiHandler.
     */
    void showTrackInfo(
        final AudioItem item,
        final TrackInfo2 trackInfo)
    {
        this.infoTask = null;
        this.pendingItem = null;
        if (uiHandler == null)
        {
            return;
        }

        final Runnable runnable = new Runnable()
        {
            @Override
            public final void run()
            {
                // The progress dialog is removed rather than dismissed, so onCreateDialog builds a
                // fresh one for the next lookup.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Compared by identity with TrackInfo2.empty(), the value onPrepareDialog passes
                // for live streams that need no lookup.
                if (trackInfo != null && trackInfo != TrackInfo2.empty())
                {
                    final String lineSep = System.getProperty("line.separator");

                    // When a song title is known, it follows the item title after a blank line.
                    // For example, "Radio A" with "Tune" becomes "Radio A", an empty line, then
                    // "Tune".
                    if (trackInfo.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // The stats text lists online or offline status, current and unique listeners,
                    // peak listeners, maximum listeners and bitrate, one per line.
                    trackInfoShoutcast = getString(
                        trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                    ) + lineSep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewError(item.uri);
            }
        };
        this.uiHandler.post(runnable);
    }

    private boolean isNewError(final String htmlContent)
    {
        // A null URI never counts as new. A URI equal to lastErrorHtml makes onPrepareDialog skip
        // the network lookup for a live stream.
        return htmlContent != null && !htmlContent.equals(lastErrorHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The progress dialog is indeterminate. Cancelling it stops the running lookup and
                // forgets the pending item.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            if (Audio308531.this.infoTask != null)
                            {
                                Audio308531.this.infoTask.cancel(true);
                                Audio308531.this.infoTask = null;
                                Audio308531.this.pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                Audio308531.this.showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                Audio308531.this.showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the track info dialog from the stored fields, or starts the lookup for the progress
     * dialog. Both run each time the managed dialog is about to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // A dialog restored while no info is meant to show is left unfilled.
                if (!this.showingTrackInfo || this.trackInfoView == null)
                {
                    return;
                }

                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text are shown together when the value is
                // non-empty, and hidden together otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the info text
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out its text.
                            // Scrolling before layout would be clamped to zero.
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    // A live stream whose URI is not new gets an empty result at once. Any other
                    // live stream is queried with StreamMetadataTask.
                    if (item.type.isLiveStream())
                    {
                        if (!isNewError(item.uri))
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                            return;
                        }

                        this.pendingItem = item;
                        final StreamMetadataTask.AudioDataListener callbacks = new Audio308531TrackInfoStreamListener(this, item);
                        final StreamMetadataTask remoteTask = new StreamMetadataTask(callbacks);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.pendingItem = item;
                    // Non-live tracks read tags: assets through AssetInfoTask on an opened file
                    // descriptor, and everything else through CacheLoadTask with the URI.
                    final TrackInfoCallback callbacks = new Audio308531TrackInfoTagCallback(this, item);

                    // Assets are opened relative to the playlist folder when one is set. An
                    // IOException shows the item's title and description only.
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        this.infoTask = assetTask;

                        try
                        {
                            String filename = item.uri;
                            // A null or empty playlist folder opens the URI as given. Otherwise
                            // the folder is prefixed, so folder "music" and URI "a.mp3" open
                            // "music/a.mp3".
                            if (this.playlist == null || this.playlist.folder == null || "".equals(this.playlist.folder))
                            {
                                assetTask.execute(getAssets().openFd(filename));
                            }
                            else
                            {
                                filename = this.playlist.folder + "/" + filename;
                                assetTask.execute(getAssets().openFd(filename));
                            }
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;

                            if (this.uiHandler != null)
                            {
                                this.uiHandler.post(new Audio308531TrackInfoTitleTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        final CacheLoadTask loadTask = new CacheLoadTask(callbacks);
                        this.infoTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    }
                }
                else if (this.uiHandler != null)
                {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed right away and a toast says so.
                    this.uiHandler.post(new Audio308531TrackInfoErrorTask(this));
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // The result code is not checked. canWriteSettings is asked again, and the request
        // continues to the storage check only when both a sound type and a track are still
        // pending.
        if (requestCode == RESULT_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (this.pendingPermission != -1 && this.pendingTrackIndex != -1)
                {
                    requestStorageThenSet(this.pendingPermission, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingPermission = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // The base class always sees the result too.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports a phone radio unless the telephony service says PHONE_TYPE_NONE. A missing telephony
     * manager still counts as having one.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;

        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            final int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Asks SetRingtoneService to install the track as the given sound type, whose outcome is
     * broadcast to SetRingtoneReceiver. It needs mounted external storage, a playlist, a valid row
     * and a non-live track. A ringtone also needs a phone radio, and each failure shows a toast
     * instead.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtoneType)
    {
        // Get the external storage state, to determine if the ringtone can be installed
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex))
                {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        final String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra(
                            "com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist folder travels with the item so the service can resolve
                        // asset paths the same way onPrepareDialog does.
                        ringtoneIntent.putExtra(
                            "com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra(
                            "com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in error toasts. Any other type
     * throws, and callers pass only the three.
     */
    private String getSoundTypeName(final int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", keeping only the non-empty parts and adding the URI
     * for remote items. Without a title, the URI alone is used. The result is always wrapped in
     * the listening_to string. For example, title "Song", album "Alb", artist "Art" and remote URI
     * U give "Song (Alb, Art) U".
     */
    private String buildShareText(final AudioItem item)
    {
        String possibleMessage = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                possibleMessage = title;
            }
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    possibleMessage = item.uri;
                }
            }
        }

        possibleMessage = getString(R.string.listening_to, possibleMessage);

        return possibleMessage;
    }

    /**
     * Brings the cache service's per-track state in line with the playlist and playback on a
     * background thread. It returns whether the list needs redrawing. activity must be assigned
     * before execute, since doInBackground dereferences it.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Integer, Boolean>
    {
        Audio308531 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(final Void[] voids)
        {
            boolean refreshView = false;
            // Nothing is checked without both a playlist and a cache service.
            if (this.activity.playlist == null || this.activity.cacheService == null)
            {
                if (this.activity.playlist != null)
                {
                    final AudioCacheService service = this.activity.cacheService;
                }
            }
            else
            {
                // Queued downloads start only on Wi-Fi.
                final boolean onWifi = NetworkState.isWifiConnected();

                if (this.activity.audioService != null)
                {
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    final boolean playing = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    final AudioItem item = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    refreshView = false;

                    for (int index = 0; index < count; index++)
                    {
                        // The task checks for cancellation before each track, so onStop's cancel
                        // ends the scan early.
                        if (this.isCancelled())
                        {
                            break;
                        }

                        final AudioItem currentItem = this.activity.playlist.getItem(index);
                        if (currentItem == null)
                        {
                            continue;
                        }

                        final String uri = currentItem.uri;
                        final boolean equivalent = currentItem.isSameAs(item);

                        if (this.activity.cacheService.contains(uri))
                        {
                            final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            // A cache entry marked cached whose file no longer exists is marked
                            // uncached, so its row stops claiming a local copy.
                            if (cacheItem.cached)
                            {
                                // Internally cached items whose file is missing or unusable are shown as uncached
                                if (this.activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(this.activity.cacheService.getPath(uri)).exists())
                                {
                                    this.activity.cacheService.setCached(uri, false);
                                    refreshView = true;
                                }
                            }

                            final CacheItem.CacheState oldState = cacheItem.state;

                            if (onWifi && oldState == CacheItem.CacheState.QUEUED)
                            {
                                // Start the queued download
                                if (currentItem.isRemote() && !currentItem.type.isLiveStream())
                                {
                                    this.activity.cacheService.download(currentItem.uri, false, false);
                                }
                            }
                            else if (oldState == CacheItem.CacheState.PLAYING ||
                                oldState == CacheItem.CacheState.STREAMING)
                            {
                                if (!playing || !equivalent)
                                {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshView = true;
                                }
                            }
                        }

                        // If this item is the current item, update its status
                        if (playing && equivalent)
                        {
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                refreshView = true;
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                refreshView = true;
                            }
                        }
                    }
                }
                else
                {
                    final int count = this.activity.playlist.size();

                    for (int index = 0; index < count; index++)
                    {
                        if (this.isCancelled())
                        {
                            break;
                        }

                        final AudioItem currentItem = this.activity.playlist.getItem(index);
                        if (currentItem == null)
                        {
                            continue;
                        }

                        final String uri = currentItem.uri;

                        if (this.activity.cacheService.contains(uri))
                        {
                            final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                // Internally cached items whose file is missing or unusable are shown as uncached
                                if (this.activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(this.activity.cacheService.getPath(uri)).exists())
                                {
                                    this.activity.cacheService.setCached(uri, false);
                                    refreshView = true;
                                }
                            }
                        }
                    }
                }
            }

            return refreshView;
        }

        @Override
        protected void onPostExecute(final Boolean refreshView)
        {
            // A cancelled task does not touch the list, even if it had found changes.
            if (!this.isCancelled() && refreshView)
            {
                if (this.activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file, accepting it only if it is younger than
     * maxAgeMillis. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent loadIntent = new Intent(
            "com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.action.LOAD", null,
            this, Audio308531_PlaylistManager.class);
        loadIntent.putExtra(
            "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308531_playlist.json");
        loadIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistFile()
    {
        final Intent saveIntent = new Intent(
            "com.pelriren.laguhitspalingsedih.Audio308531.PlaylistManager.action.SAVE", null,
            this, Audio308531_PlaylistManager.class);
        saveIntent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308531_playlist.json");
        // The manager reads the playlist from its static field, so it has to be set before the
        // service starts.
        Audio308531_PlaylistManager.setPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    public void onClick(final View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();

        // Play hands the whole playlist to the service and starts at its current index, or index 0
        // when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
                startService(intent);

                final String value = getEventName() + "_" + getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next are commands to the service only while it plays this playlist.
            // Otherwise they just move the local selection and redraw the list.
            if (isPlayingPlaylist())
            {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Shows the refresh indicator by expanding the refresh item's action view. When the menu is
     * not built yet, the request is recorded and onCreateOptionsMenu performs it.
     */
    private void startRefreshIndicator()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            // Start once the menu item exists
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even when there is no menu item to collapse.
     */
    private void stopRefreshIndicator()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. The controls
     * are enabled only while the service plays this screen's playlist; otherwise the seek bar is
     * just disabled. The seek bar is looked up again every time because onStop clears it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the bar and label show the
                    // start.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // While playing, progressUpdater takes over and refreshes the position every
                    // 1000 ms.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                        {
                            // Only user drags seek, and only while this playlist is the one
                            // playing. The time label follows the drag either way.
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(final SeekBar seekBar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(final SeekBar seekBar)
                        {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());

                return;
            }

            seekBar.setEnabled(false);
        }
    }

    /**
     * Shows exactly one of the two buttons: pause while this screen's playlist is playing, play
     * otherwise.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        final boolean activePlayer = (playing && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(activePlayer ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(activePlayer ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode
     * restore the plain shuffle icon in the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
    {
        final ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain drawable tinted active, and OFF
     * the plain drawable tinted inactive.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        final ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(final String message)
    {
        // Null or empty messages are ignored. Otherwise the single toast is created once and its
        // text replaced on each call.
        if (message == null || message.length() <= 0)
        {
            return;
        }

        if (this.toast == null)
        {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null)
        {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    private void setTotalTime(final String time)
    {
        // The label is looked up once and cached, and a missing view is skipped.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The blinker flips this on each tick. It decides whether the next tick shows or hides the
     * time label.
     */
    private boolean blinkOn = false;

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkOn)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

    private void setCurrentTime(final String time)
    {
        // The label is cached after the first lookup. setCurrentTime does nothing when the layout
        // lacks it.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(final String title)
    {
        // statusText is recorded before the view check, so the title survives recreation even when
        // no title view was found.
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Refreshes the seek bar and time label, then schedules itself again 1000 ms later for as long
     * as the service reports playing. A position of -1 shows 0:00, and the SeekBar clamps -1 to
     * its minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                final int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Created with the activity on the main thread, so posted runnables update views on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On connect, it takes the service from the binder and syncs the UI. It blinks the time if the
     * service is paused, then reconciles playlists: an empty service gets this screen's list, and
     * a matching service list replaces this screen's own, so both share one object. A pending play
     * then starts track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Hand the playlist to the service, or take over the service's matching one
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // From here on, shuffling or changing the index on one side is seen by the
                        // other side and by the adapter.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (playPending)
                {
                    playTrack(0);
                    playPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file, so its entries stay
            // separate from other playlists' entries.
            cacheService.switchCacheFile("Audio308531_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            cacheBound = false;
            // The active metadata task is dropped along with the connection.
            activeTask = null;
        }
    };
}
