/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView and
 * controls playback through a bound AudioService, sending action intents and reading its state
 * directly. An expandable playlist comes from a playlist manager service that answers by
 * broadcast, after which the list is synced to the audio service; otherwise it is built from
 * resource arrays. Receivers registered in onStart and removed in onStop keep the seek bar, title
 * and buttons current. Context menu actions set tones through a chain of permission steps, share
 * text, or fetch track info into managed dialogs.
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

public class Audio308534 extends AndromoActivity implements 
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Last swatch color other than -1 reported to onToolbarSwatchReady, used as the music control
	 * bar background.
	 */
	private int swatchColor;
	
	// name of cache file we are using for this activity
	static final String CACHE_FILENAME = "Audio308534_cache.dat";
	
	// context menu groups
	static final int CONTEXT_MENU_CATEGORY_RINGTONE = 1;
	/**
	 * Each context menu item carries one of these as its group id and the playlist position as its
	 * item id, and onContextItemSelected switches on the group. The ringtone, notification and
	 * alarm values also travel as permission request codes, so they must stay equal to the
	 * PERMISSIONS_CATEGORY values below.
	 */
	static final int CONTEXT_MENU_CATEGORY_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_MENU_CATEGORY_ALARM_SOUND = 3;
	static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
	static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;
	
	// Android 6.0 and later permissions
	static final int PERMISSIONS_CATEGORY_RINGTONE = 1;
	/**
	 * Codes seen in onRequestPermissionsResult; requestRingtonePermission passes its
	 * CONTEXT_MENU_CATEGORY type as the request code, which only lands in the right case while 1,
	 * 2 and 3 match here.
	 */
	static final int PERMISSIONS_CATEGORY_NOTIFICATION_SOUND = 2;
	static final int PERMISSIONS_CATEGORY_ALARM_SOUND = 3;
	
	// request code for the write settings screen
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Scroll view inside the track info layout, read on save so the reading position survives a
	 * restart.
	 */
	private static final int trackInfoScrollViewResId = R.id.scrollview;
	
	/**
	 * Text shown by the track info dialog: setTrackInfo fills these, onSaveInstanceState keeps
	 * them, and onPrepareDialog hides each section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Tone action waiting on a permission step, as its CONTEXT_MENU_CATEGORY type and playlist
	 * position; both are -1 when nothing is pending. They outlive the trip to the write settings
	 * screen so onActivityResult can resume the request.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	/**
	 * Seed for the accent color, -1 meaning not read yet; it also picks the fallback label used in
	 * share text.
	 */
	int colorSeed = -1;
	/**
	 * Scroll offset of the track info text, saved with the instance and reapplied after the
	 * description is set; reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	
	// true if we are showing track info
	boolean showingTrackInfo;
	
	// player type
	private PlayerType playerType = PlayerType.STREAM;

	// set while the instance is being retained
	private boolean retainingInstance;
	
	// recycler view and layout manager
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// track information
	volatile String lastBadHtml;

	// pending actions
	private boolean startProgressPending;
	/**
	 * True when the playlist is expandable, and onCreateOptionsMenu keeps the refresh item only
	 * then. startProgressPending above records a refresh animation requested before that item
	 * existed.
	 */
	private boolean needRefreshAction;

	// menu items
	private MenuItem refreshMenuItem;

	// handle on custom toast
	private Toast toast = null;

	// playlist
	private boolean playlistExpandable;
	private boolean playlistSyncPending;

	// theme colors
	private int primaryColor = -536870913;
	/**
	 * Colors for active and inactive control icons, rewritten by applyThemeColors; the shuffle and
	 * repeat indicators switch between them to show whether a mode is on.
	 */
	private int secondaryColor = -536870913;

	// service initialization
	private boolean serviceBound = false;
	/**
	 * Set from bindService until onServiceConnected, so onStart does not bind twice and onStop
	 * still unbinds a connection that has not completed.
	 */
	private boolean serviceBindPending = false;
	
	// playlist
	private Playlist playlist;

	// audio service receiver
	private AudioServiceReceiver audioServiceReceiver;

	// ringtone service receiver
	private SetRingtoneReceiver ringtoneReceiver;
	
	// playlist manager receiver
	private PlaylistManagerReceiver playlistReceiver;

	// remote metadata
	TrackInfoTask metadataTask;
	private MetadataTask metadataTaskRef;
	private boolean cacheServiceBound;
	
	// cache status task
	private CacheStatusTask cacheTask;
	
	// item whose track info is being loaded
	AudioItem pendingItem;
	
	// menu options
	private boolean showRingtoneOption = true;
	/**
	 * Switches for which context menu and share entries appear; each action handler checks the
	 * same flag again before acting.
	 */
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	
	// used for blinking current time
	private boolean blinkVisible = false;
	/**
	 * Created on the UI thread with the activity, so runnables posted from loadTrackInfo and
	 * onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	// current time text
	private TextView currentTimeView;

	// display rotation
	private int lastRotation = -1;
	
	// current title
	private String statusText;
	
	private static boolean enabled = true;

	// player controls
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio308534_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is delegated to the shared static ParentChecker with
		// the "material" key.
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names that may act as parent, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio308534_activity_title);

		// The music control bar is inflated into its stub at runtime; NO_ID keeps the inflated
		// root's own id from its layout, and a null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The cached play and pause buttons are read again by updatePlayPauseButtons, which swaps
		// their visibility.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Previous, next, shuffle and repeat controls all route to onClick, which tells them apart
		// by view id; any of them may be absent from the layout.
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not change with its content, which lets the RecyclerView skip
		// relayout of itself when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (colorSeed == -1) {
			colorSeed = ColorUtils.getAccentColor(this);
		}
		
		// pick up track information
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// restoringTrackInfo is true when the dialog was open or a fetch was in flight; its
			// only use below is choosing the playlist maximum age.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Keys must match those written in onSaveInstanceState, including the spelling
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				// start new task again
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 because the offset is only written when the info dialog was showing
			// with a scroll view.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also writes statusText back, so the title view and the saved text stay
			// in step.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		// set up playlist
		playlistSyncPending = false;
		// When the playlist manager is already loading or expanding, its broadcast will deliver
		// the list, so nothing is started here.
		if (!Audio308534_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio308534_track_types, R.array.Audio308534_track_files);
			if (playlistExpandable)
			{
				// the playlist manager service loads the playlist and reports back through a broadcast
				needRefreshAction = true;
				// Maximum age is 86400000 ms, one day, normally, and 0 while track info is shown
				// or being restored; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// in PlaylistManagerReceiver.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// build playlist from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The folder prefixes track paths; onPrepareDialog and saveRingtone read it back
				// from playlist.folder.
				builder.folder = "Audio308534/playlist_791533_647284_308534";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio308534_track_files, R.array.Audio308534_track_titles, R.array.Audio308534_track_descriptions, R.array.Audio308534_track_types);
				// Shuffle and repeat modes come from the named preferences, so a rebuilt list
				// keeps the last choice.
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				
				// populate items
				refreshAdapter();
			}
		}
		else
		{
			// stored playlist is current
			if (savedInstanceState == null)
			{
				// Only on a fresh start; after a restore both flags already came from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio308534_track_types, R.array.Audio308534_track_files);
			}
			
			// need to start refresh animation
			if (Audio308534_PlaylistManager.isExpanding(this))
			{
				// If the menu is not built yet this only sets startProgressPending, and
				// onCreateOptionsMenu starts the animation later.
				startRefreshAnimation();
			}
		}

		// set up audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ad helper
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// keep track of rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// apply theme colors
		applyThemeColors(-1);
	}

	/**
	 * Recolors the player controls. toolbarColor -1 means take the text color of the toolbar
	 * theme; any other value becomes the primary color. The secondary color is an inactive shade
	 * of the primary from ThemeUtils, or the primary itself when the toolbar theme attribute is
	 * absent. Play, pause, previous, next and the title and time texts take the primary color;
	 * shuffle and repeat take the secondary.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		// set colors to default for current theme
		if (toolbarColor == -1)
		{
			// A missing attribute leaves the previous primary color in place.
			int attributeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attributeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attributeId));
			}
		}
		else
		{
			// use color from swatch
			primaryColor = toolbarColor;
		}
		// Fallback for when no toolbar theme resolves below.
		secondaryColor = primaryColor;
		
		int attributeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attributeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attributeId), primaryColor);
		}

		// player controls
		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}

		final TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(primaryColor);
		}

		final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// update time_total (total time)
		final TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(primaryColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int selectedColor) {
		
		// -1 signals no swatch, so the bar background is left alone, but icons are still recolored
		// with selectedColor, where -1 again means the theme default.
		if (swatchColor != -1)
		{
			// update music controls background
			this.swatchColor = swatchColor;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		
		// update icons and text
		applyThemeColors(selectedColor);
	}
	
	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected void onStart() {
		super.onStart();
		
		// get player type
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bind audio service
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent intent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		// create receiver for audio service broadcasts
		if (audioServiceReceiver == null)
		{
			// Covers the five actions AudioServiceReceiver tells apart.
			IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
			filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create/register broadcast receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// create receiver for ringtone service broadcasts
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create/register broadcast receiver
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// create receiver for playlist manager broadcasts
		if (playlistReceiver == null)
		{
			// The five playlist manager outcomes handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create/register broadcast receiver
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// update seek bar and track title
		updateSeekBar();
	}
	
	/*
	 * Helper for checking if we can reach this activity
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// check if the playlist has been expanded
		if (playlistExpandable)
		{
			AdHelper.reset();
			// Picks up work the playlist manager finished while this activity was stopped:
			// EXPANDED leads to a new expansion request, SAVED to a load with a one-day maximum
			// age; other states change nothing here.
			PlaylistStatus status = Audio308534_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// expand playlist
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// manually trigger the loading of the playlist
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
	protected void onPause()
	{
		super.onPause();
		// Saves scroll position and playback state on every pause; refreshAdapter reads the scroll
		// position back.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onStop()	{
		super.onStop();
		
		// save current playlist state
		if (playlistExpandable && !Audio308534_PlaylistManager.isSavingOrExpanding(this)) {
			// savePlaylist replaces the playlist held by the manager, which expandPlaylist also
			// sets before an expansion, so it is not called while one is running.
			savePlaylist();
		}

		// cancel existing cache status task
		if (cacheTask != null) {
			// cancel(true) interrupts a running worker, and onPostExecute checks isCancelled, so a
			// late result does not touch the list.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// cleanup
		if (serviceBound || serviceBindPending)
		{
			// A pending bind is unbound too, since bindService registered the connection before it
			// connected.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// With trackTitleView null, the next updateSeekBar refills the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Leaves the current time visible rather than stuck in its hidden blink phase.
		stopBlinking();

		// clear refresh animation
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// clean up
		if (metadataTask != null)
		{
			// cancel(true) interrupts the fetch's worker if it is running; pendingItem is cleared
			// with it.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		
		audioService = null;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Only a fetch in progress is saved; onCreate then treats the restore as showing track
		// info.
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// save detailed track information
		if (showingTrackInfo && trackInfoView != null)
		{
			// The offset is read from the live dialog view only while it is showing; otherwise no
			// offset key is written and onCreate falls back to 0.
			final View scrollView = trackInfoView.findViewById(trackInfoScrollViewResId);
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
		
		bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Restored in onCreate and applied through setTrackTitle.
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Asks the playlist manager service to rebuild the list from the resource arrays. The starting
	 * playlist, carrying folder, load mode, shuffle and repeat modes and activity class, goes
	 * through the manager's static setter, while the intent carries only resource ids and the file
	 * name. The result returns as a PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING tells
	 * the service to save it too; the refresh animation runs until that broadcast or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		// launch a service so we can expand the playlist in the background
		Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio308534_PlaylistManager.class);
		
		// pass initial playlist state
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio308534/playlist_791533_647284_308534";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// Must be set before startService, because the intent does not carry the playlist itself.
		Audio308534_PlaylistManager.setPlaylist(builder.build());
		
		// pass reference to the playlist data
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308534_track_files);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308534_track_titles);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308534_track_descriptions);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308534_track_types);
		// Same file name used by loadPlaylist and savePlaylist.
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308534_playlist.json");
		
		// tell service to save the loaded playlist
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				
		// start service
		startService(intent);
		
		// start refreshing animation
		startRefreshAnimation();
	}

	/**
	 * Refreshes content of recycler view. This should be called whenever the playlist is set or changed.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		// set recycler view adapter
		if (recyclerView.getAdapter() == null) {
			// Created once with this activity as item click and context menu listener; later calls
			// swap the playlist into the same adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio308534));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);				
			}
		}
		
		// restore scroll offset after updating adapter
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the first fully visible row saved by savePlaybackState in the activity's
			// own preferences, defaulting to the top.
			int offset = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(offset);
			}
		}
		
		if (playlistSyncPending && playlist != null && audioService != null)
		{
			boolean playingMyPlaylist = playlist.matches(audioService.getPlaylist());
			
			// restart playback from the first track if stopped, or if paused on another playlist
			if (audioService.isStopped() || audioService.isPaused() && !playingMyPlaylist)
			{
				playTrack(0);
			}
			
			playlistSyncPending = false;
		}
	}
	
	/**
	 * Plays new song when user taps list view item.
	 * @param position the index of the item in the playlist
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		
		// always stop current playback and start playing new item
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Plays new track in this activity
	 * @param position	the index of the AudioItem in the playlist
	 */
	private void playTrack(int position)
	{
		// The current index moves first, so the service sees the chosen track when it receives the
		// playlist.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		// get desired item from recycler view
		AudioItem item = null;
		// The item comes from the adapter; nothing is started when the adapter has no item there
		// or the service is not bound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		
		if (item != null && audioService != null)
		{
			// hand the playlist to the service and start playing the item
			audioService.setPlaylist(playlist);
			// Resets the service's start position and auto play flag before the play intent, as
			// every play path in this class does.
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// start service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service reads the track index from this extra.
			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", position);
			startService(intent);

			// force the track title view to be looked up again
			trackTitleView = null;
			
			// bind to the service if we are not bound yet
			if (!serviceBound)
			{
				// Binds with the same play intent; onServiceConnected then updates the seek bar,
				// so that step is left to it.
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}

			// populate title
			updateSeekBar();
		}
	}

	/**
	 * Reconciles the cache service's per-file state with the playlist off the main thread. Blocked
	 * entries are unblocked unless the file is on disk. Queued entries
	 * start downloading when online. Playing or streaming marks on tracks other than the current
	 * one become STOPPED. The loop checks for cancellation on every item. The activity field must
	 * be set before execute.
	 */
	final class CacheStatusTask extends AsyncTask<Object,Object,Object>
	{
		Audio308534 activity;
		
		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist currentList = activity.playlist;
			boolean modified = false;
			if (currentList != null && activity.cacheService != null)
			{
				// Connectivity is read once for the whole pass.
				boolean online = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					// When the service plays another list, current is the empty item, so no entry
					// counts as the current track.
					boolean playingMyPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = playingMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					modified = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							boolean currentTrack = item.isSameAs(current);
							if (activity.cacheService.contains(filename))
							{
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								
								// unblock unless the file is cached
								if (cacheItem.cached && !activity.isFileCached(filename))
								{
									activity.cacheService.setCached(filename, false);
									modified = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only for remote, non-live items; other
								// queued entries stay queued.
								if (online && cacheState == CacheItem.CacheState.QUEUED)
								{
									// queue with no autoplay
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingMyPlaylist || !currentTrack))
								{
									activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							
							// update status of the current track
							if (playingMyPlaylist && currentTrack)
							{
								// The current track's state is rewritten from the live service on
								// every pass: streaming or playing while playing, paused while
								// paused.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused()) {
										// Current track neither playing nor paused: its state is
										// left as is and not counted as a change.
										continue;
									}
									activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
								}
								modified = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the cached marks are checked against the
					// disk.
					int count = activity.playlist.size();
					modified = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							if (activity.cacheService.contains(filename) && activity.cacheService.getItem(filename).cached && !activity.isFileCached(filename))
							{
								activity.cacheService.setCached(filename, false);
								modified = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(modified);
		}
		
		@Override
		protected void onCancelled()  {
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean) result;
			
			// A modified pass redraws every row, since any item may have changed state.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// An invalid position adds nothing, so the menu stays empty. Each entry uses its category
		// as group and the position as item id, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				// show track information
				menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// no ringtones without telephony
			if (showRingtoneOption && hasTelephony()) {
				// The ringtone entry is hidden on devices reporting no phone type.
				menu.add(CONTEXT_MENU_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(CONTEXT_MENU_CATEGORY_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(CONTEXT_MENU_CATEGORY_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (showShareOption) {
				menu.add(CONTEXT_MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the playlist position set in onCreateContextMenu; -1 marks an item not
		// created there.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// execute desired action
		boolean handled = true;
		switch (item.getGroupId())
		{
			case CONTEXT_MENU_CATEGORY_RINGTONE:
				// check for WRITE_SETTINGS permission on M
				if (showRingtoneOption) {
					// Without the system write settings permission the user is sent to the
					// settings screen first, and onActivityResult resumes with
					// requestRingtonePermission once it is granted.
					if (canWriteSettings()) {
						requestRingtonePermission(CONTEXT_MENU_CATEGORY_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_CATEGORY_RINGTONE, position);
					}
				}
				break;
			case CONTEXT_MENU_CATEGORY_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(CONTEXT_MENU_CATEGORY_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_CATEGORY_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case CONTEXT_MENU_CATEGORY_ALARM_SOUND:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(CONTEXT_MENU_CATEGORY_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_CATEGORY_ALARM_SOUND, position);
					}
				}
				break;
			case CONTEXT_MENU_CATEGORY_SHARE:
				if (showShareOption) {
					Intent shareIntent = null;
					if (playlist != null)
					{
						// get selected item
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// create share intent
							String text = getNowPlayingText(selectedItem);
				
							if (text.length() == 0)
							{
								// Fallback share text uses the label derived from colorSeed.
								text = getString(R.string.listening_to, ColorUtils.getLabel(this, colorSeed));
							}
		
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							// could not get selected item
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					// share text
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_MENU_CATEGORY_TRACK_INFO:
				if (playlist != null)
				{
					// get selected item
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						// onPrepareDialog for the loading dialog reads pendingItem to start the
						// fetch, so it must be set before showDialog.
						pendingItem = selectedItem;
						showDialog(LOAD_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 11:
				// download and play
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
					{
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// download only
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
					{
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// pause
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// rewind to the start
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPriority(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPriority(playlist.getUri(position), 0);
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
			case 19:
				// delete cached file
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Second step of the tone flow: checks external storage write permission, requesting it with
	 * type as request code, and sets the tone once it is held. pendingType and pendingIndex are
	 * stored first so the dialog callbacks and onRequestPermissionsResult know which action to
	 * finish; they return to -1 on cancel or completion.
	 */
	private void requestRingtonePermission(int type, int position) {
		pendingType = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True after an earlier denial without "don't ask again"; the explanation dialog comes
			// first and its OK button requests again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// show an explanation to the user before requesting the permission again
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType doubles as the request code, so the result lands in
								// the matching PERMISSIONS_CATEGORY case.
								ActivityCompat.requestPermissions(Audio308534.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;	// cancelled
								pendingIndex = -1;
								break;
							default:
								pendingType = -1;	// cancelled
								pendingIndex = -1;
								break;
						}
					}
				},
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;	// cancelled
						pendingIndex = -1;
					}
				});
			}
			else
			{
				// no explanation needed, just request the permission and handle the result in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// set the desired ringtone if we have everything
			switch (type)
			{
				// Maps the menu category to the RingtoneManager type; an unknown type does nothing
				// but still clears the pending state.
				case CONTEXT_MENU_CATEGORY_RINGTONE:
					saveRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_CATEGORY_NOTIFICATION_SOUND:
					saveRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_CATEGORY_ALARM_SOUND:
					saveRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			
			// we are done
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by button; dismissing without
	 * a button goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Codes 1 to 3 come from requestRingtonePermission; only the first grant result is read
	 * because one permission was asked. A denial leaves the tone unset, and the pending state is
	 * cleared in every case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults)
	{
		switch (code)
		{
			case PERMISSIONS_CATEGORY_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_CATEGORY_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_CATEGORY_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(code, permissions, grantResults);
				break;
		}
		
		// we are done
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * First step when the system write settings permission is missing: after an explanation, OK
	 * opens this app's write settings screen with REQUEST_WRITE_SETTINGS, and onActivityResult
	 * continues from the saved pending type and position.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingType = type;
		pendingIndex = position;

		// explain to the user why the write settings screen is opened
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI points the settings screen at this app's own entry.
						intent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;	// cancelled
						pendingIndex = -1;
						break;
					default:
						pendingType = -1;	// cancelled
						pendingIndex = -1;
						break;
				}
			}
		},
			new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;	// cancelled
				pendingIndex = -1;
			}
		});
	}
	
	/**
	 * Settings.System.canWrite exists only from API 23, so older versions report true.
	 */
	private boolean canWriteSettings()
	{
		// only required for Android M and later
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Receives a track info result; the fetch state is cleared at once, while the dialog swap is
	 * posted to the handler so it runs on the UI thread whatever thread delivered the result.
	 * removeDialog also drops the managed loading dialog so it is not restored later.
	 */
	void loadTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// clean up
		metadataTask = null;
		pendingItem = null;
		
		// show the result on the UI thread
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run()
				{
					removeDialog(LOAD_TRACK_INFO_DIALOG);
					
					// build information to show
					setTrackInfo(item, info);
					
					// initialize scroll offset to top
					trackInfoScrollY = 0;
					
					// show track information
					showingTrackInfo = true;
					// onPrepareDialog fills the dialog from the fields set just above.
					showDialog(TRACK_INFO_DIALOG);

					isNewMetadataUrl(item.uri);
				}
			});
		}
	}
	
	/**
	 * Turns a fetch result into the dialog's text fields. With usable info the title gains the
	 * song title after a blank line, so item "Radio" with song "Tune" gives "Radio", two line
	 * breaks, "Tune", and stream statistics become one line each: status, current and unique
	 * listeners, peak, maximum and bitrate. Otherwise only the item title remains. Artist, album
	 * and year are always cleared, so their dialog sections stay hidden; the description comes
	 * from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			
			// title has song title - shoutcast has key statistics
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			
			// show shoutcast information
			StringBuilder shoutcastInfo = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				;
			trackInfoShoutcast = shoutcastInfo.toString();
		} else {
			// no track information or shoutcast info
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * False for a null URL or the one remembered in lastBadHtml, which makes onPrepareDialog skip
	 * the remote fetch and show an empty result.
	 */
	private boolean isNewMetadataUrl(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Ids of the managed dialogs used with showDialog and removeDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int LOAD_TRACK_INFO_DIALOG = 3;

	@Override
	protected Dialog onCreateDialog(int dialog) {
		Dialog result = null;
		switch (dialog) {
			case TRACK_INFO_DIALOG:
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, which onPrepareDialog and
							// onSaveInstanceState check.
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
			case LOAD_TRACK_INFO_DIALOG:
				// Indeterminate spinner shown while one of the metadata tasks runs.
				result = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog) result;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling does work only while a task is running; the dialog is then
						// removed so the next request builds a fresh one.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(LOAD_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(dialog);
				break;
		}
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int dialog, Dialog dlg) {
		super.onPrepareDialog(dialog, dlg);
		switch (dialog) {
			case TRACK_INFO_DIALOG:
				// Each section below, for artist, album, year, stream statistics and description,
				// shows its heading, divider and text only when the field is non-empty, and hides
				// all three otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty title falls back to the fixed no-title string rather than
						// hiding the section.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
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

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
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
					}
					else
					{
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

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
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

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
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
					
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// restore scroll position after setting text
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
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
				}
				break;
			case LOAD_TRACK_INFO_DIALOG:
				// pending item should be set
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewMetadataUrl(item.uri)) {
							// fetch remote metadata for the stream
							pendingItem = item;
							final StreamMetadataTask.AudioDataListener remoteCallback = new AudioItemCallback(this, item);
							final StreamMetadataTask remoteTask = new StreamMetadataTask(remoteCallback);
							metadataTask = remoteTask;
							remoteTask.execute(new String[]{ item.uri });
						} else {
							// the last metadata for this url was bad, so fail immediately
							loadTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = item;
						final TrackInfoCallback callback = new LocalTrackInfoCallback(this, item);
						if (item.isAsset()) {
							// read from asset
							final AssetInfoTask assetTask = new AssetInfoTask(callback);
							metadataTask = assetTask;
							try
							{
								// get the path to the file we want to read
								String path = item.uri;
								// Asset paths are relative to the playlist folder: folder "f" and
								// uri "a.mp3" open "f/a.mp3", while a null or empty folder leaves
								// the uri unchanged.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								// openFd throws IOException for an asset it cannot open, which
								// leads to the catch below.
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{ descriptor });
							}
							catch (IOException e)
							{
								// an error occurred
								e.printStackTrace();
								
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									// The fallback runnable is posted so it runs after this
									// preparation returns.
									handler.post(new ShowTrackInfoTask(this, item));
								}
							}
						} else {
							// read from file or url
							final CacheLoadTask loadTask = new CacheLoadTask(callback);
							metadataTask = loadTask;
							loadTask.execute(new String[]{ item.uri });
						}
					}
				}
				else
				{
					// run this on the UI thread so we have the correct state
					if (handler != null) {
						handler.post(new UnableToGetTrackInfoTask(this));
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				// if user granted permission, do it again
				if (canWriteSettings())
				{
					// Resumes only when a pending action is left; both values are -1 once a dialog
					// was cancelled.
					if (pendingType != -1 && pendingIndex != -1) {
						requestRingtonePermission(pendingType, pendingIndex);
					}
				}
				else
				{
					// permission not granted - cancel action
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
				break;
		}
		
		// Every request code still reaches the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * PHONE_TYPE_NONE means no phone radio; a null manager counts as telephony present, so the
	 * ringtone option stays in that case.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}

	/**
	 * Final step of the tone flow: checks mounted external storage, a valid position and a
	 * non-live item, then hands item, playlist folder and RingtoneManager type to
	 * SetRingtoneService, whose answer returns as a broadcast to SetRingtoneReceiver. Each refusal
	 * is reported with a long toast instead.
	 */
	private void saveRingtone(int trackIndex, int type)
	{
		// check whether we can write to external storage
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// get playlist
			if (playlist != null)
			{
				// get selected item
				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (selectedItem != null)
				{
					// check for live stream
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// no ringtones without telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// start service to save ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					// could not get selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// error - no external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types used by saveRingtone; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		String label;
		switch (type)
		{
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
	 * Builds share text for a playlist item, wrapped in the listening_to string. Present metadata
	 * follows the title in parentheses, in album, artist, year order joined by commas: title
	 * "Song", album "Best" and year "1999" give "Song (Best, 1999)". Remote items then get a space
	 * and their URI appended. Without a title the URI alone is used, and a null item or empty URI
	 * leaves an empty string inside the format.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		
		// create nowPlaying with metadata if we have the information
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// add metadata to title if we have it
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// include metadata
				if (hasAlbum || hasArtist || hasYear)
				{
					StringBuilder builder = new StringBuilder();
					builder.append(title);
					builder.append(" (");
					// Only the first present part goes without a leading comma.
					if (hasAlbum)
					{
						builder.append(album);
						if (hasArtist)
						{
							builder.append(", ");
							builder.append(artist);
						}
						if (hasYear)
						{
							builder.append(", ");
							builder.append(year);
						}
					}
					else
					{
						if (hasArtist)
						{
							builder.append(artist);
							if (hasYear)
							{
								builder.append(", ");
								builder.append(year);
							}
						}
						else
						{
							if (hasYear)
							{
								builder.append(year);
							}
						}
					}

					// append remainder of string
					builder.append(")");

					title = builder.toString();
				}

				// add the url for remote items
				if (item.isRemote())
				{
					StringBuilder builder = new StringBuilder();
					if (title.length() > 0)
					{
						builder.append(title);
						builder.append(" ");
					}

					builder.append(item.uri);

					title = builder.toString();
				}
				nowPlaying = title;
			}
			else
			{
				// fall back to the track url
				String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}
	
	@Override
	public void onClick(View view) {
		if (view != null)
		{
			int id = view.getId();
			
			// Play hands the activity's playlist to the service and starts the playlist's current
			// index, or 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					// start playing the current item
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);

					// start service
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// handle relative track movement
				if (isPlayingPlaylist())
				{
					// While the service plays this list, the service moves the track; otherwise
					// only the local current index moves and the list is redrawn to show it,
					// without starting playback.
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					// manually move to the previous track in the playlist
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// handle relative track movement
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					// manually move to the next track in the playlist
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes, and the toast reports the new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode listenMode = getRepeatMode();
				switch (listenMode)
				{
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
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// conditionally show menus
		if (showShareMenu) {
			// Share is always placed in the toolbar with its own icon.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// show refreshing animation if loading is in progress
		if (needRefreshAction)
		{
			// The item is kept for the refresh animation; a request queued by
			// startRefreshAnimation before the menu existed starts here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		}
		else
		{
			// no refresh item
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// shuffle mode
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked; an unknown repeat mode checks Off.
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				int viewId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(viewId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// repeat mode
		MenuItem listenModeItem = menu.findItem(R.id.repeat_mode);
		if (listenModeItem != null) {
			SubMenu subMenu = listenModeItem.getSubMenu();
			if (subMenu != null) {
				int viewId;
				Playlist.RepeatMode listenMode = getRepeatMode();
				switch (listenMode)
				{
					case ONE_TRACK:
						viewId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						viewId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						viewId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(viewId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// return true if we handled the action and do not wish for default action to be taken
		boolean handled = false;

		final int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track)
		{
			// Go to current track only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			// Repeat entries count as handled only with a playlist; otherwise the base class
			// receives them.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Shuffle entries apply the mode but report unhandled, so the base class also sees the
			// selection.
			handled = false;
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (itemId == R.id.share)
		{
			// Share text prefers what the service is playing, skipping its no_track text, and
			// appends the URI of a remote current item; otherwise it uses the playlist's current
			// item, and finally the colorSeed label.
			String text = "";

			// get text for the track we are playing
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			
			// if nothing is playing, share the current track of the playlist
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = getNowPlayingText(playlist.getCurrentItem());
			}
			
			// fall back to the default text
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ColorUtils.getLabel(this, colorSeed));
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			handled = true;
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			
			handled = true;
		}
		else if (itemId == R.id.refresh)
		{
			// Refresh saves scroll and playback state, then rebuilds the list through the playlist
			// manager; the animation stops when PLAYLIST_EXPANDED arrives.
			savePlaybackState();
			
			// expand the playlist again
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; with no item yet, the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}


	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing maxAge in the
	 * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver then gets PLAYLIST_LOADED with the list, or
	 * PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.action.LOAD", null, this, Audio308534_PlaylistManager.class);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308534_playlist.json");
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		// The playlist reaches the manager through its static setter, which must happen before the
		// save intent is sent because the intent carries only the file name.
		Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.action.SAVE", null, this, Audio308534_PlaylistManager.class);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308534_playlist.json");
		Audio308534_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// need to initialize seekBar views before calling this
	private void updateSeekBar()
	{
		// initialize seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is active only while the service plays this activity's playlist; otherwise
			// it is disabled and the rest is skipped.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// prepare seek bar
					seekBar.setMax(audioService.getDuration());

					// populate track title
					if (trackTitleView == null) {
						// A null trackTitleView marks a title not shown since the last stop, so
						// the service's text is filled in once.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// initialize current time
					int currentPosition = audioService.getCurrentPosition();
					// -1 means the service has no position yet; bar and time then show zero.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// initialize end time
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");	
					}

					// only start seek updates when we are playing
					if (audioService.isPlaying()) {
						// Starts the once-a-second poll in seekUpdater, which posts itself again
						// while playing.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek; progress set from code also fires this listener and is
				// passed over by the fromUser check.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						
						// seek if the user moved the bar
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// used to determine whether to show play or pause button
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True only when the service's playlist matches this activity's; many controls and every
	 * AudioServiceReceiver update depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return  audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * One Toast is reused so a new message replaces the text of the last one instead of queueing
	 * behind it; null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// create toast if necessary
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			// show toast
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// simple utility methods
	private void setTotalTime(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);	
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);	
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is saved with the instance and restored into the title in onCreate.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Pause shows only when isPlaying is true and the service plays this list; in every other case
	 * play shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean show = isPlaying;
		if (show) {
			show = isPlayingPlaylist();
		}
		
		// show play or pause button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isFileCached(String filename)
	{
		// Cached means the cache service's path for the name exists on disk; no service or an
		// empty name counts as not cached.
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getPath(filename)).exists();
	}
	
	private void stopBlinking()
	{
		// Forcing the time visible keeps a stop from leaving it hidden mid blink.
		if (refreshBlinker != null && currentTimeView != null)
		{
			refreshBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking()
	{
		if (refreshBlinker != null) {
			refreshBlinker.start();
		}
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	// passes the new playlist to the service, keeping the current track if the tracks are the same
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			// When the service holds a different but matching list, its current track is located
			// in newList, first by item then by URI, so a reloaded list keeps the same track
			// selected: a track at index 3 in the old list and 5 in the new one makes 5 current. A
			// list that does not match returns early and the service keeps its own.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				if (!serviceList.equals((Object) playlist))
				{
					if (!serviceList.matches(newList)) {
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// the service is playing.
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// the current item may be at a different index in the new list
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							currentIndex = newList.indexOf(audioItem);
							if (currentIndex == -1)
							{
								currentIndex = newList.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newList.isValidIndex(currentIndex)) {
						newList.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state.
				newList.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no list, so it simply receives newList.
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Polls the service once a second while playing; a run that finds playback not playing ends
	 * the chain. onStop clears seekBar, which also ends it at the next run.
	 */
	Runnable seekUpdater = new Runnable() {

		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				// get current position
				int currentPosition = audioService.getCurrentPosition();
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

				// keep polling while we are playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000L);
				}
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
			
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object is taken from the binder's serviceReference, so later calls go
			// straight to it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
				
			// initialize seek bar
			updateSeekBar();
					
			// A paused service starts the time blinking at once, matching the Paused broadcast
			// handling.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
					
			if (playlist != null && audioService != null)
			{
				// get service playlist
				Playlist serviceList = audioService.getPlaylist();
						
				// A non-empty service list that matches ours replaces the activity's playlist
				// object, so both share one list and its current index; an empty or missing
				// service list receives ours instead. A non-empty list that does not match is left
				// alone, and the service stays on it.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.matches(serviceList))
					{
						// use the service's playlist
						playlist = serviceList;
						
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
								
						// we need to redraw content
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
						
				if (playlistSyncPending)
				{
					playTrack(0);

					playlistSyncPending = false;
				}
			}
					
			// set initial shuffle and repeat indicator state
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			
			// attach cache file
			cacheService.switchCacheFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			metadataTaskRef = null;
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {

			// get action
			String action = intent.getAction();
			
			// skip if we are not playing this playlist
			if (!isPlayingPlaylist()) {
				return;
			}
			
			// Broadcasts are dropped above unless the service plays this playlist, so another
			// list's playback does not change these controls. The state extra is parsed with
			// PlaybackState.valueOf and drives buttons, blinking and the seek bar.
			if ("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action))
			{
				// update state
				String state = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
				intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
				
				// update UI
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						{
							// update track title
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							// Preparing already shows pause and resets the time, ahead of the
							// first position update.
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
						}
						break;
					case Stopped:
						{
							// clear seek bar
							resetSeekBar();

							updatePlayPauseButtons(false);
							stopBlinking();

							// clear status text unless it shows "no track"
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								// A no_track title stays; any other title is cleared on stop.
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						{
							// initialize seek bar and update track title
							updateSeekBar();

							updatePlayPauseButtons(true);
							stopBlinking();
						}
						break;
					case Paused:
						{
							updatePlayPauseButtons(false);
							// Paused makes the current time blink until a later state stops it.
							startBlinking();
						}
						break;
					default:
						break;
				}

				// update play indicator
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Every state change redraws the list so each row's play indicator follows the
					// service.
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action))
			{
				// update seek bar and progress
				if (seekBar != null)
				{
					// A missing extra reads as position 0.
					int currentPosition = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string; a non-empty one is blanked while the
				// service is stopped, unless the title already shows no_track.
				if (title != null && title.length() != 0)
				{
					// clear title if we are stopped
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				else
				{
					title = getString(R.string.no_track);
				}
				
				// update title
				setTrackTitle(title);
			}
			else if ("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals(action))
			{
				// currently ignored
			}
			else if ("com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// Errors replace the track title, which is also saved in statusText.
					setTrackTitle(error);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// currently ignored
			if ("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ringtone set
			} else if ("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR".equals(action)) {
				// error setting ringtone
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both swap in the playlist held by the playlist manager, keep the
			// current repeat and shuffle modes, sync the service and refresh the list and
			// indicators; LOADED also saves the list and updates the seek bar. NOT_LOADED starts
			// an expansion, and an ERROR_EXPANDING status stops the refresh animation.
			if ("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// get old service state before reloading
				boolean playingMyPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Read first because getRepeatMode and getShuffleMode can fall back to the
				// playlist about to be replaced.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist newList = Audio308534_PlaylistManager.getPlaylist();
				if (newList != null)
				{
					playlist = newList;
					
					// preserve shuffle and repeat modes when refreshing list
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					// update UI
					refreshAdapter();
					updateIndicators();
					
					// The loaded list is written back at once through the manager.
					savePlaylist();

					if (playingMyPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// update state
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// expand the playlist if it wasn't loaded
				expandPlaylist();
			}
			else if ("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// get old service state before reloading
				boolean playingMyPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newList = Audio308534_PlaylistManager.getPlaylist();
				if (newList != null)
				{
					playlist = newList;
					
					// preserve shuffle and repeat modes when refreshing list
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					// update UI
					refreshAdapter();
					updateIndicators();

					if (playingMyPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// cleanup
				stopRefreshAnimation();
			}
			else if ("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// ignored
			}
			else if ("com.pelriren.laguhitspalingsedih.Audio308534.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING has
				// an effect, ending the animation started by expandPlaylist.
				String typeString = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
				if (typeString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(typeString);
					
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// stop animation
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Writes to the activity's own preferences, not getPrefs: the first fully visible row, with -1
	 * from an empty or unlaid list stored as 0, plus the playlist's playback state name and
	 * current index. commit writes synchronously on the calling thread.
	 */
	private void savePlaybackState() {
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Applies the mode to service and playlist, repaints the indicator and stores the mode name
	 * under REPEAT_MODE in getPrefs, where getRepeatMode reads it back; a null or empty message
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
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
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on both the activity and service lists and reshuffles on SHUFFLE. The service
	 * list is reshuffled only when there is no local playlist or hasSameOrder reports its order
	 * differs from the local one, which covers both fields holding the same list already shuffled
	 * just above. The name is stored under PLAYLIST_MODE in getPrefs.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name in getPrefs wins, defaulting to OFF when absent; the playlist, then service,
	 * then OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null)
		{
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
	 * Shuffle on keeps the current icon and tints it with the primary color; sequential and any
	 * other mode reset the shuffle icon in the inactive secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					
					// always reset to proper icon
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					
					// default to off state
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
	 * differ only by tint, secondary for off and primary for all.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:

					// reset to repeat icon
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// set to repeat one icon
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// set to repeat icon
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// reset to repeat icon
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set by the connection callbacks; null until bound and after onDestroy, so most callers check
	 * it first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Each tick flips the current time between visible and invisible to show paused playback;
	 * blinkVisible holds the phase for the next tick.
	 */
	private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeView) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Named file holding the shuffle and repeat modes, separate from the getPreferences store that
	 * savePlaybackState and refreshAdapter use for scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", Context.MODE_PRIVATE);
	}

}
