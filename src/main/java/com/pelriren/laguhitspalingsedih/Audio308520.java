/*
 * Runs a music-player screen with a RecyclerView playlist and play, pause, previous, next,
 * shuffle, repeat and seek controls. The controls drive AudioService through intents; the activity
 * binds to that service in onStart and unbinds in onStop, when it also unregisters its three
 * broadcast receivers. The playlist is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, it is loaded, expanded and saved through
 * Audio308520_PlaylistManager, whose broadcasts swap the new list into both the activity and the
 * service. Shuffle and repeat choices persist in shared preferences and are mirrored into the
 * local and the service playlist. A per-track context menu offers track info (fetched by
 * background tasks and shown in a dialog), setting a ringtone, notification or alarm sound once
 * the permissions are granted, sharing, and cache actions. Service broadcasts update the title,
 * seek bar and buttons, and the elapsed time blinks while playback is paused.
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
 * The activity is its own click listener for every control button. It is also the item-click and
 * context-menu listener that PlaylistAdapter calls with a row index, and that index doubles as the
 * playlist index throughout.
 */
public class Audio308520 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * These ids go to showDialog. onCreateDialog builds each dialog once and onPrepareDialog
	 * refills it on every show. Showing DIALOG_GETTING_TRACK_INFO starts the metadata fetch, and
	 * every path of that fetch ends by showing DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstLaunch = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * -1 means the colour has not been resolved yet; onCreate then fills it from ColorUtils. The
	 * same value feeds the fallback label in shared text.
	 */
	int accentColor = -1;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it stays non-null after onStop
	 * unbinds. A non-null value therefore does not mean the connection is live; serviceBound
	 * tracks that.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;

	private boolean cacheBound;

	/**
	 * Filled by cacheConnection. Context-menu cache actions call it directly when it is set and
	 * otherwise send an intent to AudioCacheService.
	 */
	private AudioCacheService cacheService;

	/**
	 * The last text passed to setTrackTitle. It is saved across recreation and compared against
	 * the no_track string to decide when to blank the title.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;


	/**
	 * The context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index that are
	 * waiting on the write-settings screen or the storage permission. -1 in either means nothing
	 * is pending, and every refusal or cancel path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;
	/**
	 * The refresh entry whose action view is expanded as a progress indicator. It is null when the
	 * menu has not been built or the refresh entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
	 * expands the progress view once refreshItem is found. It is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry. It is true for playlists that
	 * are loaded and expanded through the playlist manager.
	 */
	private boolean needRefresh;

	/**
	 * A static instance shared by every instance of this activity. It is used only to answer
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker activityCallbacks =
			new AndromoActivity.ParentChecker();


	/**
	 * True when the track resource arrays describe a playlist that has to be loaded or expanded by
	 * Audio308520_PlaylistManager rather than built in place. This switches on loading in onCreate
	 * and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * While true, the next service connection or playlist refresh starts track 0. Both places
	 * reset it once they have acted.
	 */
	private boolean pendingPlaylistRefresh;

	private boolean retainingInstance;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so repeated shuffle or repeat toggles replace its text
	 * instead of queueing a new toast each time.
	 */
	private Toast toast = null;

	/**
	 * The foreground colour applied to the controls. applyColors replaces it from the toolbar
	 * theme or from the swatch callback.
	 */
	private int toolbarColor = -536870913;

	/**
	 * Set as soon as bindService is called, before any connection arrives. It stops onStart from
	 * binding twice, and it lets onStop unbind even if onServiceConnected never ran.
	 */
	private boolean bindRequested = false;

	/**
	 * A dimmed colour for inactive shuffle and repeat icons. applyColors derives it from
	 * toolbarColor.
	 */
	private int accentColorSecondary = -536870913;



	/**
	 * These switches gate the context-menu entries: ringtone (which also requires phone service),
	 * notification sound, alarm sound and share. shareMenuVisible instead gates the share entry in
	 * the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	// Current phase of the blinking time display
	private boolean blinkOn = false;

	/**
	 * The view inflated for the track info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * The text shown in the track info dialog, with its scroll offset. loadTrackInfo fills these
	 * fields, and they are saved and restored across recreation so a reopened dialog shows the
	 * same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. onPrepareDialog reads it to pick a task, and
	 * loadTrackInfo or a cancel clears it. A non-null value in the saved state makes onCreate
	 * treat track info as still requested.
	 */
	AudioItem trackItem;
	/**
	 * The running metadata task. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * onPrepareDialog compares a live stream's uri against this value; the stream metadata task
	 * runs only when they differ. The value is restored from the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onCreate reads it back from the saved state.
	 */
	boolean showingTrackInfo;

	private TrackInfoTask trackInfoTask;

	/**
	 * Each receiver is registered in onStart only while its field is null and unregistered and
	 * nulled in onStop, so null means not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private int toolbarSwatchColor;

	private Audio308520.CacheSyncTask cacheSyncTask;

	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * activity, the main thread. Runnables posted to it from background results therefore touch
	 * views on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int screenRotation = -1;

	/**
	 * Handles the AudioService binding: it takes the service instance, refreshes the seek bar,
	 * restores blinking when paused, and reconciles which playlist the activity and the service
	 * share.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Takes the service object out of the binder's serviceReference. The cast assumes the
			// bound service returns a ServiceBinder that wraps an AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused gets the blinking time display straight away,
			// because no STATE_CHANGED broadcast will arrive for a pause that happened earlier.
			if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				startBlinking();
			}

			// Service might contain more recent version
			// of playlist than our local version.
			if ( playlist != null && audioService != null )
			{
				// When the service holds a non-empty playlist, the activity adopts it only if it
				// matches the local one. A non-matching list is left alone, so isPlaylistPlaying
				// stays false and later service broadcasts are ignored. When the service has no
				// playlist or an empty one, the local playlist is pushed to it. Each hand-over
				// resets startPosition to 0 and clears auto-play on the service.
				final Playlist playlistFromService = audioService.getPlaylist();
				if ( playlistFromService != null && playlistFromService.size() != 0 )
				{
					if ( playlist.matches( playlistFromService ) )
					{
						playlist = playlistFromService;
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( playlistFromService );
						}
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
				}

				// A refresh that was waiting for the service starts playback at the first track
				// now that a service exists.
				if ( pendingPlaylistRefresh )
				{
					playTrack( 0 );
					pendingPlaylistRefresh = false;
				}
			}

			// Runs after the playlist is settled, because getShuffleMode and getRepeatMode fall
			// back on the playlist or the service when preferences are unavailable.
			updateModeIcons();
		}


		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Like the player binding, this takes the AudioCacheService instance out of a
			// ServiceBinder, then loads its cache state from the named file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.loadCache( "Audio308520_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;

			trackInfoTask = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view, and blinkOn records which phase comes next. From
	 * blinkOn false, the first tick hides the view and sets blinkOn true, and the second shows it
	 * again. stopBlinking leaves the view visible however many ticks ran.
	 */
	private BlinkTimer blinkController = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( timeCurrentView != null )
			{
				if ( blinkOn )
				{
					timeCurrentView.setVisibility( View.VISIBLE );
				}
				else
				{
					timeCurrentView.setVisibility( View.INVISIBLE );
				}
				blinkOn = ! blinkOn;
			}
		}
	} );

	/**
	 * Refreshes the seek bar and the elapsed time from the service, then re-posts itself one
	 * second later only while the service reports playing. A pause or stop ends the loop without
	 * any explicit cancel. A position of -1 still goes to setProgress, but the text then shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null && seekBar != null )
			{
				int seekPosition = audioService.getCurrentPosition();
				if ( seekPosition != -1 )
				{
					seekBar.setProgress( seekPosition );
					setCurrentTime( TimeFormatter.format( seekPosition ) );
				}
				else
				{
					seekBar.setProgress( seekPosition );
					setCurrentTime( "0:00" );
				}

				if ( audioService.isPlaying() )
				{
					seekBar.postDelayed( this, 1000L );
				}
			}
		}
	};

	private static String getEventName() {
		// Lowercases the fixed "Audio" prefix, so this returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio308520_activity_title );
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, so navigation targets are set
		// in resources rather than in code.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is delegated to the shared static checker with the "material"
		// key.
		return activityCallbacks.isReachable( this, "material" );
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

		// Supplies the layout that every findViewById lookup in this class searches.
		setContentView( R.layout.audio_main );
	}

	/**
	 * Sets up the player screen in a fixed order. It inflates the controls, wires the buttons and
	 * the list, restores saved state, then chooses how the playlist is obtained. Volume stream,
	 * ad, display rotation and colours are set up last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio308520_activity_title);


		// The controls layout is inflated into the stub's place. With NO_ID as the inflated id,
		// the inflated root keeps whatever id its own layout gives it instead of taking one from
		// the stub.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls);
		if ( stub != null )
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			final View stubContents = stub.inflate();
			if (stubContents == null)
			{
				stub.setVisibility( View.GONE );
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility often. The other buttons are only wired here.
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton!=null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton!=null) {
			nextButton.setOnClickListener(this);
		}



		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle);

		if (shuffleButton!=null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat);

		if (repeatButton!=null) {
			repeatButton.setOnClickListener(this);
		}


		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager( layoutManager );

		if ( accentColor == -1 )
		{
			accentColor = ColorUtils.getAccentColor( this );
		}


		// This becomes true when the saved state shows the info dialog open or a track info fetch
		// in progress. Later it forces an immediate playlist load instead of allowing a day-old
		// copy.
		boolean requestingTrackInfoOnResume;
		if ( savedInstanceState != null ) {

			requestingTrackInfoOnResume = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = requestingTrackInfoOnResume;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			// A non-null item here means a fetch was interrupted by recreation. It counts as a
			// track info request even when the dialog itself was not showing.
			trackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( trackItem != null ) {
				requestingTrackInfoOnResume = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString( "StatusText" );
			// The restored title is shown at once, before any service connection can supply one.
			if (statusText!=null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable" );

		}
		else
		{
			requestingTrackInfoOnResume = false;
		}

		pendingPlaylistRefresh = false;


		// Chooses the playlist source only when the manager is idle. If it is busy, its broadcast
		// will deliver the playlist later.
		if ( ! Audio308520_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio308520_track_types,
					R.array.Audio308520_track_files
			);
			if ( playlistExpandable )
			{
				needRefresh = true;

				// This goes to the manager as the MAX_AGE_MILLISECS extra. It is 0 when track info
				// is showing or pending, and otherwise 1000 × 60 × 60 × 24 = 86,400,000 ms, one
				// day.
				final long pollIntervalMilliseconds =
						( showingTrackInfo || requestingTrackInfoOnResume )
								? 0
								: ( 1000L * 60L * 60L * 24L );

				loadPlaylateLater( pollIntervalMilliseconds );
			}
			else
			{
				// A static playlist is built in place from the four resource arrays under the
				// asset folder, with the saved shuffle and repeat modes, and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.folder = "Audio308520/playlist_791533_647284_308520";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources( this,
								R.array.Audio308520_track_files,
								R.array.Audio308520_track_titles,
								R.array.Audio308520_track_descriptions,
								R.array.Audio308520_track_types );
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already loading or expanding. On a fresh start expandability is
			// recomputed, because no saved state can supply it. A running expansion shows the
			// refresh progress, which is deferred through startProgressWhenReady if the menu is
			// not built yet.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio308520_track_types,
						R.array.Audio308520_track_files
				);
				needRefresh = playlistExpandable;
			}

			if ( Audio308520_PlaylistManager.isExpanding(this) )
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if ( display!=null) {
			screenRotation = display.getRotation();
		}

		// -1 asks applyColors to take the foreground colour from the toolbar theme.
		applyColors(-1);

	}

	/**
	 * With -1, toolbarColor comes from the toolbar theme's text colour. Any other value is used as
	 * given, so opaque white (-1 as an ARGB int) cannot be passed as a real colour. The secondary
	 * colour is then derived as the theme's inactive shade of toolbarColor. Playback buttons, the
	 * title and both time labels are tinted with toolbarColor; shuffle and repeat start in the
	 * secondary colour.
	 */
	private void applyColors( int color )
	{
		if ( color == -1 )
		{
			final int themeId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			// A theme id of 0 means no toolbar theme attribute is set, and toolbarColor keeps its
			// previous value.
			if ( themeId != 0 )
			{
				toolbarColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId ) );
			}
		}
		else
		{
			toolbarColor = color;
		}


		// If no toolbar theme is found below, the secondary colour stays equal to toolbarColor,
		// and active and inactive mode icons look the same.
		accentColorSecondary = toolbarColor;

		final int themeId1 = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( themeId1 != 0 )
		{
			accentColorSecondary = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, themeId1 ), toolbarColor );
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if ( playImage != null)
		{
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if ( pauseImage != null) {
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById( R.id.track_title);
		if ( trackTitle != null) {
			trackTitle.setTextColor( toolbarColor );
		}



		TextView currentTimeText = (TextView) findViewById( R.id.time_current);
		if ( currentTimeText != null) {
			currentTimeText.setTextColor( toolbarColor );
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if ( prevImage != null) {
			prevImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if ( nextImage != null) {
			nextImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN );
		}


		ImageView shuffleImage = (ImageView) findViewById( R.id.indicator_shuffle);
		if ( shuffleImage != null) {
			shuffleImage.setColorFilter( accentColorSecondary, PorterDuff.Mode.SRC_IN );
		}
		ImageView repeatImage = (ImageView) findViewById( R.id.indicator_repeat);
		if ( repeatImage != null) {
			repeatImage.setColorFilter( accentColorSecondary, PorterDuff.Mode.SRC_IN );
		}


		TextView totalTimeText = (TextView) findViewById( R.id.time_total);
		if ( totalTimeText != null) {
			totalTimeText.setTextColor( toolbarColor );
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if ( swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);

			if (root!=null) {
				root.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColors( toolbarColor );
	}


	/**
	 * Binds to the player service, registers the three receivers, and refreshes the seek bar.
	 * onStop undoes each step, so every start is paired with one stop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is re-read from preferences on every start, so a change made elsewhere
		// applies on return.
		playerType = PodcastPreferences.getPlayerType(this);

		if ( ! serviceBound && ! bindRequested ) {
			bindRequested = true;

			// BIND_AUTO_CREATE creates the service if it is not running. The intent carries the
			// START action and player type 0, the same type the play button sends.
			Intent intent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra( "com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0 );
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when their field is null, so repeated onStart calls never
		// register a second copy.
		if ( audioServiceReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR" );
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are reloaded on restart, according to the status the
		// manager last recorded. EXPANDED triggers a fresh expansion (which also saves), SAVED
		// triggers a load that accepts a copy up to one day old, and any other status does
		// nothing.
		if ( playlistExpandable )
		{
			AdHelper.reset();

			final PlaylistStatus playlistStatus = Audio308520_PlaylistManager.readStatus( this );
			if ( playlistStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				final long pollIntervalMilliseconds = ( 1000L * 60L * 60L * 24L );

				loadPlaylateLater( pollIntervalMilliseconds );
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

		// Stores the list scroll position and the current track before the activity may be stopped
		// or destroyed.
		savePlaylistPosition();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Tears down in the reverse order of onStart. It saves the playlist unless the manager is
	 * already saving or expanding, cancels the cache sync, unbinds, unregisters the receivers and
	 * drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ( playlistExpandable && ! Audio308520_PlaylistManager.isSavingOrExpanding(this) )
		{
			savePlaylist();
		}

		if (cacheSyncTask!=null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask=null;
		}

		// Unbinding when only bindRequested is set covers the gap between bindService and
		// onServiceConnected. Both flags are cleared so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound=false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null ) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null )
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping trackTitleView also acts as a flag: updateSeekBar reloads the now-playing text
		// from the service only while it is null. The seek bar is found again on the next update.
		trackTitleView = null;
		seekBar = null;

		stopBlinking();

		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A metadata fetch still running is cancelled so it cannot deliver into a destroyed
		// activity.
		if (pendingTask!=null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		trackItem = null;

		audioService=null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key written here must match the key onCreate reads back. The scroll offset is stored
	 * only while the info dialog is showing and its view exists; otherwise the key is absent and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ( trackItem != null ) {
			outState.putParcelable( "GettingTrackInfo", trackItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && ( trackInfoView != null ) ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefresh );

		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );


		outState.putString( "StatusText", statusText );
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * The first call creates the adapter; later calls swap the playlist into the existing adapter.
	 * The list then scrolls back to the saved first visible row, and a pending refresh may start
	 * playback.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null )
		{
			return;
		}

		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter(
					new PlaylistAdapter( this, this, this, playlist,
							R.layout.audio_list_row_audio308520) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		// Return to saved position in playlist
		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			// The row saved by savePlaylistPosition in the activity's private preferences,
			// defaulting to the top.
			int scrollPosition = preferences.getInt( "listIndex", 0);

			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition(scrollPosition);
			}
		}

		if ( pendingPlaylistRefresh )
		{
			if ( playlist != null && audioService != null )
			{
				final Playlist playlistFromService = audioService.getPlaylist();
				// A pending refresh starts track 0 when the service is stopped, or when it is
				// paused on a different playlist. A service that is playing, or paused on this
				// list, is left untouched. The flag clears only when both a playlist and a service
				// exist, so otherwise it waits for onServiceConnected.
				boolean serviceListActive = playlist.matches( playlistFromService );
				if ( audioService.isStopped() ||
						( audioService.isPaused() && ! serviceListActive ) )
				{
					playTrack( 0 );

				}

				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * The local current index changes first. The service is then handed the playlist and sent the
	 * play action with the track index. If the adapter has no item at that index or no service
	 * instance exists, only the local index changes.
	 */
	private void playTrack( int index )
	{
		if (playlist!=null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item0 = ( adapter != null ? (AudioItem) adapter.getItem( index ) : null);
		if ( item0 != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition=0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio308520.this, audioService.getClass());
			playIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Nulling the title view makes the next updateSeekBar fetch the new now-playing text.
			trackTitleView = null;

			// Without a live binding the same play intent is used to bind. The seek bar is then
			// refreshed by onServiceConnected instead of here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateSeekBar();
		}
	}


	@Override
	public final void onItemClick( int viewIndex )
	{
		final int position = viewIndex;

		// A negative index, which the adapter may report for a row without a position, is ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	private SharedPreferences getAppPrefs() {
		// This named file holds the shuffle and repeat modes and is shared by any component that
		// opens the same name. It is separate from getPreferences, which is private to this
		// activity and holds the list position.
		return getSharedPreferences( "com.pelriren.laguhitspalingsedih.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The new mode is applied to the service, the local playlist and the icon, then persisted.
	 * commit writes synchronously on the calling thread. A null or empty message shows no toast,
	 * as the menu paths use.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}

		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon( repeatMode );

		SharedPreferences preferences = getAppPrefs();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {

				editor.putString( "REPEAT_MODE", repeatMode.name() );

				editor.commit();
			}
		}

		if ( toastMessage != null && toastMessage.length() > 0 )
		{
			showToast(toastMessage);
		}
	}

	private void setShuffleMode( Playlist.ShuffleMode playlistMode, String toastMessage )
	{
		// Switching to SHUFFLE reorders the local playlist at once; switching to SEQUENTIAL only
		// records the mode.
		if ( playlist != null )
		{
			playlist.shuffleMode = playlistMode;
			if ( playlistMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService!=null)
		{
			serviceList = audioService.getPlaylist();
		}
		// The service's playlist gets the mode too. It is shuffled only when there is no local
		// playlist or serviceList.hasSameOrder(playlist) returns false.
		if ( serviceList != null )
		{
			serviceList.shuffleMode = playlistMode;
			if ( playlistMode == Playlist.ShuffleMode.SHUFFLE
					&& ( playlist == null || ! serviceList.hasSameOrder( playlist ) )
					)
			{
				serviceList.shuffle();
			}
		}


		updateShuffleIcon( playlistMode );

		SharedPreferences preferences = getAppPrefs();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", playlistMode.name() );
				editor.commit();
			}
		}


		if ( toastMessage != null && toastMessage.length() > 0 )
		{
			showToast(toastMessage);
		}

	}

	/**
	 * The mode is read from preferences, defaulting to OFF. Enum.valueOf returns a constant or
	 * throws IllegalArgumentException for an unknown stored name, so the fallback chain below runs
	 * only when getAppPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPrefs();
		if ( preferences != null )
		{
			String eventName = preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			repeatMode = Playlist.RepeatMode.valueOf(eventName);
		}

		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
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
	 * Works like getRepeatMode with the PLAYLIST_MODE key and a SEQUENTIAL default. The playlist
	 * and service fallbacks are again reached only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences preferences = getAppPrefs();
		if ( preferences != null )
		{
			String eventName = preferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			playlistMode = Playlist.ShuffleMode.valueOf(eventName);
		}
		if ( playlistMode == null )
		{
			if ( playlist != null )
			{
				playlistMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void savePlaylistPosition()
	{
		// The first fully visible row is stored as the scroll position; -1, when no row is fully
		// visible, becomes 0. The playback state and current track index are stored only when a
		// playlist exists.
		if ( layoutManager != null )
		{
			// Save position in playlist
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( scrollPosition == -1 )
			{
				scrollPosition = 0;
			}
			SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", scrollPosition);

					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );

						int playlistSongIndex = playlist.getCurrentIndex();
						editor.putInt( "currentTrack", playlistSongIndex);
					}

					editor.commit();
				}
			}
		}
	}

	// Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share entry is either pinned to the action bar with its icon or removed. The refresh
		// entry is kept only when needRefresh is true. A progress request made before the menu
		// existed is honoured now through showRefreshAction.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu);

		if ( shareMenuVisible )
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if ( needRefresh )
		{
			refreshItem = menu.findItem(R.id.refresh);

			if ( startProgressWhenReady )
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked submenu entries always reflect the saved
		// modes. Any shuffle mode other than SEQUENTIAL checks "on".
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleItem != null )
		{
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if ( shuffleMenu != null )
			{
				final Playlist.ShuffleMode playlistMode = getShuffleMode();

				final int selectedMenuItemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;

				MenuItem selectedMenuItem = shuffleMenu.findItem(selectedMenuItemId);
				if (selectedMenuItem!=null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if ( repeatItem != null )
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if ( repeatMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// OFF, and any mode not listed in the switch, checks the "off" entry.
				int selectedMenuItemId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
					case ONE_TRACK:
						selectedMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;

				}

				MenuItem selectedMenuItem = repeatMenu.findItem(selectedMenuItemId);
				if (selectedMenuItem!=null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Repeat choices are handled only when a playlist exists. Shuffle choices never set
		// handled, so they also reach the base class after being applied.
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.repeat_mode_all: {
				if ( playlist != null ) {
					setRepeatMode(  Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if ( playlist != null ) {
					setRepeatMode(  Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if ( playlist != null ) {
					setRepeatMode(  Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(  Playlist.ShuffleMode.SHUFFLE, null );
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expansion, so the list returns there when
				// the expanded playlist is shown.
				savePlaylistPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.goto_current_track: {

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if ( audioService != null )
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							Audio308520.this, audioService.getClass());
					startService(serviceIntent);
				}

				handled = true;
				break;
			}

			case R.id.share:
			{
				// The share text comes from the service when it has a track: "listening to" plus
				// the now-playing title, unless that title is the no_track text. A remote item
				// also appends its uri, so a title "Song" with uri u gives the title phrase, a
				// space, then u. Without a service track, the local current item is described
				// instead. Empty text falls back to a label derived from the accent colour.
				String text = "";

				if ( audioService != null && audioService.hasTrack() )
				{
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0
							&& ! trackTitle.equals( getString( R.string.no_track ) )
							)
					{
						text = getString( R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( text.length() > 0 )
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					text = describeItem(playlist.getCurrentItem());
				}


				if ( text.length() == 0 )
				{
					text = getString( R.string.listening_to, ColorUtils.getLabel( this, accentColor ) );
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				handled = true;
				break;
			}

			default:
				break;
		}

		// Unhandled items, including the shuffle entries, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * This is true when the service holds a playlist that matches ours, whatever the actual play
	 * state. Seek, previous and next use it to decide whether to talk to the service.
	 */
	private boolean isPlaylistPlaying() {
		return ( audioService != null &&
				       playlist != null &&
				       playlist.matches( audioService.getPlaylist() ) );
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int viewIndex) {

		final int position = viewIndex;

		// Invalid indexes get no menu. Each entry's group id selects the action, and its item id
		// carries the track index back to onContextItemSelected.
		if ( playlist == null || ! playlist.isValidIndex( position ) )
		{
			return;
		}

		AudioItem item=playlist.getItem(position);
		if (item!=null) {
			menu.setHeaderTitle(item.title);

			// Group 6, track info, is offered only when the item exists, which is also when its
			// title becomes the header.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info );
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
		}
		if (notificationMenuEnabled) {
			menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
		}
		if (alarmMenuEnabled) {
			menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
		}
		if (shareMenuEnabled) {
			menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}

	// Context menu; the group id selects the action, the item id is the track index
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track index. -1 is passed on to the base class untouched.
		int index=item.getItemId();

		if (index==-1) {
			return super.onContextItemSelected(item);
		}

		int subMenuIndex = item.getGroupId();

		switch (subMenuIndex) {

			// The track is stored and the progress dialog shown. Preparing that dialog starts the
			// actual fetch, so the order here matters.
			case 6: {
				if ( playlist != null ) {
					final AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null ) {
						audioItem.type.isLiveStream();
						trackItem = audioItem;
						showDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
				break;
			}

			// Groups 1 to 3 first need the system write-settings permission and then the storage
			// permission. The group id is reused as the permission request code, which
			// ensureStoragePermission and onRequestPermissionsResult map back to a ringtone type.
			case 1: {

				if (ringtoneMenuEnabled) {
					if ( canWriteSettings() )
					{
						ensureStoragePermission( subMenuIndex, index );
					}
					else
					{
						requestWriteSettings( subMenuIndex, index );
					}
				}
				break;
			}

			case 2: {

				if (notificationMenuEnabled) {
					if ( canWriteSettings() )
					{
						ensureStoragePermission( subMenuIndex, index );
					}
					else
					{
						requestWriteSettings( subMenuIndex, index );
					}
				}
				break;
			}

			case 3: {

				if (alarmMenuEnabled) {
					if ( canWriteSettings() )
					{
						ensureStoragePermission( subMenuIndex, index );
					}
					else
					{
						requestWriteSettings( subMenuIndex, index );
					}
				}
				break;
			}

			case 4: {

				// Shares a description of the pressed track, not the one playing. An empty
				// description falls back to the accent-colour label, and a missing item or
				// playlist shows an error toast instead.
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem( index );
						if ( audioItem != null ) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ColorUtils.getLabel(Audio308520.this, accentColor));
							}
							shareIntent = new Intent( Intent.ACTION_SEND );
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio308520.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio308520.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent!=null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Downloads a remote, non-live track with auto-play. The call goes straight to the
			// cache service when connected, or else through a DOWNLOAD intent carrying the same
			// uri and flag.
			case 11: {

				if ( playlist != null ) {

					final AudioItem audioItem = playlist.getItem( index);
					if ( audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream() ) {

						if ( cacheService != null ) {
							cacheService.download( audioItem.uri, false,
									true );
						} else {
							Intent cacheIntent = new Intent( "com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri );
							cacheIntent.putExtra( "com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true );
							startService( cacheIntent );
						}

						getEventName();
						getActivityTitleForAnalytics();
					}

				}
				break;
			}

			// Same as group 11 but with auto-play off.
			case 12: {

				if ( playlist != null ) {

					final AudioItem audioItem = playlist.getItem( index);
					if ( audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream() ) {

						if ( cacheService != null ) {
							cacheService.download( audioItem.uri, false,
									false );
						} else {
							Intent cacheIntent = new Intent( "com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri );
							cacheIntent.putExtra( "com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false );
							startService( cacheIntent );
						}

					}

				}
				break;
			}

			// Cancelling a download needs a connected cache service; without one nothing happens.
			case 13: {

				if ( playlist != null && cacheService != null ) {

					final AudioItem audioItem = playlist.getItem( index);
					if ( audioItem != null ) {
						cacheService.cancelDownload( audioItem.uri );
					}

				}
				break;
			}

			// Groups 14 and 15 both start playback of the pressed track.
			case 14: {

				playTrack( index );

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 15: {

				playTrack( index );

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause applies only when our playlist is active in the service and the pressed row is
			// its current track.
			case 16: {
				if ( audioService != null && playlist != null
						&& playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							Audio308520.this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}

			// Stop follows the same rule as pause: only the current track of the active playlist.
			case 17: {
				if ( audioService != null && playlist != null
						&& playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );

					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							Audio308520.this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}

			// For the current track of the active list, this seeks to 0 and resets its cache
			// priority. For any other row, only the priority is reset, which needs the cache
			// service. The list is redrawn only if something changed.
			case 18: {
				if ( audioService != null && playlist != null ) {

					boolean changed = false;

					if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						audioService.seekTo( 0 );
						if ( cacheService != null ) {
							cacheService.setPriority( playlist.getUri( index ), 0 );
						}
						changed = true;
					}
					else if ( cacheService != null )
					{
						cacheService.setPriority( playlist.getUri( index ), 0 );
						changed = true;
					}

					if ( changed ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached copy, directly when the cache service is connected and by a
			// DELETE intent otherwise.
			case 19: {
				if ( playlist != null ) {

					final AudioItem audioItem = playlist.getItem( index );
					if ( audioItem != null ) {
						if ( cacheService != null ) {
							cacheService.deleteCachedFile( audioItem.uri );
						} else {
							Intent cacheIntent = new Intent( "com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri );
							startService( cacheIntent );
						}
					}
				}
				break;
			}

			default: return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the pending action first, because the permission result and the rationale dialog
	 * both run later and read it from the fields. Without the permission, the user either sees the
	 * rationale dialog or is asked directly. With it, the group maps to a type right away: 1 to
	 * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM. The pending fields are then cleared.
	 */
	private void ensureStoragePermission( int requestCode, int index )
	{
		pendingRequestCode = requestCode;
		pendingIndex = index;

		if ( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				final String message = getString(
						R.string.file_save_permission_request );

				final DialogInterface.OnClickListener buttonListener =
						new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch ( which )
										{
											// The request uses the stored pendingRequestCode, so
											// the later result still maps to the right ringtone
											// type.
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions( Audio308520.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode );
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												pendingRequestCode = -1;
												pendingIndex = -1;
												break;
										}
									}
								};

				final DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										pendingRequestCode = -1;
										pendingIndex = -1;
									}
								};

				showPermissionDialog(message, buttonListener, onCancelListener);

			} else {

				ActivityCompat.requestPermissions( this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode );
			}
		}
		else
		{
			switch ( requestCode )
			{
				case 1:
					setAsRingtone( index, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setAsRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setAsRingtone( index, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}

	private void showPermissionDialog( String message,
									   DialogInterface.OnClickListener buttonListener,
									   DialogInterface.OnCancelListener onCancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, buttonListener )
				.setNegativeButton( android.R.string.cancel, buttonListener )
				.setOnCancelListener( onCancelListener )
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 are the context-menu groups. Only a first result of PERMISSION_GRANTED
	 * applies the sound, using the stored pendingIndex. The pending fields are cleared on every
	 * path, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone( pendingIndex, RingtoneManager.TYPE_RINGTONE );
				}

				break;
			}
			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
				}

				break;
			}
			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone( pendingIndex, RingtoneManager.TYPE_ALARM );
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingIndex = -1;
	}


	/**
	 * Keeps the pending action while the user visits the system screen that grants write-settings
	 * access to this package. onActivityResult resumes it under request code 50, and refusing or
	 * cancelling the dialog drops it.
	 */
	private void requestWriteSettings( int requestCode, int index )
	{
		pendingRequestCode = requestCode;
		pendingIndex = index;

		final String message = getString(
				R.string.write_settings_permission_request );

		final DialogInterface.OnClickListener buttonListener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent goToSettings = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS");
								goToSettings.setData(
										Uri.parse( "package:com.pelriren.laguhitspalingsedih" )
								);

								// The result is handled in onActivityResult()
								final int SET_SETTINGS = 50;
								startActivityForResult( goToSettings, SET_SETTINGS );

								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
						}
					}
				};

		final DialogInterface.OnCancelListener onCancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				};

		showPermissionDialog( message, buttonListener, onCancelListener );
	}

	private boolean canWriteSettings()
	{
		// Write-settings access is a runtime grant from API 23 on; below that it counts as always
		// available.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}
		else
		{
			return true;
		}
	}

	/**
	 * Receives a fetch result and posts the dialog work to the main-thread handler. The result may
	 * be delivered from any thread, while removeDialog and showDialog must run on the UI thread.
	 * The task and item are cleared first, so a later cancel has nothing to cancel.
	 */
	void loadTrackInfo(final AudioItem item,
							   final TrackInfo2 trackInfo) {

		pendingTask = null;

		trackItem=null;

		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Only the exact instance returned by TrackInfo2.empty() counts as "no info",
					// because the comparison is by reference. With info, the title becomes the
					// item title, a blank line, then the stream's song title, for example "Item" +
					// eol + eol + "Song". The status block lists online state, listeners, peak,
					// maximum and bitrate, one per line.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String eol = System.getProperty("line.separator");
						String title = trackInfo.getSongTitle();
						if (title.length() > 0) {
							trackInfoTitle = item.title + eol +
									                 eol + title;
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(
								trackInfo.status != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline)
								+
								eol +
								getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners) +
								eol +
								getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners) +
								eol +
								getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners) +
								eol +
								getString(R.string.metadata_bitrate,
										trackInfo.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for any info produced by this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});

		}
	}

	/**
	 * Returns true for a non-null uri that differs from lastBadHtml. While lastBadHtml is null,
	 * any non-null uri qualifies.
	 */
	private boolean hasNewHtml(String json) {

		return ( json != null
						 && ! json.equals( lastBadHtml ) );
	}

	// Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog once per id. Content is set later in onPrepareDialog, which runs on
		// every show.
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is inflated without a parent and kept in a field, so onPrepareDialog
				// and onSaveInstanceState can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Both closing paths clear the flag, so a later recreation does
								// not reopen the dialog.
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
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling while a task runs stops it and discards the dialog. With no
						// task in flight, the cancel only dismisses.
						if (pendingTask!=null) {
							pendingTask.cancel(true);
							pendingTask = null;
							trackItem = null;
							removeDialog( DIALOG_GETTING_TRACK_INFO );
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

		// Track info: every show refills the dialog from the trackInfo fields. Each optional
		// section (heading, divider and text) is shown only when its text is non-empty, and an
		// empty title falls back to a placeholder string.
		super.onPrepareDialog(id,dialog);
		switch(id) {
			case DIALOG_TRACK_INFO:
				if(showingTrackInfo && trackInfoView!=null) {
					TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleText != null) {
						String trackInfoTitle = this.trackInfoTitle;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackInfoTitleText.setText(trackInfoTitle);
						} else {
							trackInfoTitleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeader=trackInfoView.findViewById(R.id.artist_heading);
					View artistLine=trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String trackInfoArtist = this.trackInfoArtist;
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if ( artistHeader != null ) {
							artistHeader.setVisibility(View.VISIBLE);
						}
						if ( artistLine != null ) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if ( trackInfoArtistText != null ) {
							trackInfoArtistText.setText(trackInfoArtist);
							trackInfoArtistText.setVisibility(View.VISIBLE);
						}
					} else {
						if ( artistHeader != null ) {
							artistHeader.setVisibility(View.GONE);
						}
						if ( artistLine != null ) {
							artistLine.setVisibility(View.GONE);
						}
						if ( trackInfoArtistText != null ) {
							trackInfoArtistText.setVisibility(View.GONE);
						}
					}

					View albumHeader=trackInfoView.findViewById(R.id.album_heading);
					View albumLine=trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					String trackInfoAlbum = this.trackInfoAlbum;
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if ( albumHeader != null ) {
							albumHeader.setVisibility(View.VISIBLE);
						}
						if ( albumLine != null ) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if ( trackInfoAlbumText != null ) {
							trackInfoAlbumText.setText(trackInfoAlbum);
							trackInfoAlbumText.setVisibility(View.VISIBLE);
						}
					} else {
						if ( albumHeader != null ) {
							albumHeader.setVisibility(View.GONE);
						}
						if ( albumLine != null ) {
							albumLine.setVisibility(View.GONE);
						}
						if ( trackInfoAlbumText != null ) {
							trackInfoAlbumText.setVisibility(View.GONE);
						}
					}

					View yearHeader=trackInfoView.findViewById(R.id.year_heading);
					View yearLine=trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					String trackInfoYear = this.trackInfoYear;
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if ( yearHeader != null ) {
							yearHeader.setVisibility(View.VISIBLE);
						}
						if ( yearLine != null ) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if ( trackInfoYearText != null ) {
							trackInfoYearText.setText(trackInfoYear);
							trackInfoYearText.setVisibility(View.VISIBLE);
						}
					} else {
						if ( yearHeader != null ) {
							yearHeader.setVisibility(View.GONE);
						}
						if ( yearLine != null ) {
							yearLine.setVisibility(View.GONE);
						}
						if ( trackInfoYearText != null ) {
							trackInfoYearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeader=trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					String trackInfoShoutcast = this.trackInfoShoutcast;
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if ( shoutcastHeader != null ) {
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if ( shoutcastLine != null ) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if ( trackInfoShoutcastText != null ) {
							trackInfoShoutcastText.setText(trackInfoShoutcast);
							trackInfoShoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if ( shoutcastHeader != null ) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if ( shoutcastLine != null ) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if ( trackInfoShoutcastText != null ) {
							trackInfoShoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeader=trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine=trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					String trackInfoDescription = this.trackInfoDescription;
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if ( descriptionHeader != null ) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if ( descriptionLine != null ) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if ( trackInfoDescriptionText != null ) {
							trackInfoDescriptionText.setText(trackInfoDescription);
							trackInfoDescriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog lays out; scrolling
							// before measurement would have no effect.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if ( scroll != null ) {
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if ( descriptionHeader != null ) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if ( descriptionLine != null ) {
							descriptionLine.setVisibility(View.GONE);
						}
						if ( trackInfoDescriptionText != null ) {
							trackInfoDescriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Each time the progress dialog is shown, the metadata fetch for trackItem starts
			// here. Live streams whose uri differs from lastBadHtml use StreamMetadataTask, and
			// other live streams get empty info at once. Assets use AssetInfoTask, and everything
			// else uses CacheLoadTask. Every path ends in the track info dialog.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = trackItem;

				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						if ( hasNewHtml( item.uri ) )
						{
							// The item is kept in trackItem while the task runs, so
							// onSaveInstanceState can preserve an unfinished request.
							trackItem = item;
							StreamMetadataTask.AudioDataListener listener = new AudioItemSourceListener( this, item );
							StreamMetadataTask task = new StreamMetadataTask( listener );
							pendingTask = task;
							task.execute( new String[]{ item.uri } );
							return;
						}
						loadTrackInfo( item, TrackInfo2.empty() );
						return;
					}

					trackItem = item;
					TrackInfoCallback listener = new AudioInfoResultHandler( this, item );
					if ( item.isAsset() )
					{
						AssetInfoTask task = new AssetInfoTask( listener );
						pendingTask = task;
						try {
							String uri = item.uri;
							// An asset path is prefixed with the playlist's folder when one is
							// set. With folder f and uri "song.mp3", it opens "f/song.mp3"; with
							// no folder, it opens "song.mp3".
							final String playlistFolder = playlist != null ? playlist.folder : null;
							String path = playlistFolder != null && ! "".equals( playlistFolder )
									? playlistFolder + "/" + uri
									: uri;
							task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
							return;
						} catch ( IOException e ) {
							e.printStackTrace();
							pendingTask = null;
							trackItem = null;
							if ( handler != null ) {
								handler.post(new AudioInfoDialogRunnable( this, item ));
							}
							return;
						}
					}

					CacheLoadTask cacheLoadTask = new CacheLoadTask( listener );
					pendingTask = cacheLoadTask;
					cacheLoadTask.execute( new String[]{ item.uri } );
					return;
				}

				// With no track to fetch, for example after a cancel, the progress dialog is
				// dismissed and a toast shown. The removal is posted so it runs after onPrepareDialog
				// returns rather than during it.
				if ( handler != null ) {
					handler.post(new TrackInfoErrorRunnable( this ));
				}
				break;

			default:
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 50 is the code requestWriteSettings used for the system settings screen. If access is
		// now granted and an action is pending, the storage-permission step continues. Otherwise
		// the pending action is dropped. Every result still reaches the base class.
		if ( requestCode == 50 ) {
			if (canWriteSettings())
			{
				if ( pendingRequestCode != -1 && pendingIndex != -1 )
				{
					ensureStoragePermission(pendingRequestCode, pendingIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}


		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports phone type 0 (PHONE_TYPE_NONE
	 * in the platform). If the manager cannot be obtained, the method answers true.
	 */
	private boolean hasPhoneService()
	{
		boolean flag = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if(phoneType == 0)
				flag = false;
		}
		return flag;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and a phone present for ringtones. Each failure shows its own toast. On success, the item,
	 * folder and type go to SetRingtoneService, whose result broadcasts SetRingtoneReceiver
	 * listens for.
	 */
	private void setAsRingtone(int index, int type) {

		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				final AudioItem audioItem =
						playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
				if ( audioItem != null )
				{
					if ( audioItem.type.isLiveStream() )
					{
						Toast.makeText( Audio308520.this,
								getString( R.string.unable_to_set_live_stream,
										getRingtoneTypeName( type ) ),
								Toast.LENGTH_LONG ).show();

						return;
					}

					if ( ! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( Audio308520.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG ).show();

					}
					else
					{
						Intent cacheIntent = new Intent(Audio308520.this,
								SetRingtoneService.class );
						cacheIntent.putExtra(
								"com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						cacheIntent.putExtra(
								"com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder );
						cacheIntent.putExtra(
								"com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE",
								type );
						startService(cacheIntent);
					}
				}
				else
				{
					Toast.makeText( Audio308520.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( Audio308520.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG ).show();
			}


		}
		else
		{
			Toast.makeText( Audio308520.this,
					getString( R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type) ),
					Toast.LENGTH_LONG ).show();

		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings and throws for any other
	 * value. Every caller in this class passes one of the three.
	 */
	private String getRingtoneTypeName(int type) {
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString( R.string.ringtone );

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString( R.string.notification_sound );

			case RingtoneManager.TYPE_ALARM:
				return getString( R.string.alarm_sound );

			default:
				throw new IllegalArgumentException("Invalid type: " + type );
		}

	}


	/**
	 * Builds "Title (Artist, Album, Year)", skipping empty parts, and adds a space and the uri for
	 * remote items. For example, title "Rain", no artist, album "Best", year "1999" gives "Rain
	 * (Best, 1999)". A local item with title only gives just the title. With no title, the uri
	 * alone is used, and a null uri becomes "". The result is always wrapped in the listening_to
	 * string.
	 */
	private String describeItem( AudioItem item )
	{
		String trackDescription = "";
		if ( item != null )
		{
			trackDescription = item.title;
			if ( trackDescription != null && trackDescription.length() > 0 )
			{
				// Use title

				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if ( hasArtist || hasAlbum || hasYear )
				{
					String trackArtistAlbum = trackDescription + " (";
					if ( hasArtist )
					{
						trackArtistAlbum += trackArtist;
						if ( hasAlbum )
						{
							trackArtistAlbum += ", " + trackAlbum;
						}
						if ( hasYear )
						{
							trackArtistAlbum += ", " + trackYear;
						}
					}
					else if ( hasAlbum )
					{
						trackArtistAlbum += trackAlbum;
						if ( hasYear )
						{
							trackArtistAlbum += ", " + trackYear;
						}
					}
					else if ( hasYear )
					{
						trackArtistAlbum += trackYear;
					}
					trackArtistAlbum += ")";

					trackDescription = trackArtistAlbum;
				}

				if ( item.isRemote() )
				{
					if ( trackDescription.length() > 0 )
					{
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			}
			else
			{
				trackDescription = item.uri;
				if ( trackDescription == null || trackDescription.length() == 0 )
				{
					trackDescription = "";
				}
			}
		}
		else
		{
			trackDescription = "";
		}

		return getString( R.string.listening_to, trackDescription);
	}


	@Override
	public void onClick(View v)
	{
		if ( v == null )
		{
			return;
		}

		int viewId = v.getId();

		// Play hands the current playlist to the service and resumes at its current index, or at 0
		// without a playlist. It sends the same player type used when binding.
		if ( viewId == R.id.play )
		{
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startPosition=0;

				Intent playIntent = new Intent( audioService.getPlayAction(), null, Audio308520.this,
						audioService.getClass() );
				// Continue from where we left off if we have a playlist
				int resumeTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", resumeTrackIndex);

				playIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0 );

				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( viewId == R.id.pause )
		{
			if (audioService!=null) {
				Intent playIntent = new Intent(audioService.getPauseAction(), null,
						Audio308520.this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if ( viewId == R.id.stop )
		{
			if (audioService!=null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null,
						Audio308520.this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if ( viewId == R.id.prev )
		{
			// Previous and next go to the service when our playlist is active there. Otherwise
			// they only move the local current index and redraw the list, without starting
			// playback.
			if ( isPlaylistPlaying() ) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
						Audio308520.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( Audio308520.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
				}
			}
		}
		else if ( viewId == R.id.next )
		{
			if ( isPlaylistPlaying() ) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null,
						Audio308520.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if ( playlist != null )
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( Audio308520.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
				}
			}
		}
		else if ( viewId == R.id.indicator_shuffle )
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode(  Playlist.ShuffleMode.SHUFFLE,
						getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setShuffleMode(  Playlist.ShuffleMode.SEQUENTIAL,
						getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( viewId == R.id.indicator_repeat )
		{
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch ( repeatMode )
			{
				case OFF:
					setRepeatMode(  Playlist.RepeatMode.ONE_TRACK,
							getString( R.string.repeating_current_song ) );
					break;

				case ONE_TRACK:
					setRepeatMode(  Playlist.RepeatMode.ALL_TRACKS,
							getString( R.string.repeating_all_songs ) );
					break;

				case ALL_TRACKS:
					setRepeatMode(  Playlist.RepeatMode.OFF,
							getString( R.string.repeat_is_off ) );
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a busy indicator. Before the menu exists, it only
	 * records the request so onCreateOptionsMenu can show it.
	 */
	private void showRefreshAction() {

		if ( refreshItem != null ) {

			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {

			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred request is always cleared, even when there is no menu item to collapse.
	 */
	private void hideRefreshAction() {

		if ( refreshItem != null ) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on every call, because onStop drops the cached view. It is
	 * enabled only when the service holds our playlist. With a track loaded, its maximum and
	 * progress come from the service's duration and position, and -1 for either shows 0:00. The
	 * one-second progress loop starts only while playing.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if ( seekBar != null ) {

			if ( audioService == null || ! isPlaylistPlaying() ) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());

					// The now-playing title is fetched only when the title view was dropped, which
					// happens in onStop and after playTrack.
					if (trackTitleView==null) {
						final String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					int seekPosition = audioService.getCurrentPosition();

					if ( seekPosition != -1 )
					{
						seekBar.setProgress(seekPosition);

						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call. Only user drags seek the
				// service, and only while our playlist is active; the elapsed time label follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBarPlayer, int progress, boolean fromUser) {
						// Only react to changes made by the user
						if ( fromUser && audioService != null ) {
							if ( isPlaylistPlaying() ) {
								audioService.seekTo( progress );
							}
							setCurrentTime(TimeFormatter.format( progress ));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBarPlayer) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBarPlayer) {
					}

				});

				updatePlayPauseButtons( audioService.isPlaying() );

			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file. The max-age value travels with the
	 * request, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylateLater( long pollIntervalMilliseconds ) {

		Intent intent = new Intent( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.action.LOAD", null,
				Audio308520.this, Audio308520_PlaylistManager.class );
		intent.putExtra( "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME",
				"Audio308520_playlist.json" );
		intent.putExtra( "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS",
				pollIntervalMilliseconds );
		startService( intent );

	}

	private void savePlaylist() {

		Intent intent = new Intent( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.action.SAVE", null,
				Audio308520.this, Audio308520_PlaylistManager.class );
		intent.putExtra( "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME",
				"Audio308520_playlist.json" );
		// The playlist is handed to the manager through its static setter before the intent
		// starts, since the intent itself carries only the file name.
		Audio308520_PlaylistManager.setPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * the playlist it plays is ours.
	 */
	private void updatePlayPauseButtons( boolean isPlaying ) {

		// Show the pause button only while our playlist is playing
		boolean isPlaylistPlaying = isPlaying && isPlaylistPlaying();

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null )
		{
			if ( isPlaylistPlaying )
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( isPlaylistPlaying )
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sequential mode resets the drawable and dims it. Shuffle only switches the tint to the
	 * active colour and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			switch ( playlistMode )
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColorSecondary, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColorSecondary, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
	 * and differ only in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat);
		if ( repeatButton != null ) {
			switch ( repeatMode )
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColorSecondary, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
					repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColorSecondary, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon( getShuffleMode() );
		updateRepeatIcon( getRepeatMode() );
	}

	/**
	 * The toast is created lazily with empty text. showToast sets the real text before each show.
	 */
	private Toast getToast() {
		if ( this.toast == null ) {
			this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
		}
		return this.toast;
	}

	private void showToast(String text) {

		if ( text != null && text.length() > 0 )
		{
			Toast toast = getToast();
			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * The label is looked up lazily and stays cached afterwards. If the layout lacks it, the call
	 * does nothing.
	 */
	private void setTotalTime( String timeDisplay ) {
		if ( timeTotalView == null )
		{
			timeTotalView = (TextView) findViewById( R.id.time_total );
		}
		if ( timeTotalView != null )
		{
			timeTotalView.setText( timeDisplay );
		}

	}

	private void setCurrentTime( String timeDisplay ) {
		if ( timeCurrentView == null )
		{
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		if ( timeCurrentView != null )
		{
			timeCurrentView.setText( timeDisplay );
		}
	}

	private void setTrackTitle( String text )
	{
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = text;

		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( text );
		}
	}

	private boolean audioServiceCached( String uri )
	{
		// True only when the cache service is connected, the uri is non-empty, and the cache's
		// file path for it exists on disk.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File( cacheService.getPath( uri ) ).exists();
	}

	private void stopBlinking() {
		// Stopping requires the time view to exist. The view is left visible so a stop in the
		// hidden phase does not leave the time blank.
		if ( blinkController != null && timeCurrentView != null )
		{
			blinkController.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	private void startBlinking() {
		if ( blinkController != null )
		{
			blinkController.start();
		}
	}

	private void resetSeekBar() {
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}
		setCurrentTime( "0:00" );
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void updatePlaylistDataBecauseOfPlaylateEvent(Playlist loadedPlaylist) {

		// When the service holds a different playlist object, its current track is carried into
		// the loaded list, provided the two lists match; if they do not match, the method returns
		// without handing anything over. The service's index is kept if its item is the playing
		// one. Otherwise the playing item is searched for in the loaded list, first by item and
		// then by uri. For example, a playing "b.mp3" found at position 5 makes 5 the loaded
		// list's current index. The playback state is copied, and the service gets the loaded
		// playlist.
		if ( audioService != null && loadedPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				if ( ! servicePlaylist.equals( this.playlist ) ) {
					if ( ! servicePlaylist.matches( loadedPlaylist ) ) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ( trackIndex == -1 || ! AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							trackIndex = loadedPlaylist.indexOf( currentItem );
							if ( trackIndex == -1 ) {
								trackIndex = loadedPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							trackIndex = -1;
						}
					}
					if ( loadedPlaylist.isValidIndex( trackIndex ) ) {
						loadedPlaylist.setCurrentIndex( trackIndex );
					}
				}
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( loadedPlaylist );
			audioService.startPosition = 0;
		}
	}

	private void expandPlaylist() {

		// Starts an expansion from the resource arrays. The expander playlist carries the folder,
		// modes and activity name, and is handed over through the manager's static setter before
		// the intent starts. The result is saved to the same file that loads read, and progress
		// shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio308520_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.folder = "Audio308520/playlist_791533_647284_308520";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();

		Audio308520_PlaylistManager.setPlaylist( expander.build() );

		intent.putExtra( "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio308520_track_files
		);
		intent.putExtra( "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio308520_track_titles
		);
		intent.putExtra( "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio308520_track_descriptions
		);
		intent.putExtra( "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio308520_track_types
		);
		intent.putExtra( "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME",
				"Audio308520_playlist.json" );
		intent.putExtra( "com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);

		startService( intent );

		showRefreshAction();

	}


	/**
	 * Receives the ringtone service's success and error broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctxt, Intent intent) {

			String action = intent.getAction();

			if ( "com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET".equals( action ) ) {

			} else if ( "com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR".equals( action ) ) {

			}
		}
	}

	/**
	 * Applies the manager's results to this activity and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctxt, Intent intent) {

			String action = intent.getAction();
			if ( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

				// This must be computed before the playlist field is replaced, because it compares
				// the service's list with the old local playlist. A service with no playlist, or
				// one matching the old list, gets the new one.
				boolean needToReloadPlaylist = ( audioService != null &&
														 ( audioService.getPlaylist() == null ||
														   audioService.getPlaylist().matches( playlist ) ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				Playlist loadedPlaylist = Audio308520_PlaylistManager.getPlaylist();
				if ( loadedPlaylist != null )
				{
					// The loaded list takes the preference modes, inherits the service's current
					// track, and is shown. It is then saved back through the manager, and the seek
					// bar and blinking are refreshed for it.
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					updatePlaylistDataBecauseOfPlaylateEvent(playlist);

					refreshPlaylistView();

					updateModeIcons();

					savePlaylist();

					if ( needToReloadPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if ( audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						startBlinking();
					}

				}


			} else if ( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
								.equals( action ) ) {

				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();

			} else if ( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

				// Expansion follows the load path but does not save here, since the expand request
				// already asked for saving. It also ends the refresh progress.
				boolean needToReloadPlaylist = ( audioService != null &&
														 ( audioService.getPlaylist() == null ||
														   audioService.getPlaylist().matches( playlist ) ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();


				Playlist loadedPlaylist = Audio308520_PlaylistManager.getPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					updatePlaylistDataBecauseOfPlaylateEvent(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if ( needToReloadPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();

			} else if ( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {


			} else if ( "com.pelriren.laguhitspalingsedih.Audio308520.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status extra must be a PlaylistStatus name, since valueOf throws for any
				// other string. Only an expansion error ends the refresh progress.
				String statusCode = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
				if ( statusCode != null )
				{
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
					switch ( playlistStatus )
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctxt, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {


		/**
		 * Mirrors service broadcasts into the controls, but only while the service plays our
		 * playlist; events for any other list are dropped.
		 */
		@Override
		public void onReceive(Context ctxt, Intent intent) {


			String action = intent.getAction();

			// Our playlist is not active, so ignore events from service.
			if ( ! isPlaylistPlaying() ) {
				return;
			}

			if ( "com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateNameString = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
				intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);

				// A missing or unknown STATE extra makes valueOf throw. Preparing shows the pause
				// button and a zeroed time with the new title. Stopped resets the bar and blanks
				// the title unless it already reads no_track. Playing refreshes the whole seek
				// bar. Paused starts the blinking time.
				switch (AudioService.PlaybackState.valueOf( stateNameString )) {
					case Preparing:

						if ( audioService != null )
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );

						break;

					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlinking();

						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}

						break;

					case Playing:

						updateSeekBar();
						updatePlayPauseButtons(true);

						stopBlinking();

						break;

					case Paused:
						updatePlayPauseButtons(false);

						startBlinking();
						break;

					default:
						break;
				}

				// update icons indicating what is being downloaded
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}

			} else if ( "com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals( action ) ) {
				// Position updates use the SEEK_POSITION extra, defaulting to 0 when absent.
				if ( seekBar != null ) {
					int seekPosition = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ( "com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String text = intent.getStringExtra( "com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT" );
				// Empty now-playing text becomes the no_track string. Text that arrives while the
				// service is stopped is blanked instead, unless the title already reads no_track.
				if ( text == null || text.length() == 0 )
				{
					text = getString(R.string.no_track);
				}
				else if ( audioService != null &&
						  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						  statusText != null &&
						  ! statusText.equals( getString( R.string.no_track ) ) )
				{
					// Blank after playback stops
					text = "";
				}

				setTrackTitle(text);

			} else if ( ! "com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals( action )
					&& "com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals( action ) ) {

				// An ERROR broadcast replaces the title with its message when one is present.
				String text = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
				if ( text != null )
				{
					setTrackTitle(text);
				}

			}
		}
	}

	/**
	 * Reconciles the cache service's per-track state with the player and the disk off the UI
	 * thread, and reports whether anything changed so the list can be redrawn. The activity field
	 * is dereferenced without a null check, so it must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Void,Boolean> {
		Audio308520 activity;

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Redraws only for an uncancelled run that changed something; onStop cancels the task.
			if ( ! isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground( Object ... params )
		{
			boolean changed = false;

			if  ( activity.playlist != null && activity.cacheService != null )
			{
				// Queued tracks start downloading only while on Wi-Fi.
				boolean wifi = NetworkState.isWifiConnected();

				if ( activity.audioService != null )
				{
					boolean playlistIsPlaying =
							activity.playlist.matches( activity.audioService.getPlaylist() );
					// When the service plays another list, the current track is AudioItem.empty().
					// isCurrentTrack is only used together with playlistIsPlaying below, so that
					// value never marks a row as current.
					AudioItem currentTrack = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); ++i) {

						AudioItem item = activity.playlist.getItem(i);
						if ( item != null )
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs( currentTrack );
							if ( activity.cacheService.contains( uri ) )
							{
								// Clear the cached flag when the file is gone
								CacheItem cacheItem = activity.cacheService.getItem( uri );
								// A track marked cached whose file no longer exists has the mark
								// cleared.
								if ( cacheItem.cached && ! activity.audioServiceCached( uri ) )
								{
									activity.cacheService.setCached( uri, false );

									changed = true;
								}

								CacheItem.CacheState cacheState =
										cacheItem.state;
								if ( wifi && cacheState == CacheItem.CacheState.QUEUED )
								{
									if ( item.isRemote() && ! item.type.isLiveStream() )
									{
										activity.cacheService.download(
												item.uri,
												false,
												false
										);
									}
								}
								else if ( ( cacheState == CacheItem.CacheState.PLAYING ||
													cacheState == CacheItem.CacheState.STREAMING )
												  && ( ! playlistIsPlaying || ! isCurrentTrack )
										)
								{
									activity.cacheService.setStatus(
											uri,
											CacheItem.CacheState.STOPPED
									);

									changed = true;
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other service state,
							// continue skips the update and does not count a change.
							if ( playlistIsPlaying && isCurrentTrack )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() ) {

										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING );

									} else {

										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING );
									}
								}
								else
								{
									if ( ! activity.audioService.isPaused() ) {
										continue;
									}

									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED );
								}

								changed = true;
							}
						}

					}

				}
				else
				{
					// Without a service instance, only the check for cached files missing from
					// disk runs.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); ++i) {

						AudioItem item = activity.playlist.getItem(i);
						if ( item != null )
						{
							String uri = item.uri;
							if ( activity.cacheService.contains( uri )
									&& activity.cacheService.getItem( uri ).cached
									&& ! activity.audioServiceCached( uri ) )
							{
								// Clear the cached flag when the file is gone
								activity.cacheService.setCached( uri, false );

								changed = true;
							}

						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
