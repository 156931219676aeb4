/*
 * Runs an audio playlist screen: it obtains a Playlist, lists it in a RecyclerView and steers a
 * bound AudioService with start-service Intents for play, pause, stop, previous and next. onStart
 * binds the service and registers three broadcast receivers, and onStop unbinds and unregisters
 * them, so service broadcasts and playlist manager results reach the screen only while it is
 * started. The playlist manager service loads, expands and saves an expandable list, and lists are
 * handed over through its static current-playlist slot; PlaylistManagerReceiver swaps each result
 * into the activity and the service. Service broadcasts drive the seek bar, time labels, title and
 * play/pause buttons, while shuffle and repeat choices are stored in shared preferences and read
 * back on every query. Context menus add a track info dialog, setting a sound after write-settings
 * and storage permission steps, sharing, and cache commands.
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

public class Audio308528 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	static private boolean sFirstLaunch = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent
	 * registered under the "material" key can be reached.
	 */
	static private AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	private Toast toast = null;
	/**
	 * Tint for the play, pause, previous and next icons, the title and both time labels, and the
	 * active tint of the shuffle and repeat indicators; applyColorScheme overwrites this starting
	 * value at the end of onCreate and again when a toolbar swatch arrives.
	 */
	private int themeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off; applyColorScheme starts
	 * it from themeColor and then asks ThemeUtils for an inactive variant when a toolbar theme is
	 * set.
	 */
	private int accentColor = -536870913;
	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called; onStart checks both so a second start before the connection
	 * arrives does not bind twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	/**
	 * Whether the track info dialog (id 2) is open; this flag and the text fields below are
	 * written to the saved state and read back in onCreate so onPrepareDialog can refill the
	 * dialog after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;
	/**
	 * Visibility the next blink tick applies; it flips on every tick, so the current time label
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	int themeIndex = -1;
	/**
	 * A ringtone request carried across the write-settings screen, the permission dialog and the
	 * permission callback; -1 in either field means nothing is pending. The type is 1, 2 or 3 as
	 * in the context menu groups, and it is reused as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistCacheTask cacheTask;
	private MetadataTask metadataTask;
	/**
	 * Compared with an item's uri by isNewMetadata to decide whether a live stream's info must be
	 * fetched again; kept across recreation through the saved state. Being volatile, a write to it
	 * is seen at once by any thread that reads it.
	 */
	volatile String lastInfoHtml;
	private MenuItem refreshMenuItem;
	/**
	 * True when the track arrays describe a playlist that the playlist manager service must
	 * expand; then the list is loaded, saved and refreshed through that service instead of being
	 * built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the next adapter refresh or service connection should start track 0; whichever of
	 * refreshPlaylistAdapter or onServiceConnected sees it with both a playlist and a service
	 * plays the track and clears it.
	 */
	private boolean pendingPlaylistRefresh;
	private Playlist playlist;
	private ImageButton playButton, pauseButton;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;

	private View trackInfoView;
	/**
	 * Item whose track info is being fetched; saved as a Parcelable so a recreated activity still
	 * knows which item the progress dialog belongs to, and read by onPrepareDialog to start the
	 * fetch.
	 */
	AudioItem pendingItem;
	private boolean retainingInstance;
	/**
	 * Remembers a request to show refresh progress made before the menu, and so refreshMenuItem,
	 * existed; onCreateOptionsMenu replays it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it follows playlistExpandable when the
	 * list is found to be expandable.
	 */
	private boolean needRefresh;
	TrackInfoTask trackInfoTask;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each tick toggles the current time label, giving a blinking time while playback is paused;
	 * the timer starts on the Paused state and is stopped, with the label forced visible, on
	 * Preparing, Playing, Stopped and in onStop.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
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

	private SeekBar seekBar;

	/**
	 * Receives the AudioService when binding completes, then aligns the service and activity
	 * playlists and refreshes every control.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// updateControls needs audioService already set, since it enables the seek bar only
			// when the bound service holds a matching playlist.
			updateControls();
			// A paused service should show a blinking time, so blinking is started as soon as the
			// paused state is seen.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// Playlist hand-over: a missing or empty service playlist receives the local one, and
			// a matching one replaces the local reference so the list and the service share one
			// object and its current index. A non-matching service playlist is left alone, so the
			// service keeps its own list.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(currentPlaylist)) {
					// Show the service's copy of the playlist
					playlist = currentPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// A refresh that was waiting for the service now starts the first track.
				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
			// The indicators read the modes from preferences, so they show the saved choice even
			// when the service's playlist was kept.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService and points it at the cache file named after this screen
	 * before anything else uses it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCacheFile("Audio308528_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			metadataTask = null;
		}
	};

	/**
	 * Refreshes the seek bar and current time once per second. It reposts itself only while the
	 * service reports playing, so the loop ends on pause or stop and is restarted by
	 * updateControls; because onStop nulls seekBar, a tick after stopping does nothing and ends
	 * the loop too.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio308528_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	 /* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls, restores saved state, then gets a playlist in one of three ways:
		// ask the playlist manager to load it (expandable list, manager idle), build it at once
		// from the resource arrays (fixed list), or wait for the running manager's broadcast.
		// Color setup comes last so it can tint the views inflated above.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio308528_activity_title);

		//Set music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id set in their own layout instead of one
			// assigned by the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		//Set music controls buttons on and off
		if (playButton == null) {
			// Play and pause are kept in fields because updatePlayButtons toggles their visibility
			// on every state change.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			shuffleModeButton.setOnClickListener(this);
		}

		ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null) {
			repeatModeButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Improve performance if you know that changes in content do not change
		// the
		// layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			// Only the first creation fetches the index; ColorUtils.getLabel later turns it into
			// fallback share text.
			themeIndex = ColorUtils.getAccentColor(this);
		}

		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			// needTrackInfo becomes true when the info dialog was open or an info fetch was
			// pending; it changes the age limit passed to loadPlaylist below.
			needTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistRefresh = false;

		// When the manager is still busy from an earlier instance no new request is sent; the
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast handled by PlaylistManagerReceiver
		// supplies the list instead.
		if (!Audio308528_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager isn't running, so load the playlist or
			// build it from the resources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio308528_track_types, R.array.Audio308528_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// In the usual case the saved list may be up to 86,400,000 ms (24 h) old; with the
				// info dialog open or a fetch pending the age limit passed is 0.
				loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
			} else {
				// A fixed playlist is built here from the file, title, description and type
				// arrays, with the asset folder, automatic load mode, saved shuffle and repeat
				// modes and this class name, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio308528/playlist_791533_647284_308528";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio308528_track_files, R.array.Audio308528_track_titles, R.array.Audio308528_track_descriptions, R.array.Audio308528_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start nothing was restored, so expandability is recomputed and
			// needRefresh follows it; after recreation the restored flags are kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio308528_track_types, R.array.Audio308528_track_files);
			}
			// The playlist manager is still working, so just show the
			// progress
			if (Audio308528_PlaylistManager.isExpanding(this)) {
				// The menu is not built yet at this point, so showRefreshAction only records the
				// request in progressWhenReady.
				showRefreshAction();
			}
		}

		// Set the volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}

		// -1 tells applyColorScheme to read the text color from the toolbar theme instead of using
		// a given color.
		applyColorScheme(-1);
	}

	/**
	 * Tints the controls. A themeColor of -1 means take the toolbar theme's text color; with no
	 * toolbar theme the field keeps its earlier value. The parameter shadows the field, hence the
	 * this. prefixes. accentColor starts as themeColor and becomes ThemeUtils' inactive variant
	 * when a toolbar theme exists; here only the shuffle and repeat indicators get it, and
	 * updateShuffleIndicator and updateRepeatIndicator switch them to themeColor when their mode
	 * is on.
	 */
	private void applyColorScheme(int themeColor) {
		if (themeColor == -1) {
			int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
			}
		} else {
			this.themeColor = themeColor;
		}

		this.accentColor = this.themeColor;
		int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.themeColor);
		}

		ImageView buttonIcon = (ImageView) findViewById(R.id.play);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView) findViewById(R.id.pause);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		buttonIcon = (ImageView) findViewById(R.id.prev);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView) findViewById(R.id.next);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; the toolbar color is still
	 * applied, and -1 there falls back to the toolbar theme as in onCreate.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int toolbarThemeColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyColorScheme(toolbarThemeColor);
	}

	/**
	 * Returns the analytics event name.
	 *
	 * @return Event name
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the service and registers the three receivers; onStop reverses each step and nulls the
	 * receiver fields, so the null checks give each start exactly one receiver of each kind.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action and PLAYER_TYPE 0 travel with the bind Intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * Runs only when the activity comes back from stopped. An EXPANDED manager status triggers a
	 * fresh expansion, a SAVED status reloads with a one-day age limit, and any other status
	 * leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist has to be expanded or reloaded again.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio308528_PlaylistManager.readStatus(this);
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

	/**
	 * Saves the list scroll position and playback state so refreshPlaylistAdapter can restore the
	 * scroll after a later load.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart in order: save an expandable list unless the manager is already saving or
	 * expanding, cancel cache work, unbind, unregister the receivers, then forget view references
	 * and stop the blink.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist needs to be saved.
		if (playlistExpandable) {
			if (!Audio308528_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancel the cacheTask if it's running
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the service
		if (serviceBound || bindRequested) {
			// bindRequested alone is enough to unbind, because a binding that was requested but
			// has not connected yet must still be released.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Nulling trackTitleView makes the next updateControls take the title from the service
		// again; nulling seekBar also ends the progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		// The time label is forced visible so a blink stopped mid-cycle does not leave it hidden
		// on return.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		hideRefreshAction();
	}

	/**
	 * Cancels a running track info task and drops the references to the pending item and the
	 * service.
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
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		Object object = super.onRetainCustomNonConfigurationInstance();
		return object;
	}

	/**
	 * The dialog's scroll position is read only while it is showing; otherwise the last stored
	 * trackInfoScrollY is kept and not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Save this pending item if track info is being fetched so hopefully we
		// don't miss it
		// when the activity is recreated.
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastInfoHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Starts an expansion by the playlist manager. A bare Playlist carrying folder, load mode,
	 * modes and class name goes into the manager's static slot first, then EXPAND is sent with the
	 * resource array ids and the JSON file name; SAVE_AFTER_EXPANDING asks for the result to be
	 * saved. The expanded list arrives later through PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio308528_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio308528/playlist_791533_647284_308528";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio308528_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308528_track_files);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308528_track_titles);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308528_track_descriptions);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308528_track_types);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308528_playlist.json");
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
	 * keeps one adapter. It then scrolls to the row stored under listIndex by savePlaybackState,
	 * or row 0 if none was stored.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio308528));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null) {
			int listIndex = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// A pending refresh plays track 0 when the service is stopped, or paused on another list;
		// paused on this list or playing, it does not. Either way the flag is cleared once both a
		// playlist and a service exist.
		if (pendingPlaylistRefresh) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||. This plays track 0 if the service is stopped, or if
				// it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The local current index changes first so the list can mark the row even without a service.
	 * The item is fetched through the adapter, and nothing is sent unless both item and service
	 * exist. The service gets the playlist and a play Intent with TRACK_INDEX; if it is not bound
	 * yet, the same Intent is used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", index);
			startService(intent);
			// A null trackTitleView lets updateControls refresh the title for the new track.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the indicator and
	 * stores the mode's enum name under REPEAT_MODE, where getRepeatMode reads it back; commit
	 * writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences p = getAudioPreferences();
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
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
	 * Same pattern as setRepeatMode for shuffle, stored under PLAYLIST_MODE. Turning shuffle on
	 * reshuffles the local playlist; the service's playlist is reshuffled only when there is no
	 * local one or hasSameOrder reports a different order from the local one. Turning it off only
	 * changes the mode fields.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences p = getAudioPreferences();
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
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
	 * Preferences win over the playlist and service. Enum.valueOf never returns null, so the
	 * fallback chain below is reached only when getAudioPreferences returns null; a stored string
	 * that is not a RepeatMode name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences p = getAudioPreferences();
		if (p != null) {
			repeatMode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode for shuffle, under PLAYLIST_MODE with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences p = getAudioPreferences();
		if (p != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Stores the first fully visible row plus the playlist's playback state name and current index
	 * in this activity's private preferences. findFirstCompletelyVisibleItemPosition gives -1 when
	 * no row is completely visible, for example with an empty list, and that is stored as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor editor = p.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share action is pinned to the toolbar with its icon when shareOptionVisible is set,
	 * otherwise removed. The refresh item is kept and remembered only when needRefresh is set, and
	 * a progress request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Before each display, the shuffle and repeat sub-menus check the entry matching the modes in
	 * preferences; a repeat value outside the three cases leaves the off entry checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem selectedItem = shuffleSubMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null) {
				int selectedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case OFF:
					selectedId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem selectedItem = repeatSubMenu.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share builds text from the service's now-playing title, unless it is the no_track string,
	 * plus the URI of a remote item; without a service track it uses the local current item, and
	 * failing both, a label from ColorUtils. Shuffle entries leave isHandled false, so the
	 * superclass still sees them; repeat entries need a playlist to count as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ColorUtils.getLabel(this, themeIndex));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			isHandled = true;
			break;
		case R.id.refresh:
			// Saving the scroll position first lets refreshPlaylistAdapter return to it when the
			// expanded list arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			isHandled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isHandled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			isHandled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;
		default:
			break;
		}
		return isHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * True whenever a service is bound and its playlist matches the local one, whatever the
	 * playback state; the seek bar, the play buttons, previous and next, and every service
	 * broadcast are gated by it.
	 */
	private boolean isPlaylistPlaying() {
		boolean isPlaying = audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
		return isPlaying;
	}

	/**
	 * Entries encode the action in the group id and the track position in the item id;
	 * onContextItemSelected decodes both. Example: long-pressing row 5 with every option on and
	 * telephony present adds groups 6, 1, 2, 3 and 4, each with item id 5. The info entry needs an
	 * item at that row, and the ringtone entry needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row. Groups 1 to 3 set the ringtone, notification or alarm sound through
	 * two permission steps, 4 shares, 6 opens track info and 11 to 19 control caching and playback
	 * of that row. Unknown groups go to the superclass; each handled group returns true even when
	 * its checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		// An item id of -1 carries no row, so the superclass handles it.
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// pendingItem must be set before showDialog(3), because onPrepareDialog reads
					// it to decide which fetch to start.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		case 1:
			if (ringtoneMenuEnabled) {
				// Write-settings access is checked first; when it is missing the system settings
				// screen is offered and onActivityResult later continues with the storage step.
				if (canWriteSettings()) {
					requestStoragePermission(1, pos);
				} else {
					requestWriteSettingsPermission(1, pos);
				}
			}
			return true;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, pos);
				} else {
					requestWriteSettingsPermission(2, pos);
				}
			}
			return true;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, pos);
				} else {
					requestWriteSettingsPermission(3, pos);
				}
			}
			return true;
		case 4:
			if (shareMenuEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						String shareText = buildNowPlayingText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									ColorUtils.getLabel(this, themeIndex));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			return true;
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Group 11 downloads with autoplay and group 12 without; both skip non-remote
					// and live-stream items, and use the bound cache service directly or a
					// DOWNLOAD Intent when it is not bound.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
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
			return true;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		case 14:
			playTrack(pos);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 15:
			playTrack(pos);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause (16) and stop (17) act only on the current track of the list the service
			// holds, so choosing them on another row does nothing.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		case 18:
			if (audioService != null && playlist != null) {
				boolean updateItem = false;
				// Group 18 rewinds the current track of the service's list to 0; in both branches
				// the cache priority of the row's URI is reset to 0 when the cache service is
				// bound, and the list is redrawn.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getUri(pos), 0);
					}
					updateItem = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPriority(playlist.getUri(pos), 0);
					updateItem = true;
				}
				if (updateItem) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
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
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Second step of setting a sound. Stores the request, then without storage permission either
	 * shows a rationale dialog whose OK asks again or asks directly, with the ringtone type as
	 * request code; with the permission it sets the sound at once. pendingTrackIndex equals pos
	 * there because it was just assigned.
	 */
	private void requestStoragePermission(int ringtoneType, int pos) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = pos;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Show an explanation to the user; the permission is requested
				// again if the user agrees.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio308528.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingRingtoneType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
			case 1:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The request is cleared once the sound has been handed to setAsRingtone.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and switches on which; back or tapping outside runs the
	 * cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Callback for the result from requesting permissions.
	 *
	 * @param requestCode  The request code passed in
	 *             {@link #requestPermissions(String[], int)}.
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
		// Request codes are the ringtone types: 1 ringtone, 2 notification, 3 alarm. An empty
		// grant array means the request was cancelled and nothing is set. The pending request is
		// cleared after every result, including codes passed to the superclass.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		}
		break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step of setting a sound. Stores the request and explains why write access is needed;
	 * OK opens the system write-settings screen for this package with request code 50, handled in
	 * onActivityResult, and cancel or back clears the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int pos) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = pos;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 write-settings access is granted at install time, so only newer releases
	 * consult Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Called when a track info fetch finishes. Clears the fetch state at once, then posts the
	 * dialog work to the handler made with the activity, so it runs on the main thread. Info that
	 * is the same object as TrackInfo2.empty() counts as none. Example: item title "Rain" and song
	 * title "Live" give "Rain", two line separators, then "Live". Artist, album and year are
	 * blanked; the stream figures go into trackInfoShoutcast.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners,
										info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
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
					isNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * Returns whether the given key differs from the last fetched metadata.
	 *
	 * @return boolean
	 */
	private boolean isNewMetadata(String hashString) {
		// A null key never counts as new; a key equal to lastInfoHtml is not new either.
		return hashString != null && !hashString.equals(lastInfoHtml);
	}

	/**
	 * Dialog 3 is the indeterminate progress shown during a fetch; cancelling it cancels the task
	 * and removes the dialog, so the next showDialog(3) builds it afresh. Dialog 2 inflates
	 * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads for its scroll
	 * position; OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 3:
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder( this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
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

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs before every showing. Dialog 2 shows the title, or a no-title string, and each section
	 * (artist, album, year, stream status, description) only when its text is non-empty, hiding
	 * heading, divider and text together otherwise. Dialog 3 starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView textView;
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
			View header = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			header = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			header = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			header = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// Restore the saved scroll position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the view has laid out the new
						// description text.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			final AudioItem item = pendingItem;
			// Without a pending item, for example after a recreation that saved none, the error
			// task is posted instead of a fetch.
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio308528TrackInfoErrorTask(this));
				}
				break;
			}
			// A live stream is fetched only when its uri differs from lastInfoHtml; otherwise the
			// dialog opens with empty info. Other items are read as assets through a file
			// descriptor, or through CacheLoadTask with the uri when they are not assets.
			if (item.type.isLiveStream()) {
				if (isNewMetadata(item.uri)) {
					pendingItem = item;
					final StreamMetadataTask.AudioDataListener callback = new Audio308528TrackInfoStreamListener(this, item);
					StreamMetadataTask task = new StreamMetadataTask(callback);
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, TrackInfo2.empty());
				}
			} else {
				pendingItem = item;
				final TrackInfoCallback callback = new Audio308528TrackInfoTagCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder; example: folder "music"
						// and uri "a.mp3" open "music/a.mp3". An IOException from openFd clears
						// the fetch and posts Audio308528TrackInfoTitleTask with the item instead.
						if (folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						task.execute(getAssets().openFd(fileName));
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio308528TrackInfoTitleTask(this, item));
						}
					}
				} else {
					CacheLoadTask task = new CacheLoadTask(callback);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Request code 50 returns from the write-settings screen. The result code is not
				// used: access is checked again, and a still-pending request goes on to the
				// storage permission step; otherwise it is dropped.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
	 * manager it assumes a phone.
	 */
	private boolean hasTelephony() {
		boolean isPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}

	/**
	 * Last checks before the hand-off: external storage mounted, a valid row, not a live stream,
	 * and for the ringtone type a phone. Each failure shows a toast, most naming the sound type.
	 * The item, the playlist folder and the RingtoneManager type are then sent to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int pos, int ringtoneType) {
		String extStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringerTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringerTypeName), Toast.LENGTH_LONG).show();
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
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Builds share text: the title, then album, artist and year in parentheses, comma-separated
	 * and skipping empty ones, then the URI for remote items; with no title, the URI alone.
	 * Example: title "Rain", album "Blue", no artist, year "1999" gives "Rain (Blue, 1999)". The
	 * result is passed through the listening_to format in every case.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String year = item.year;
				boolean haveAlbum = albumName != null && albumName.length() > 0;
				boolean haveArtist = artistName != null && artistName.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				nowPlaying = trackTitle;
				if (haveAlbum || haveArtist || haveYear) {
					nowPlaying += " (";
					if (haveAlbum) {
						nowPlaying += albumName;
						if (haveArtist) {
							nowPlaying += ", " + artistName;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveArtist) {
						nowPlaying += artistName;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Routes control taps. Play hands the local playlist to the service and starts its current
	 * index, or 0 without a playlist. Previous and next go to the service when it holds this
	 * playlist, otherwise they only move the local current index and redraw the list. Shuffle
	 * toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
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
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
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
	}

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists the request
	 * is kept in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh action view if the menu exists and drops any request still waiting for
	 * it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Finds the seek bar again on every call because onStop nulls it. The bar is enabled only when
	 * the service holds this playlist; then its maximum is the track duration, the title is filled
	 * if trackTitleView was reset, current and total times are shown with -1 as "0:00", and
	 * progressUpdater is scheduled while playing. Otherwise the bar is disabled and the play
	 * buttons are left as they are.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		boolean seekBarEnabled = false;
		if (seekBar != null) {
			seekBarEnabled = audioService != null && isPlaylistPlaying();
			if (seekBarEnabled) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					seekPosition = audioService.getDuration();
					if (seekPosition != -1) {
						setTotalTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks only while the service still holds this playlist, and the time
				// label follows the drag either way; progress set from code has fromUser false and
				// is ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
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
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given age limit;
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED and, for PLAYLIST_NOT_LOADED, starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.action.LOAD", null, this, Audio308528_PlaylistManager.class);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308528_playlist.json");
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is put in the manager's static slot before the SAVE Intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.action.SAVE", null, this, Audio308528_PlaylistManager.class);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308528_playlist.json");
		Audio308528_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Makes the service use the given playlist, keeping the current track
	 * and playback state when it holds the same tracks.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		// Callers assign the new list to playlist before calling, so the equals test asks whether
		// the service already holds this very list; if so only the playback state is copied. A
		// service list that does not match the new one makes the method return without handing
		// anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the item the
					// service is playing; otherwise that item is searched in the new list, first
					// as an item and then by URI. Example: service index 3 no longer holds the
					// playing item, which is found at 5 in the new list, so 5 becomes current. An
					// index invalid in the new list leaves its current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only when a cache service is bound, the URI is non-empty and a file exists at the path
	 * the cache service gives for it.
	 */
	private boolean isCacheFileExisting(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when isChecked is true and the service
	 * holds this playlist.
	 */
	private void updatePlayButtons(boolean isChecked) {
		boolean isPlaying = isChecked && isPlaylistPlaying();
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
	 * Shuffle on keeps the current icon tinted with themeColor; every other mode resets the
	 * shuffle icon and tints it with accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Off shows the repeat icon in accentColor; one-track shows the repeat-one icon and all-tracks
	 * the repeat icon, both ending with a themeColor SRC_IN tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Creates one Toast on first use and afterwards only swaps its text and shows it again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	private void setCurrentTimeText(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * Also records the text in statusText, which is saved with the instance state and compared
	 * with no_track by AudioServiceReceiver.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the playlist manager's broadcasts. Loaded and expanded lists replace the local
	 * playlist but keep the modes from preferences, then reach the service through syncPlaylist
	 * and refresh the adapter and indicators. A failed load starts an expansion, and an expansion
	 * error stops the progress spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the swap: the new list is handed to the service when the service
				// has none or its list matches the outgoing local one. It can be true only when a
				// service was bound here, so the later dereference has a service.
				boolean preserveTrackIndex = false;
				AudioService service = audioService;
				if (service != null) {
					Playlist servicePlaylist = service.getPlaylist();
					preserveTrackIndex = servicePlaylist == null || servicePlaylist.matches(playlist);
				}
				// Modes are captured before the swap and written onto the new list, so a loaded
				// file does not override the stored shuffle and repeat choices.
				Playlist.RepeatMode priorRepeatMode = getRepeatMode();
				Playlist.ShuffleMode priorShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio308528_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = priorRepeatMode;
					playlist.shuffleMode = priorShuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved again right away; the expanded branch does not, as
					// EXPAND was sent with SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (preserveTrackIndex) {
						AudioService audioService = Audio308528.this.audioService;
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();
					// A paused service that holds this list restarts the blinking time after the
					// reload.
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean preserveTrackIndex = false;
				AudioService service = audioService;
				if (service != null) {
					Playlist servicePlaylist = service.getPlaylist();
					preserveTrackIndex = servicePlaylist == null || servicePlaylist.matches(playlist);
				}
				Playlist.RepeatMode priorRepeatMode = getRepeatMode();
				Playlist.ShuffleMode priorShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio308528_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = priorRepeatMode;
					playlist.shuffleMode = priorShuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (preserveTrackIndex) {
						AudioService audioService = Audio308528.this.audioService;
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing right now
			} else if ("com.pelriren.laguhitspalingsedih.Audio308528.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
	 * Mirrors service broadcasts in the controls, ignoring all of them while the service holds
	 * another playlist. STATE_CHANGED carries a PlaybackState name: Preparing and Stopped reset
	 * the time to "0:00", Paused starts the blink, Playing refreshes every control, and each state
	 * change redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
						"com.pelriren.laguhitspalingsedih.extra.STATE");
				intent.getIntExtra(
						"com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Paused:
					updatePlayButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				case Playing:
					updateControls();

					updatePlayButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayButtons(false);

					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Stopping clears the title unless it already shows no_track.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra(
						"com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows no_track; while the service is stopped, new text is
				// blanked unless the title already shows no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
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

	/**
	 * Reconciles the playlist with the cache service off the main thread. For each row it marks
	 * cached entries whose file is gone as uncached, starts queued downloads of remote non-live
	 * items when NetworkState.isWifiConnected returns true, demotes PLAYING or STREAMING entries
	 * that are not the service's current track to STOPPED, and gives the current track PLAYING,
	 * STREAMING or PAUSED. The Boolean result says whether anything changed; the loops check
	 * isCancelled so onStop's cancel ends them early.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio308528 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateRecyclerView = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean checkForQueuedItems = NetworkState.isWifiConnected();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// currentItem is the service's item only when the service holds this playlist;
					// otherwise AudioItem.empty() is compared with each row, and the current-track
					// branches also require samePlaylist.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listItemCount = activity.playlist.size();
					for (int i = 0; i < listItemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String audioUrl = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.contains(audioUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
							// An auto-removed entry whose file is gone is marked uncached.
							if (cacheItem.cached) {
								boolean found = activity.isCacheFileExisting(audioUrl);
								if (!found) {
									activity.audioCacheService.setCached(audioUrl, false);
									updateRecyclerView = true;
								}
							}
							CacheItem.CacheState currentState = cacheItem.state;
							if (checkForQueuedItems && currentState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri, false, false);
								}
							} else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
								if (!samePlaylist || !currentTrack) {
									activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
									updateRecyclerView = true;
								}
							}
						}
						if (samePlaylist && currentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
								}
								updateRecyclerView = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
								updateRecyclerView = true;
							}
						}
					}
				} else {
					int listItemCount = activity.playlist.size();
					for (int i = 0; i < listItemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String audioUrl = item.uri;
						if (activity.audioCacheService.contains(audioUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
							if (cacheItem.cached) {
								boolean found = activity.isCacheFileExisting(audioUrl);
								if (!found) {
									activity.audioCacheService.setCached(audioUrl, false);
									updateRecyclerView = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(updateRecyclerView);
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean needsRefresh = (Boolean) object;
			// The list is redrawn only when the task was not cancelled and some entry changed.
			if (!isCancelled() && needsRefresh &&
					activity.recyclerView != null) {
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
}
