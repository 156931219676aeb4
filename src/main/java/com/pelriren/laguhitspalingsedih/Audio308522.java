/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending intents to a bound AudioService. onStart binds
 * the service and registers three broadcast receivers, and onStop unbinds and unregisters them, so
 * service updates reach the UI only while the activity is started. The playlist field is shared by
 * the adapter, the service and Audio308522_PlaylistManager, and it is replaced whenever the
 * manager broadcasts a loaded or expanded playlist. Menus, the context menu and the control
 * buttons feed into the same playTrack, setShuffleMode and setRepeatMode paths, and a two-step
 * permission flow guards setting ringtones.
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
 * The activity is its own item-click, context-menu and view-click listener, so the adapter rows
 * and the media control buttons all report back to this instance.
 */
public class Audio308522 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Passes the fixed key "material" to the shared checker.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio308522_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Initialize UI elements.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio308522_activity_title);

		// Inflate the media controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is swapped for the music_controls layout. If inflation yields no view, the stub
		// is hidden so it leaves no empty space.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);		// Don't accidentally assign the root element's id
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseButtons switches
		// their visibility later. The null checks keep a lookup that was already made.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// recyclerView is used here without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent color as not yet read. The share fallbacks later pass it to
		// ColorUtils.getLabel.
		if (accentColor == -1)
		{
			accentColor = ColorUtils.getAccentColor(this);
		}

		// Becomes true when a track-info lookup was in flight at save time. It then forces the max
		// age below to 0.
		boolean resetPosition = false;

		// These keys must match the ones written in onSaveInstanceState. A missing boolean key
		// reads as false and a missing string key reads as null.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pendingItem means the progress dialog was showing. onPrepareDialog
			// restarts the lookup for it when the dialog is shown again.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				resetPosition = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title is shown at once from the saved text, so it appears before the service
			// reconnects and updateSeekBar refreshes it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistLoad = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file, and any other playlist is built straight from the resource arrays. When a load is
		// underway, the result arrives later through the PLAYLIST_LOADED broadcast.
		if (!Audio308522_PlaylistManager.isLoading(this)) 
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio308522_track_types, R.array.Audio308522_track_files); 
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Accept a saved playlist up to one day old, unless track info state is being restored
				long maxAge = (showingTrackInfo || resetPosition ? 0 : 1000 * 60 * 60 * 24);

				loadPlaylist(maxAge);
			}
			else
			{
				// pe.folder becomes playlist.folder. onPrepareDialog prefixes it to asset file
				// names, and setAsRingtoneOrSound passes it to SetRingtoneService.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.folder = "Audio308522/playlist_791533_647284_308522"; 
				// The code continues with the expander that fromResources returns, not with the
				// object created above.
				pe = pe.fromResources(this, R.array.Audio308522_track_files, R.array.Audio308522_track_titles, 
						R.array.Audio308522_track_descriptions, R.array.Audio308522_track_types);

				pe.loadMode = Playlist.LoadMode.AUTOMATIC;

				// Both modes come from preferences, so a rebuilt playlist keeps the user's last
				// shuffle and repeat choices.
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.activityClassName = getClass().getName();

				playlist = pe.build();

				updatePlaylistView();
			}
		}
		else
		{
			// Retrieve current playlist
			if (savedInstanceState == null)
			{
				// With no saved state the flags are recomputed from the resources. With saved
				// state they were already read from the bundle above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio308522_track_types, R.array.Audio308522_track_files); 
				needRefreshAction = playlistExpandable;
			}

			// If the options menu does not exist yet, setRefreshBusy only sets
			// startProgressWhenReady, and onCreateOptionsMenu starts the busy indicator later.
			if (Audio308522_PlaylistManager.isExpanding(this))
			{
				setRefreshBusy();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null)
		{
			displayRotation = disp.getRotation();
		}

		// Passing -1 makes applyToolbarColors take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	int accentColor = -1;

	/**
	 * Both values are overwritten by applyToolbarColors, which onCreate always calls.
	 * updateShuffleIcon and updateRepeatIcon read them later.
	 */
	private int toolbarColor = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * Set only when onToolbarSwatchReady receives a swatch other than -1. It is then used as the
	 * background of the controls bar.
	 */
	private int toolbarSwatchColor;

	/**
	 * Applies the toolbar text color to the media controls; -1 takes the color from the theme.
	 */
	private void applyToolbarColors(int defaultColor)
	{
		// With -1 and no toolbar style in the theme (style id 0), toolbarColor keeps its previous
		// value.
		if (defaultColor == -1)	// Get color from theme by default
		{
			final int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0)
			{
				// Set toolbar color
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
			}
		}
		else
		{
			// Set the explicit provided color
			toolbarColor = defaultColor;
		}

		// inactiveTint starts as the full toolbar color and is dimmed only when a toolbar style
		// exists. Shuffle and repeat use it to show their off state.
		inactiveTint = toolbarColor;

		final int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0)
		{
			// Compute the inactive tint based on toolbar color
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyleId), toolbarColor);
		}

		// Play, pause, prev, next and the text views get the active toolbar color. Shuffle and
		// repeat get inactiveTint until the icon updaters switch them on.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null)
		{
			trackTitleText.setTextColor(toolbarColor);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(toolbarColor);
		}

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(toolbarColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch was found, so the controls background stays as it is. The text color
		// is still reapplied, and a textColor of -1 falls back to the theme.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(textColor);
	}

	private static String getAudioEventName()
	{
		// "Audio".toLowerCase() is "audio", so the method returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The two flags together stop a second bind while one is pending or active.
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;

			Intent intent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START",
					null, this, AudioService.class);
			// Player type 0 is sent with the start action. The play button sends the same value.
			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the receivers if needed
		if (audioServiceReceiver == null)
		{
			// These five service actions are the ones AudioServiceReceiver tests for.
			IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
			filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// The playlist manager's loaded, not-loaded, saved, expanded and error actions.
			// PlaylistManagerReceiver handles all of them except PLAYLIST_SAVED.
			IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				this.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();	// Re-initialize seekbar since it may have been stopped
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart. A status of EXPANDED re-runs the
		// expansion, SAVED reloads the file with the one-day limit, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio308522_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24);
			}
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
	protected void onPause()
	{
		super.onPause();

		// Pausing writes the list scroll position and the playback state, so updatePlaylistView
		// can scroll back later.
		savePlaybackState();

		// Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
		// between a retain request and the next pause.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The current playlist is handed to the manager for saving unless a save is already
		// running.
		if (playlistExpandable && !Audio308522_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Any running cache reconciliation is cancelled. Its onPostExecute checks isCancelled and
		// skips the UI update.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds when bound or a bind was requested, since unbinding a connection that was never bound throws.
		if (serviceBound || bindingInProgress)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both views are looked up again on the next start. A null trackTitleView also makes
		// updateSeekBar reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		// The blink is stopped and the time left visible, so the label is not stuck hidden when
		// the activity comes back.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Collapses the busy indicator and clears startProgressWhenReady.
		clearRefreshBusy();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// Clean up member variables when activity is destroyed
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Set indicator that we might be re-creating the activity
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a lookup is pending. Its presence on restore sets
		// resetPosition in onCreate.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// The key is "LastBad7Html", and onCreate reads it back under the same name.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save scroll position if track info is visible
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				// The scroll offset is read from the live view, so the description dialog reopens
				// at the same place after rotation.
				trackInfoScrollY = scroll.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	//
	// Playlist expansion
	//

	private void expandPlaylist()
	{
		// Starts the playlist manager with the EXPAND action. The result comes back as
		// PLAYLIST_EXPANDED or as an ERROR broadcast with status ERROR_EXPANDING.
		Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio308522_PlaylistManager.class);

		// Unlike the direct path in onCreate, fromResources is not called here. The resource array
		// ids travel in the intent extras instead, and the expander only carries the folder and
		// the modes.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

		pe.folder = "Audio308522/playlist_791533_647284_308522"; 

		pe.loadMode = Playlist.LoadMode.AUTOMATIC;

		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.activityClassName = getClass().getName();

		Playlist expandingPlaylist = pe.build();
		// The empty playlist is registered with the manager before the service starts, so the
		// manager has an object to fill.
		Audio308522_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308522_track_files);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308522_track_titles);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308522_track_descriptions);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308522_track_types);

		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308522_playlist.json"); 
		// With SAVE_AFTER_EXPANDING set, the PLAYLIST_EXPANDED handler does not call savePlaylist
		// itself.
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The busy state is cleared by PLAYLIST_EXPANDED, by an ERROR_EXPANDING error or by
		// onStop.
		setRefreshBusy();
	}

	/**
	 * Update the playlist view.
	 */
	private void updatePlaylistView()
	{ 
		// The first call creates the adapter and later calls only swap its playlist. The list is
		// then scrolled to the listIndex saved by savePlaybackState, or to 0 when none was saved.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio308522));
		}
		else 
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay starts track 0 only if the service is stopped, or paused on a different
		// playlist. For example, when the service is paused on this same playlist, nothing is
		// started, but the flag is still cleared.
		if (pendingPlaylistLoad && playlist != null && audioService != null) 
		{
			boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
			{
				playTrack(0);
			}

			pendingPlaylistLoad = false;
		}
	}

	@Override
	public final void onItemClick(int itemId)
	{
		// Negative ids are dropped before they reach playTrack.
		if (itemId < 0) return;

		playTrack(itemId);

		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the local index, then sends a play intent only when the adapter has an item at that
	 * position and the service is connected. Clearing trackTitleView makes the next updateSeekBar
	 * fetch the new title. If the service is not bound yet, the same intent is used to bind.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// startPosition 0 and autoplay off are set before every play request made from this
			// activity.
			audioService.startPosition = 0;

			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;

			// See if service isn't bound yet and bind if not
			if (!serviceBound)
			{
				bindingInProgress = true;

				this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	//
	// Service-related code
	//

	private ServiceConnection playerConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// The service arrives through a ServiceBinder, and the AudioService is read from its
			// serviceReference.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();

			// bindingInProgress stays true after connecting. Both flags are cleared together only
			// in onStop.
			serviceBound = true;

			updateSeekBar();

			// Restore the blinker if needed
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
				   blinker.start();
				}
			}

			// If the service holds a non-empty playlist that matches ours, the activity adopts the
			// service's object, so both share one index and state. If the service's playlist is
			// empty or null, ours is handed over. A non-matching playlist in the service is left
			// alone.
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.matches(audioPlaylist))
					{
						playlist = audioPlaylist;

						audioService.startPosition = 0;

						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);					
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);

					audioService.startPosition = 0;

					audioService.setAutoPlay(false);
				}

				// A play request waiting for the connection is carried out now that audioService
				// is set.
				if (pendingPlaylistLoad)
				{
					playTrack(0);

					pendingPlaylistLoad = false;					
				}
			}

			// The icons are refreshed because the colors and modes may have changed while the
			// service was unbound.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The AudioCacheService is read from the binder and then switched to this activity's
			// own cache file.
			cacheService = (AudioCacheService)binder.serviceReference.get();

			cacheServiceBound = true;

			cacheService.switchCacheFile("Audio308522_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			cacheServiceBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Each tick flips the current-time label. Starting with blinkVisible false, the first tick
	 * hides it and sets the flag, and the second tick shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer( 
			new Runnable() {
				@Override
				public void run() 
				{
					if (timeCurrentView != null)
					{
						if (blinkVisible)
						{
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						else
						{
							timeCurrentView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
	);


	// Update the progress bar  
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() 
		{
			if (audioService == null) return;

			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// A position of -1 shows "0:00" instead of formatting the value.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * A named preferences file, separate from getPreferences, which is private to this activity.
	 * Shuffle and repeat modes live here, while the list index and player state go to the
	 * activity's own file.
	 */
	private SharedPreferences getPreferences2() {
		return this.getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service, then to the local playlist, updates the icon and stores the
	 * mode name. The toast is shown only for a non-empty message, so menu selections pass null and
	 * stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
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

		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_REPEAT_MODE, mode.name());
				// commit writes synchronously, so getRepeatMode reads the new value at once.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The local playlist is shuffled first. The service's playlist is shuffled only when its order
	 * differs from the local one, so a list object the two share, as adopted in
	 * onServiceConnected, is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// With no local playlist, newPlaylist is true and the service's list is shuffled
				// on its own.
				boolean newPlaylist = (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true);
				if (newPlaylist)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * When the preferences file exists, the stored name or "OFF" is always returned. The fallback
	 * chain below runs only if prefs is null. valueOf throws IllegalArgumentException for a stored
	 * name that matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			// Default to playlist if available
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * The same lookup as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			// Default to playlist if available
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's playback state and current index. Nothing is written when layoutManager is
	 * null.
	 */
	private void savePlaybackState()
	{
		int index = 0;

		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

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

	//
	// Menus
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The share item is kept as a permanent action with its icon only when shareMenuVisible is
		// set, and removed otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Remove the share option if it is disabled
		if (shareMenuVisible == true)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) 
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) 
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item is kept only for playlists that need it. A busy request made before the
		// menu existed, held in startProgressWhenReady, is honored here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				setRefreshBusy();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument overload receives the inflater, the menu and false.
		return super.onCreateOptionsMenu(inflater, menu, false);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes. Shuffle defaults to the "on"
		// entry unless the mode is SEQUENTIAL, and repeat defaults to "off".
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				int shuffleModeId = R.id.shuffle_mode_on;

				switch (mode)
				{
				case SEQUENTIAL:
					shuffleModeId = R.id.shuffle_mode_off;
					break;
				case SHUFFLE:
				default:
					break;
				}

				MenuItem submenuItem = submenu.findItem(shuffleModeId);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatModeId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					break;
				}

				MenuItem repeatSubmenuItem = submenu.findItem(repeatModeId);
				if (repeatSubmenuItem != null)
				{
					repeatSubmenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;

		switch (item.getItemId()) 
		{
		// Always answers with the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// The scroll position is saved first, so the list can return to it after the expanded
		// playlist replaces the current one.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAudioEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle entries leave handled false, so after the mode changes the item is also
		// passed to super.onOptionsItemSelected.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat entries act only when a playlist exists. Otherwise they stay unhandled and go to
		// the base class.
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.share:
			{
				String shareText = "";

				// When the service has a track, the text is built from its now-playing text,
				// skipping the no-track placeholder string, plus the URI for a remote item.
				// Otherwise the local current item goes through buildShareText.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = this.getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = this.buildShareText(playlist.getCurrentItem());
				}

				// An empty text falls back to "listening to" with the label that
				// ColorUtils.getLabel returns for accentColor. buildShareText always returns a
				// listening_to string.
				if (shareText.length() == 0)
				{
					shareText = this.getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				handled = true;
			}
			break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	//
	// Context menu handling
	//

	private boolean isPlaylistActive()
	{
		// True only when the service is connected and plays a playlist that matches the local one.
		// The prev, next, seek, play and pause logic all branch on this.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int pos)
	{
		// Each entry stores the row position as its item id and the action as its group id.
		// onContextItemSelected decodes them in that order.
		if (playlist == null || !playlist.isValidIndex(pos)) return;

		AudioItem audioItem = playlist.getItem(pos);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when an item exists at the position.
			menu.add(CONTEXT_MENU_ITEM_INFO, pos, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio. setAsRingtoneOrSound
		// checks the same thing again.
		if (ringtoneEnabled && this.isPhone())
		{
			menu.add(CONTEXT_MENU_ITEM_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(CONTEXT_MENU_ITEM_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(CONTEXT_MENU_ITEM_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(CONTEXT_MENU_ITEM_SHARE, pos, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The action code (RINGTONE_SET, NOTIFICATION_SOUND_SET or ALARM_SOUND_SET) and the playlist
	 * position, kept across the settings screen and the permission dialog. -1 in both means
	 * nothing is pending.
	 */
	private int pendingIndex = -1;
	private int pendingValue = -1;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateContextMenu. -1 marks an entry that is
		// not one of these.
		int pos = item.getItemId();
		if (pos == -1) return super.onContextItemSelected(item);

		int group = item.getGroupId();

		switch (group)
		{
		// Setting a sound takes two grants. Write-settings access comes first through the system
		// screen, then storage permission. Each step resumes with the same action code and
		// position.
		case CONTEXT_MENU_ITEM_RINGTONE:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermission(RINGTONE_SET, pos);
				}
				else
				{
					requestWriteSettings(RINGTONE_SET, pos);		
				}
			}
			break;
		case CONTEXT_MENU_ITEM_NOTIFICATION:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermission(NOTIFICATION_SOUND_SET, pos);
				}
				else
				{
					requestWriteSettings(NOTIFICATION_SOUND_SET, pos);
				}
			}
			break;
		case CONTEXT_MENU_ITEM_ALARM:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermission(ALARM_SOUND_SET, pos);
				}
				else
				{
					requestWriteSettings(ALARM_SOUND_SET, pos);
				}
			}
			break;
		case CONTEXT_MENU_ITEM_SHARE:
			if (shareEnabled)
			{
				Intent intent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null)
					{
						String shareText = this.buildShareText(audioItem);

						if (shareText.length() == 0)
						{
							shareText = this.getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
						}

						intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					this.startActivity(intent);
				}
			}
			break;
		// Only records the item and opens the progress dialog. The lookup itself starts in
		// onPrepareDialog.
		case CONTEXT_MENU_ITEM_INFO:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null)
				{
					pendingItem = audioItem;

					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;
		// The play and stream groups both start the track at the given position.
		case CONTEXT_MENU_ITEM_PLAY:
			playTrack(pos);
			getAudioEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_MENU_ITEM_STREAM:
			playTrack(pos);
			getAudioEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause acts only when the position is the current track of the active playlist. Any other
		// row is ignored.
		case CONTEXT_MENU_ITEM_PAUSE:
			if (audioService != null && playlist != null)
			{
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());             
				if (isActivePlaylist && playlist.isCurrentIndex(pos))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case CONTEXT_MENU_ITEM_STOP:
			if (audioService != null && playlist != null)
			{
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());             
				if (isActivePlaylist && playlist.isCurrentIndex(pos))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// For the current track the service seeks to 0. Any track gets cache priority 0 when the
		// cache service is bound, and the list is redrawn only if something changed.
		case CONTEXT_MENU_ITEM_RESTART:
			if (audioService != null && playlist != null)
			{
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());

				boolean isCurrent = false;
				if (isActivePlaylist)
				{
					isCurrent = playlist.isCurrentIndex(pos);
				}

				boolean updated = false;

				if (isCurrent)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (cacheService != null)
					{
						cacheService.setPriority(playlist.getUri(pos), 0);
					}

					updated = true;
				}				
				else if (cacheService != null)
				{
					cacheService.setPriority(playlist.getUri(pos), 0);

					updated = true;
				}

				if (updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Uses the bound cache service directly, or starts AudioCacheService with a DELETE intent
		// when it is not bound.
		case CONTEXT_MENU_ITEM_DELETE_CACHED:
			if (playlist != null) 
			{
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null)
				{
					AudioCacheService cacheService2 = this.cacheService;
					if (cacheService2 != null)
					{
						cacheService2.deleteCachedFile(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);

						startService(intent);
					}
				}
			}
			break;
		case CONTEXT_MENU_ITEM_DOWNLOAD:
			if (playlist != null) 
			{
				AudioItem audioItem = playlist.getItem(pos);
				// Only remote items that are not live streams can be downloaded. The two download
				// groups differ only in the autoplay flag, false here and true below.
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(audioItem.uri, false, false);
					}
					else
					{
						Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
			}
			break;
		case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
			if (playlist != null) 
			{
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(audioItem.uri, false, true);
					}
					else
					{
						Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);

						startService(intent);
					}

					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service. There is no intent fallback.
			if (playlist != null && cacheService != null) 
			{
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Stores the request, then asks for storage permission. The request code equals the action
	 * code, so onRequestPermissionsResult can tell which sound to set. If permission is already
	 * granted, the sound is set at once and the pending state is cleared.
	 */
	private void requestStoragePermission(int index, int value)
	{
		pendingIndex = index;
		pendingValue = value;

		// Check if we have file save permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the explanation dialog comes
			// first. Its OK button makes the actual request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio308522.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingIndex);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingIndex = -1;
							pendingValue = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingIndex = -1;
						pendingValue = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, index);
			}
		}
		else
		{
			switch (index)
			{
			case RINGTONE_SET:
				this.setAsRingtoneOrSound(pendingValue, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_SET:
				this.setAsRingtoneOrSound(pendingValue, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_SET:
				this.setAsRingtoneOrSound(pendingValue, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingIndex = -1;
			pendingValue = -1;
		}
	}

	/**
	 * One listener serves both buttons, and each caller tells them apart by the "which" value.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 match the action codes passed to requestPermissions. Only the first
		// result is checked, because a single permission is requested. Any other code goes to the
		// base class.
		switch (requestCode)
		{
		case RINGTONE_SET:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setAsRingtoneOrSound(pendingValue, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND_SET:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setAsRingtoneOrSound(pendingValue, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_SOUND_SET:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setAsRingtoneOrSound(pendingValue, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}	

		// Clear previous settings request if needed
		pendingIndex = -1;
		pendingValue = -1;
	}

	/**
	 * Opens the system write-settings screen for this package. The answer comes back in
	 * onActivityResult with REQUEST_WRITE_SETTINGS (50), which continues with
	 * requestStoragePermission when access was given.
	 */
	private void requestWriteSettings(int index, int value)
	{
		pendingIndex = index;
		pendingValue = value;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingIndex = -1;
					pendingValue = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingIndex = -1;
				pendingValue = -1;
			}
		});
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Clears the task and the pending item at once, then does the dialog work on handler. handler
	 * was created with the activity's looper. It returns silently if handler is null.
	 */
	void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 info)
	{
		trackInfoTask = null;
		this.pendingItem = null;

		if (handler == null) return;
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				removeDialog(DIALOG_TRACK_INFO_PROGRESS);

				// Without metadata only the item title is shown. Otherwise the song title follows
				// two line separators. For example, the item "Radio A" with song "Song B" becomes
				// "Radio A", a blank line, then "Song B".
				if (info == null || info == TrackInfo2.empty())
				{
					trackInfoTitle = pendingItem.title;
					trackInfoShoutcast = "";
				}
				else
				{
					String newline = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0)
					{
					   trackInfoTitle = pendingItem.title + newline + newline + info.getSongTitle();
					}
					else
					{
						trackInfoTitle = pendingItem.title;
					}

					// Five lines of stream statistics. A non-zero info.status selects the "online"
					// string.
					trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}

				// Empty strings make onPrepareDialog hide the artist, album and year rows.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = pendingItem.description;
				trackInfoScrollY = 0;

				// onPrepareDialog fills the dialog only while this flag is true.
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewUrl(pendingItem.uri);
			}
		});       
	}

	/**
	 * Compared by isNewUrl. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Track info is kept in fields rather than in the dialog, so onSaveInstanceState can store it
	 * and onPrepareDialog can rebuild the dialog after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem pendingItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Whether the URL differs from the last one whose info returned no data
	private boolean isNewUrl(String url)
	{
		// A null URL counts as not new. Otherwise the URL is new unless it equals lastBadHtml. For
		// example, with lastBadHtml null any non-null URL is new.
		boolean newItem = false;

		if (url != null)
		{
			newItem = !url.equals(lastBadHtml);    
		}

		return newItem;
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch(id) 
		{
		// Cancelling the progress dialog also cancels the running lookup and drops the pending
		// item, so no result dialog follows.
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;		

								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					});

			dialog = progressDialog;
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							// Both OK and cancel clear the flag, so a recreated activity does not
							// reopen the dialog.
							showingTrackInfo = false;
						} 
					}
					)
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
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Initialize dialog here instead because when a dialog is created,
			// during runtime configuration changes (e.g. rotate), all of its
			// state is lost.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Initialize title
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Initialize artist if it exists
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				// Each optional row (artist, album, year, stream statistics, description) shows
				// its heading, divider and text together when the value is non-empty, and hides
				// all three otherwise.
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist); 
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				// Initialize album if it exists
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum); 
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				// Initialize year if it exists
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear); 
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				// Initialize shoutcast if it exists
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast); 
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				// Initialize description if it exists
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				final TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (descView != null)
					{
						descView.setText(trackInfoDescription); 
						descView.setVisibility(View.VISIBLE);

						// Set scroll position if scrollview is here
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posted so the scroll runs after the dialog is laid out. Before
							// layout the scroll view has no content height to scroll into.
							scroll.post(new Runnable() 
							{ 
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (descView != null)
					{
						descView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Preparing the progress dialog starts the lookup. A live stream gets a metadata fetch
			// unless its URL equals lastBadHtml, and any other item has its tags read from an
			// asset or from the cache.
			if (pendingItem != null)
			{
				final AudioItem pendingItem2 = pendingItem;

				if (pendingItem2.type.isLiveStream())
				{
					// Handle Shoutcast metadata for live streams
					if (isNewUrl(pendingItem2.uri))
					{
						this.pendingItem = pendingItem2;

						StreamMetadataTask.AudioDataListener listener = new Audio308522TrackInfoStreamListener(this, pendingItem2);

						StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {pendingItem2.uri});
					}
					else
					{
						// The URL matches lastBadHtml, so no fetch is made and the title is shown
						// alone.
						showTrackInfo(pendingItem2, TrackInfo2.empty());
					}

				}
				else
				{
					pendingItem = pendingItem2;

					TrackInfoCallback listener = new Audio308522TrackInfoTagCallback(this, pendingItem2);

					if (pendingItem2.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try
						{
							// An asset name is prefixed with the playlist folder. With the folder
							// set in onCreate, a file "song.mp3" opens as
							// "Audio308522/playlist_791533_647284_308522/song.mp3".
							String filename = pendingItem2.uri;

							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
							{
								filename = audioFolder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);

							assetTask.execute(new AssetFileDescriptor[] {afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// After a failure nothing will call showTrackInfo, so the state is
							// cleared here and the title shown alone.
							trackInfoTask = null;
							this.pendingItem = null;

							if (handler == null) return;
							handler.post(new Audio308522TrackInfoTitleTask(this, pendingItem2));
						}
					}
					else
					{
						// Handle local metadata for cached files including local storage
						CacheLoadTask task = new CacheLoadTask(listener);
						trackInfoTask = task;

						// Anything that is not an asset, including local storage, goes through
						// CacheLoadTask with its URI.
						task.execute(new String[] {pendingItem2.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item the dialog is removed at once and a toast shown.
				handler.post(new Audio308522TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Continues the ringtone flow only if access is now granted and a request is still
		// pending. Otherwise the pending state is cleared.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingIndex != -1 && pendingValue != -1)
				{
					this.requestStoragePermission(pendingIndex, pendingValue);
				}
			}
			else
			{
				pendingIndex = -1;
				pendingValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean isPhone() 
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) return true;

		return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams and ringtones on
	 * devices without a phone radio are refused with a toast, and the rest is handed to
	 * SetRingtoneService with the item, the folder and the RingtoneManager type.
	 */
	private void setAsRingtoneOrSound(int value, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
			if (playlist != null) 
			{
				AudioItem audioItem = (playlist.isValidIndex(value) ? playlist.getItem(value) : null);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream()) 
					{
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getTypeName(type)), 
								Toast.LENGTH_LONG).show();  
					}
					else if (!this.isPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();        
					}
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

						// Pass data into service
						setRingtoneIntent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE", type);

						// Set the ringtone as a background service
						startService(setRingtoneIntent);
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
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), 
					Toast.LENGTH_LONG).show();  
		}

	}

	/**
	 * Only the three RingtoneManager types used by setAsRingtoneOrSound are mapped. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private String buildShareText(AudioItem audioItem)
	{
		// For example, title "Rain", artist "A", no album and year "1999" give "Rain (A, 1999)". A
		// remote item then gets a space and its URI. With no title only the URI is used, and the
		// result always goes into listening_to, even when empty.
		String shareText = "";

		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String titleString = trackTitle + " (";
					boolean needComma = false;

					if (hasArtist)
					{
						titleString += artist;
						needComma = true;
					}

					if (hasAlbum)
					{
						if (needComma) titleString += ", ";
						titleString += album;
						needComma = true;
					}

					if (hasYear)
					{
						if (needComma) titleString += ", ";
						titleString += year;
						needComma = true;
					}

					trackTitle = titleString + ")";
				}

				if (audioItem.isRemote())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}

					trackTitle += audioItem.uri;
				}

				shareText = trackTitle;
			}
			else
			{
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
				{
					shareText = audioItem.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, shareText);
	}

	//
	// Media controls
	//

	// Handle clicks for playback controls.
	@Override
	public void onClick(View v) 
	{
		// Play hands the local playlist to the service and plays its current index, or 0 when
		// there is no playlist. Pause and stop send the service's own actions.
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null) 
			{ 
				audioService.setPlaylist(playlist);

				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);

				startService(intent);

				getAudioEventName();
				getActivityTitleForAnalytics();
			}
		} 
		else if (id == R.id.pause)
		{
			if (audioService != null) 
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, prev and next are sent to it. Otherwise only
			// the local index moves and the list is redrawn, so the highlight changes without
			// playback.
			if (this.isPlaylistActive()) 
			{
				Intent intent = new Intent(audioService.getPreviousAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
			else 
			{
				if (playlist != null) 
				{   
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
		}
		else if (id == R.id.next)
		{
			if (this.isPlaylistActive()) 
			{
				Intent intent = new Intent(audioService.getNextAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
			else 
			{
				if (playlist != null) 
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
			// new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				String message = this.getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			}
			else
			{
				String message = this.getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode)
			{
			case OFF:
				{
					String message = this.getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				}
				break;
			case ONE_TRACK:
				{
					String message = this.getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				}
				break;
			case ALL_TRACKS:
				{
					String message = this.getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
				}
				break;
			default:
				break;
			}
		}
	}

	//
	// Status updating
	//

	private void setRefreshBusy()
	{
		// Expands the refresh item's action view to show it busy. Before the menu exists it only
		// records the request in startProgressWhenReady, which is also saved with the instance
		// state.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void clearRefreshBusy()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call. It is disabled unless the service is connected and
	 * playing this playlist. Its maximum is the track duration, and a duration or position of -1
	 * shows "0:00".
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !this.isPlaylistActive())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is reloaded only after playTrack or onStop has cleared
					// trackTitleView.
					if (trackTitleView == null)
					{
						String title = audioService.getNowPlayingText();
						this.setTrackTitle(title);
					}

					int currentPosition = audioService.getCurrentPosition();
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

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Make sure the progress bar is updated even if the player was already running
					// when the activity restarts
					if (audioService.isPlaying()) 
					{
						// Starts the once-per-second updater when the service is already playing,
						// for example after the activity returns to the foreground.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Set up a seek bar listener.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() 
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, 
									int progress, boolean fromUser) 
							{
								// Only drags by the user seek, and only on the active playlist.
								// The time label follows the thumb either way.
								if (fromUser) 
								{ 
									if (audioService != null)
									{
										if (isPlaylistActive()) 
										{
											audioService.seekTo(progress);
										}

										// Update the audio status text for the new progress
										setCurrentTime(TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}			
	}

	//
	// Playlist manager
	//

	private void loadPlaylist(long maxAgeMillis)
	{
		// Sends LOAD with the file name and the maximum age. The manager answers with
		// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand from
		// resources.
		Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.action.LOAD",
				null, this, Audio308522_PlaylistManager.class);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308522_playlist.json");

		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.action.SAVE",
				null, this, Audio308522_PlaylistManager.class);
		intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308522_playlist.json"); 

		// The playlist is registered with the manager before the service starts, so the SAVE
		// request writes this object.
		Audio308522_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track position
	 * when the service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds a different playlist object that does not match the new one, it is
		// left untouched. If it matches, the service's current track is looked up in the new list,
		// first by item and then by URI, and its index and playback state are carried over. The
		// check compares against the playlist field, which both callers have already set to
		// newPlaylist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{

				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// being played.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// Make sure the current item is still in the playlist
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);

			audioService.startPosition = 0;
		}
	}

	// Whether the cached copy of the given track exists on disk
	private boolean isCachedFileOnDisk(String uri)
	{
		// False when the cache service is unbound or the URI is null or empty. Otherwise the
		// result depends on the file at cacheService.getPath(uri).
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	//
	// UI-updating methods
	//

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of the two buttons is visible: pause while the active playlist is playing,
		// and play in every other case.
		boolean hidePlay = (playing && isPlaylistActive());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (hidePlay)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (hidePlay)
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
	 * SHUFFLE tints the button with the full toolbar color. SEQUENTIAL and any other mode reset
	 * the icon and dim it with inactiveTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				// ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS keeps the normal icon in full
				// color, and OFF dims it.
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps on shuffle or repeat change its text instead of queueing
	 * separate toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is also kept in statusText, which onSaveInstanceState stores and
		// AudioServiceReceiver compares with the no-track string.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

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

	@Override
	protected void onUserLeaveHint() {}

	//
	// Private infrastructure stuff
	//

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * When true, updatePlaylistView or onServiceConnected starts track 0, whichever runs first
	 * with both a playlist and a service.
	 */
	private boolean pendingPlaylistLoad;

	private boolean retainingInstance;

	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	TrackInfoTask trackInfoTask;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private MetadataTask cacheTask;
	private PlaylistSyncTask syncTask;

	private Playlist playlist;

	private boolean cacheServiceBound;

	private String statusText;
	private TextView trackTitleView;

	private MenuItem refreshMenuItem;

	/**
	 * The action codes serve as pendingIndex values and as permission request codes.
	 * REQUEST_WRITE_SETTINGS is matched separately in onActivityResult.
	 */
	private static final int RINGTONE_SET = 1;
	private static final int NOTIFICATION_SOUND_SET = 2;
	private static final int ALARM_SOUND_SET = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the deprecated showDialog/onCreateDialog mechanism. They must not clash with ids the
	 * base class handles in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Context menu group ids
	private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
	private static final int CONTEXT_MENU_ITEM_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ITEM_ALARM = 3;
	private static final int CONTEXT_MENU_ITEM_SHARE = 4;
	private static final int CONTEXT_MENU_ITEM_INFO = 6;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_PLAY = 14;
	private static final int CONTEXT_MENU_ITEM_STREAM = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_RESTART = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE_CACHED = 19;

	/**
	 * Keys in the getPreferences2 file. Renaming them would lose the stored modes.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both are set and cleared together in onStart, playTrack and onStop. serviceBound also
	 * follows the connection callbacks.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	private int displayRotation = -1;

	//
	// Receiver classes
	//

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlaylistActive()) return;

			if ("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
				intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0); 

				// The state extra must name an AudioService.PlaybackState constant, because
				// valueOf throws for any other string.
				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
				case Preparing:
					if (audioService != null)
					{
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					updatePlayPauseButtons(true);

					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) 
					{
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				case Playing:
					updateSeekBar();

					updatePlayPauseButtons(true);

					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null)
					{
						blinker.start();
					}
					break;
				case Stopped:
					// The seek bar may have been nulled by onStop, so it is looked up again before
					// being reset.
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

					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is cleared only if it does not already show the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				default:
					// Ignore other messages
					break;
				}

				// Every state change redraws the list, so the rows can show the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);

					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no-track string. A non-empty one is blanked
				// while the service is stopped, unless the title already shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) 
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service played the old playlist is worked out before the field is
				// replaced, because isPlaylistActive would otherwise compare against the new list.
				// A service without a playlist also counts as active.
				boolean isActivePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// The current modes are captured and copied onto the loaded playlist, so the saved
				// file does not override the user's choices.
				Playlist.RepeatMode oldMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				Playlist newPlaylist = Audio308522_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = oldMode;
					playlist.shuffleMode = oldShuffle;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is saved again right away, through the same manager,
					// with the modes applied.
					savePlaylist();

					if (isActivePlaylist)
					{
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
					}

					updateSeekBar();

					// Restore the blinker if needed
					if (audioService != null)
					{
						if (isPlaylistActive())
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
			}
			else if ("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the playlist is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isActivePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode oldMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				Playlist newPlaylist = Audio308522_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = oldMode;
					playlist.shuffleMode = oldShuffle;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isActivePlaylist)
					{											
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
					}
				}

				// The busy indicator is cleared even when the manager has no playlist to offer.
				clearRefreshBusy();
			}
			else if ("com.pelriren.laguhitspalingsedih.Audio308522.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatusCode = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS"); 
				if (errorStatusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatusCode);
					// Of the error statuses, only ERROR_EXPANDING has an effect here: it stops the
					// busy indicator.
					switch (status)
					{
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						clearRefreshBusy();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread and reconciles cache entries with the playlist, then redraws the
	 * list if anything changed. activity must be assigned before execute, since doInBackground
	 * dereferences it without a check.
	 */
	final class PlaylistSyncTask extends AsyncTask
	{
		Audio308522 activity;

		@Override 
		protected void onCancelled() {}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean needsUpdate = false;

			// Without a playlist or a bound cache service it returns false and does nothing.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean wifiAvailable = NetworkState.isWifiConnected();

				if (activity.audioService != null)
				{
					boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem currentTrackItem = (isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();

					String url;
					boolean isCurrentTrack;

					// The loop checks for cancellation on each item, so onStop's cancel ends it
					// early.
					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null) continue;

						url = playlistItem.uri;
						isCurrentTrack = playlistItem.isSameAs(currentTrackItem);

						if (activity.cacheService.contains(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);

							// Clear the cached flag when the cached file is missing
							if (cacheItem.cached)
							{
								boolean fileExists = activity.isCachedFileOnDisk(url);
								if (!fileExists)
								{
									activity.cacheService.setCached(url, false);

									needsUpdate = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Start queued downloads
							if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
								{
									activity.cacheService.download(playlistItem.uri, false, false);
								}
							}
							// Stop items that are no longer the track being played
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								if (!isActivePlaylist || !isCurrentTrack)
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);

									needsUpdate = true;
								}
							}
						}

						// The current track's entry takes the service's state: STREAMING or
						// PLAYING while playing, and PAUSED while paused.
						if (isCurrentTrack && isActivePlaylist)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);					
								}

								needsUpdate = true;

							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);

								needsUpdate = true;
							}
						}
					}     
				}
				else
				{
					// Without a connected service, only the cached-file flags are checked.
					int count = activity.playlist.size();                          

					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null) continue;

						String url = playlistItem.uri;

						if (activity.cacheService.contains(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);

							// Clear the cached flag when the cached file is missing
							if (cacheItem.cached)
							{
								boolean fileExists = activity.isCachedFileOnDisk(url);
								if (!fileExists)
								{
									activity.cacheService.setCached(url, false);

									needsUpdate = true;
								}
							}
						}    
					}

				}
			}

			return new Boolean(needsUpdate);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task skips the UI update.
			if (this.isCancelled()) return;

			boolean needsUpdate = ((Boolean)result).booleanValue(); 

			// Update changes to / status of each track
			if (needsUpdate)
			{           
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
