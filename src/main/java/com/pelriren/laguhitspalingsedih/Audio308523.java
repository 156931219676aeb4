/*
 * Runs a screen that plays a playlist of audio tracks. It builds or loads the playlist, shows it
 * in a RecyclerView, and drives a bound AudioService with intents for play, pause, stop, next and
 * previous, mirroring its state in the seek bar, title, times and buttons. Loading, expanding and
 * saving the playlist go to the Audio308523_PlaylistManager service, whose results come back as
 * broadcasts to PlaylistManagerReceiver; playback events arrive through AudioServiceReceiver.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds, unregisters
 * and clears the cached views. A long-press menu sets a track as ringtone, notification or alarm
 * sound after permission steps, shares it, controls the cache service, or opens a track-info
 * dialog filled by background tasks.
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

public class Audio308523 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
   /**
    * Static, so one checker serves every instance of this activity; isParentReachable is its only
    * user here.
    */
   private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
   private static boolean sDefaultFlag = true;
   /**
    * True while the track-info dialog (id 2) is meant to be on screen. showTrackInfo sets it and
    * the dialog's OK and cancel listeners clear it. It is saved across recreation, and on restore
    * it makes onCreate load the playlist with a zero maximum age.
    */
   boolean showingTrackInfo;
   /**
    * The trackInfo strings hold the texts for dialog 2. showTrackInfo fills them,
    * onSaveInstanceState stores them, and onCreate restores them so onPrepareDialog can rebuild
    * the dialog after recreation.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll offset of the info dialog's ScrollView. It is captured only while the dialog
    * is showing, reset to 0 by showTrackInfo, and applied by a posted scroll in onPrepareDialog.
    */
   int trackInfoScrollY;
    /**
     * -1 means not yet set; onCreate fills it from ColorUtils.getAccentColor, and the share code
     * passes it to ColorUtils.getLabel for fallback text.
     */
    int themeIndex = -1;
    /**
     * The activity's playlist. It stays null until it is built from resources or loaded by the
     * manager, and it may be replaced by the service's own instance when the two match on connect.
     */
    private Playlist playlist;
   /**
    * pendingRequestCode and pendingPosition carry a sound request (1 ringtone, 2 notification, 3
    * alarm) and its list position across the permission dialogs and the system settings screen. -1
    * in either means nothing is pending, and every outcome path resets both.
    */
   private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View infoView = null;
      /**
       * Track whose info is being fetched. A non-null value means the progress dialog (id 3) is in
       * progress; it is parcelled into the saved state so the fetch can be started again after
       * recreation.
       */
      AudioItem pendingItem;
      /**
       * The running info task. Cancelling the progress dialog or destroying the activity cancels
       * it.
       */
      TrackInfoTask pendingTask;
      /**
       * Compared with a live stream's uri in isUrlChanged: when they are equal the metadata fetch
       * is skipped and empty info is shown. It is volatile and saved under its own key.
       */
      volatile String lastBadHtml;
   /**
    * The three receivers are non-null only while registered: onStart creates and registers them,
    * onStop unregisters them and sets them back to null.
    */
   private Audio308523.SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio308523.CacheStateTask cacheTask;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and put back into the
     * title view by onCreate.
     */
    private String statusText;
    /**
     * True when the track resources call for the manager to expand the playlist; this choice
     * decides between loading through the manager and building from resources in onCreate and
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, playback of track 0 starts once the service connects or the adapter is refreshed,
     * and the flag is then cleared; onCreate always starts it false.
     */
    private boolean pendingPlaylistResume;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingConfig;
    /**
     * Both colors are replaced by applyThemeColors at the end of onCreate. Highlight tints active
     * controls; normal tints the inactive shuffle and repeat indicators.
     */
    private int highlightColor = -536870913;
    private int normalColor = -536870913;
   /**
    * Last palette swatch color, used as the background of the music controls bar.
    */
   private int toolbarColor;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item, or null when the menu has none. showRefreshAction falls back to
    * startProgressWhenReady while this is null.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a request to show the refresh spinner made before the menu existed;
    * onCreateOptionsMenu acts on it. Saved in the instance state.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
    * expandable.
    */
   private boolean needRefreshAction;
   /**
    * Cleared when the cache service disconnects.
    */
   private MetadataTask cacheMonitor;
   /**
    * These views are looked up lazily and cached. onStop clears seekBar and titleView so the next
    * lookup reaches the current layout, and playTrackAt clears titleView so updateSeekBar writes
    * the new track's title.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Re-read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is reused so that quick repeated mode toggles replace the message shown instead of
    * queueing new toasts.
    */
   private Toast toast = null;
   /**
    * Set when the service connects and set to null in onDestroy; the disconnect callback only
    * clears serviceBound, so callers check this field for null before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * cacheServiceBound and cacheService are maintained only by cacheConnection.
    */
   private boolean cacheServiceBound;
   private AudioCacheService cacheService;
   /**
    * serviceBinding is set when bindService is called and serviceBound when it connects. onStart
    * binds only when both are false, and onStop unbinds when either is true, then clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * These flags are all true here; they gate which long-press entries are offered and whether the
    * share action is pinned to the bar.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean showShareAction = true;
   // toggled by the blink timer while playback is paused
   private boolean blinkVisible = false;
   /**
    * Created on the thread that builds the activity, so runnables posted to it, such as the
    * track-info update, run on that thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Receives the AudioService once bindService connects, then reconciles the activity's playlist
    * with the service's and refreshes the controls.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is a ServiceBinder whose serviceReference yields the service instance.
         Audio308523.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         Audio308523.this.serviceBound = true;
         // The seek bar is refreshed first, then the time label blinks if the service is already
         // paused.
         Audio308523.this.updateSeekBar();
         if(Audio308523.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Audio308523.this.startBlinking();
         }

         // Reconciliation: a non-empty service playlist that matches ours replaces our instance so
         // both sides share one object and the list shows it; an empty or absent service playlist
         // is replaced by ours; a non-empty service playlist that does not match is left alone.
         if(Audio308523.this.playlist != null && Audio308523.this.audioService != null) {
            Playlist servicePlaylist = Audio308523.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio308523.this.playlist.matches(servicePlaylist)) {
                  Audio308523.this.playlist = servicePlaylist;
                  // Start position 0 and autoplay off are set whenever a playlist is handed over,
                  // so the service does not start playback by itself.
                  Audio308523.this.audioService.startPosition = 0;
                  Audio308523.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio308523.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio308523.this.audioService.setPlaylist(Audio308523.this.playlist);
               Audio308523.this.audioService.startPosition = 0;
               Audio308523.this.audioService.setAutoPlay(false);
            }

            // Deferred resume: a request made before the service was available is carried out here
            // with the first track.
            if(Audio308523.this.pendingPlaylistResume) {
               Audio308523.this.playTrackAt(0);
               Audio308523.this.pendingPlaylistResume = false;
            }
         }

         // Icons are refreshed from the stored modes, which may differ from the service's.
         Audio308523.this.updateModeIndicators();
      }

      // Only the flag is cleared; audioService keeps its reference.
      public final void onServiceDisconnected(ComponentName name) {
         Audio308523.this.serviceBound = false;
      }
   };

   /**
    * Binds the cache service and makes it load its state from the activity's cache file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio308523.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         Audio308523.this.cacheServiceBound = true;
         Audio308523.this.cacheService.loadCache("Audio308523_cache.dat");
      }

      public final void onServiceDisconnected(ComponentName name) {
         Audio308523.this.cacheServiceBound = false;
         Audio308523.this.cacheMonitor = null;
      }
   };

   /**
    * Each tick flips the current time between VISIBLE and INVISIBLE. stopBlinking always
    * leaves it visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      // blinkVisible starts false, so the first tick after start hides the time; stopBlinking does
      // not reset the flag, so a later blink continues from where the last one stopped.
      public final void run() {
         if(Audio308523.this.currentTimeView != null) {
            if(Audio308523.this.blinkVisible) {
               Audio308523.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio308523.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio308523.this.blinkVisible = !Audio308523.this.blinkVisible;
         }
      }
   });

   /**
    * Polls the service once a second while it plays. It reposts itself only while isPlaying is
    * true, so a pause or stop ends the loop; updateSeekBar starts it again. Once onStop has
    * cleared seekBar, a tick already posted does nothing.
    */
   private Runnable progressRunnable = new Runnable() {
      public final void run() {
         if(Audio308523.this.audioService != null) {
            if(Audio308523.this.seekBar != null) {
               int position = Audio308523.this.audioService.getCurrentPosition();
               // -1 means the service has no position; the time label then shows 0:00.
               if(position != -1) {
                  Audio308523.this.seekBar.setProgress(position);
                  Audio308523.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio308523.this.seekBar.setProgress(position);
                  Audio308523.this.setCurrentTime("0:00");
               }

               if(Audio308523.this.audioService.isPlaying()) {
                  Audio308523.this.seekBar.postDelayed(Audio308523.this.progressRunnable, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the analytics event name: "Audio" lowercased plus "_event" gives "audio_event".
    */
   private static String eventName() {
      return "Audio".toLowerCase() + "_event";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Delegates to the shared static checker with this activity and the "material" key.
    */
   protected boolean isParentReachable() {
      return parentHelper.isReachable(this, "material");
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio308523_activity_title);
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * The layout must provide the ids looked up later: the music_controls stub, recycler, seekbar,
    * the control buttons, the time and title views and contentAdLayout.
    */
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   protected void onUserLeaveHint() {
   }

   protected boolean isDetailActivity() {
      return false;
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio308523_activity_title);
      // With the inflated id set to NO_ID, the inflated music controls keep the id from their own
      // layout, which onToolbarSwatchReady looks up as a LinearLayout.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if(inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the other
      // buttons are only wired once.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      // Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id; a
      // button absent from the layout is simply skipped.
      ImageButton btn = (ImageButton)this.findViewById(R.id.prev);
      if(btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)this.findViewById(R.id.next);
      if(btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(btn != null) {
         btn.setOnClickListener(this);
      }

      // The recycler is assumed present; later code calls getAdapter on it without a null check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.themeIndex == -1) {
         this.themeIndex = ColorUtils.getAccentColor(this);
      }

      boolean scrollInfo = false;
      // On recreation, scrollInfo becomes true when the info dialog was showing or an info fetch
      // was pending; it only changes the maximum playlist age below.
      if(savedInstanceState != null) {
         scrollInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = scrollInfo;
         // Each key read here must match the key written in onSaveInstanceState.
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         // Restoring the pending item lets dialog 3, when it is prepared again, start the fetch
         // for the same track.
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            scrollInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // The saved title is shown at once, before the service connects and supplies its own
         // text.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      this.pendingPlaylistResume = false;
      // If the manager is idle, an expandable playlist is requested from it and a plain one is
      // built right here from resources; if the manager is busy, the activity waits for its
      // broadcast instead.
      if(!Audio308523_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio308523_track_types, R.array.Audio308523_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long minFileTimeMillis;
            // The maximum age is 86,400,000 ms, which is 24 hours, on a normal start, and 0 when
            // dialog state was restored.
            if(!this.showingTrackInfo && !scrollInfo) {
               minFileTimeMillis = 86400000L;
            } else {
               minFileTimeMillis = 0L;
            }

            this.loadPlaylist(minFileTimeMillis);
         } else {
            // Builds the playlist synchronously from four parallel resource arrays (files, titles,
            // descriptions, types). The folder is also used as the asset folder when reading track
            // info.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Audio308523/playlist_791533_647284_308523";
            expander = expander.fromResources(this, R.array.Audio308523_track_files, R.array.Audio308523_track_titles, R.array.Audio308523_track_descriptions, R.array.Audio308523_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps the
            // user's choice.
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.activityClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         // Without saved state the flags are recomputed; with saved state the restored values
         // stand.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio308523_track_types, R.array.Audio308523_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // Shows the refresh spinner while an expansion is already running.
         if(Audio308523_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // "window" is the WINDOW_SERVICE name; the rotation is read once here.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to take its colors from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Derives the two control colors and tints every control. A themeColor of -1 takes the text
    * color of the toolbar-themed context; any other value is used directly. If the toolbar theme
    * attribute resolves to 0, highlightColor keeps its previous value.
    */
   private void applyThemeColors(int themeColor) {
      if(themeColor == -1) {
         int tc = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(tc != 0) {
            this.highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tc));
         }
      } else {
         this.highlightColor = themeColor;
      }

      // normalColor starts equal to highlightColor so it is defined even when no toolbar theme
      // exists; otherwise it becomes the theme's inactive variant of the highlight.
      this.normalColor = this.highlightColor;
      int tc = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(tc != 0) {
         this.normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tc), this.highlightColor);
      }

      ImageView iv = (ImageView)this.findViewById(R.id.play);
      if(iv != null) {
         iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)this.findViewById(R.id.pause);
      if(iv != null) {
         iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView)this.findViewById(R.id.track_title);
      if(tv != null) {
         tv.setTextColor(this.highlightColor);
      }

      tv = (TextView)this.findViewById(R.id.time_current);
      if(tv != null) {
         tv.setTextColor(this.highlightColor);
      }

      iv = (ImageView)this.findViewById(R.id.prev);
      if(iv != null) {
         iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)this.findViewById(R.id.next);
      if(iv != null) {
         iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
      // switch them to the highlight when a mode is on.
      iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(iv != null) {
         iv.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(iv != null) {
         iv.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView)this.findViewById(R.id.time_total);
      if(tv != null) {
         tv.setTextColor(this.highlightColor);
      }

   }

   /**
    * A swatch of -1 means none was found, and the controls keep their background; colors are
    * reapplied in either case.
    */
   protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
      if(swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout ll = (LinearLayout)this.findViewById(R.id.music_controls);
         if(ll != null) {
            ll.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(themeColor);
   }

   protected void onStart() {
      super.onStart();
      // The player type is read on each start, before the binding below.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // serviceBinding stops a second bind while the first connection is still pending.
      // BIND_AUTO_CREATE creates the service if it is not running.
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent i = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", (Uri)null, this, AudioService.class);
         i.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
         this.bindService(i, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Playback broadcasts: state, now-playing text, position, track change and error all go to
      // AudioServiceReceiver.
      if(this.audioReceiver == null) {
         IntentFilter iFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
         iFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
         iFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
         iFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
         iFilter.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
         iFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.registerReceiver(this.audioReceiver, iFilter);
         }
      }

      // The ringtone service reports success or error through these two actions.
      if(this.ringtoneReceiver == null) {
         IntentFilter iFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
         iFilter.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
         iFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new Audio308523.SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, iFilter);
         }
      }

      // The manager reports loaded, not loaded, saved, expanded and error through these actions;
      // PlaylistManagerReceiver handles them.
      if(this.playlistReceiver == null) {
         IntentFilter iFilter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_LOADED");
         iFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         iFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_SAVED");
         iFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         iFilter.addAction("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.ERROR");
         iFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, iFilter);
         }
      }

      // When audioService is still null the bar is disabled here, and onServiceConnected calls
      // this again once the service arrives.
      this.updateSeekBar();
   }

   /**
    * Only expandable playlists are refreshed on return: status EXPANDED triggers a new expansion,
    * SAVED a load with the 24-hour maximum age, and any other status does nothing.
    */
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus status = Audio308523_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   protected void onResume() {
      super.onResume();
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * List position and playback state are saved on every pause so refreshPlaylistAdapter can
    * scroll back to the same place.
    */
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingConfig = false;
   }

   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   protected void onStop() {
      super.onStop();
      // The playlist is saved on stop unless the manager is already saving or expanding.
      if(this.playlistExpandable && !Audio308523_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistFile();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // The service is unbound before the receivers are removed; audioService itself is kept until
      // onDestroy.
      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      this.stopBlinking();

      if(this.audioReceiver != null) {
         this.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Clearing the cached views makes the next updateSeekBar or setTrackTitle look them up again
      // and stops pending progress ticks; hideRefreshAction collapses the spinner and drops any
      // deferred spinner request.
      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   protected void onDestroy() {
      super.onDestroy();
      // Cancels an unfinished info fetch so it does not report to a destroyed activity.
      if(this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
   }

   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is retaining state; onPause clears the flag. The
      // superclass value is returned unchanged.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is captured only while the info dialog is showing; otherwise no offset
      // is written and onCreate falls back to 0.
      if(this.showingTrackInfo && this.infoView != null) {
         View v = this.infoView.findViewById(R.id.scrollview);
         if(v != null) {
            this.trackInfoScrollY = v.getScrollY();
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

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the manager to rebuild the playlist from the four resource arrays. A shell playlist with
    * folder, modes and activity name, built without fromResources, is handed over first through
    * the manager's static setter. SAVE_AFTER_EXPANDING makes the manager save the result itself.
    * The spinner stays visible until PLAYLIST_EXPANDED or an expansion error arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio308523_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Audio308523/playlist_791533_647284_308523";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.activityClassName = this.getClass().getName();
      Audio308523_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308523_track_files);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308523_track_titles);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308523_track_descriptions);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308523_track_types);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308523_playlist.json");
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Creates the adapter on first use, with this activity as context and as both listeners, and
    * afterwards only swaps in the current playlist. It then scrolls to the "listIndex" saved by
    * savePlaybackState, which defaults to 0.
    */
   private void refreshPlaylistAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio308523));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(index);
            }
         }

         // A deferred resume starts track 0 when the service is stopped, or when it is paused on a
         // different playlist; && binds tighter than ||, so a stopped service starts regardless of
         // the playlist. The flag is then cleared whether or not playback started.
         if(this.pendingPlaylistResume && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(0);
            }

            this.pendingPlaylistResume = false;
         }
      }

   }

   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if(position >= 0) {
         this.playTrackAt(position);
         eventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * The playlist's current index is set first, so the service receives a playlist already
    * pointing at the chosen track. The track is read from the adapter, so nothing is sent when the
    * adapter is missing or has no item there. The play intent carries the index. If the service is
    * not bound, the same intent also binds it; otherwise the seek bar is refreshed at once.
    */
   private void playTrackAt(int position) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem track = null;
      if(adapter != null) {
         track = (AudioItem)adapter.getItem(position);
      }

      if(track != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", position);
         this.startService(intent);
         this.titleView = null;
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   /**
    * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE; list position and playback
    * state go to the activity's own getPreferences file instead.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Applies the repeat mode to the service, to the local playlist and to the icon, then persists
    * it with a synchronous commit. Menu callers pass a null message and get no toast; the repeat
    * button passes one.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * SHUFFLE reshuffles the local playlist. The service's playlist gets the same mode and is
    * reshuffled only when its order differs from the local one, or when there is no local
    * playlist. SEQUENTIAL only sets the mode field here. The icon, the stored mode and the
    * optional toast follow.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      Playlist audioServicePlaylist = null;
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      if(this.audioService != null) {
         audioServicePlaylist = this.audioService.getPlaylist();
      }

      if(audioServicePlaylist != null) {
         audioServicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null? !audioServicePlaylist.hasSameOrder(this.playlist) : true)) {
            audioServicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * Stored preferences take precedence over playlist and service values; a missing key reads as
    * OFF. The later fallbacks are reached only if no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = this.getPrefs();
      Playlist.RepeatMode mode = null;
      if(prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same order as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences prefs = this.getPrefs();
      Playlist.ShuffleMode mode = null;
      if(prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private void savePlaybackState() {
      if(this.layoutManager != null) {
         // -1 means no row is fully visible, for example with an empty list, and is stored as 0.
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(index == -1) {
            index = 0;
         }

         SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
         if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
               editor.putInt("listIndex", index);
               // Playback state and current index are stored only when a playlist exists.
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem menuItem;
      // With the share action enabled, the item is pinned to the bar with the share icon;
      // otherwise it is removed.
      if(this.showShareAction) {
         menuItem = menu.findItem(R.id.share);
         if(menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item stays only when needed; a spinner requested before the menu existed is
      // shown now that the item is available.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Checks the radio item matching the stored modes each time the menu opens. Any shuffle mode
    * other than SEQUENTIAL checks "on"; repeat OFF and any unlisted value check "off".
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem submItem = menu.findItem(R.id.shuffle_mode);
      if(submItem != null) {
         SubMenu submenu = submItem.getSubMenu();
         if(submenu != null) {
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            int shuffleItemId = R.id.shuffle_mode_off;
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleItemId = R.id.shuffle_mode_off;
            } else {
               shuffleItemId = R.id.shuffle_mode_on;
            }

            MenuItem shuffleItem = submenu.findItem(shuffleItemId);
            if(shuffleItem != null) {
               shuffleItem.setChecked(true);
            }
         }
      }

      submItem = menu.findItem(R.id.repeat_mode);
      if(submItem != null) {
         SubMenu submenu = submItem.getSubMenu();
         if(submenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int repeatItemId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               repeatItemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatItemId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem repeatItem = submenu.findItem(repeatItemId);
            if(repeatItem != null) {
               repeatItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      boolean isHandled = false;
      switch(item.getItemId()) {
      // Only shows a toast; it does not scroll the list.
      case R.id.goto_current_track:
         isHandled = true;
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      case R.id.share:
         isHandled = true;
         // Share text, in order: the service's now-playing text (unless it equals the no-track
         // string) plus the uri of a remote item; else the local current item through
         // buildShareText; else a fallback built from the theme label.
         String trackName = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               trackName = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(trackName.length() > 0) {
                  trackName = trackName + " ";
               }

               trackName = trackName + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            trackName = this.buildShareText(this.playlist.getCurrentItem());
         }

         if(trackName.length() == 0) {
            trackName = this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.themeIndex));
         }

         Intent messageIntent = new Intent("android.intent.action.SEND");
         messageIntent.setType("text/plain");
         messageIntent.putExtra("android.intent.extra.TEXT", trackName);
         this.startActivity(messageIntent);
         break;
      // Playback state is saved before the playlist is rebuilt so the list position survives the
      // reload.
      case R.id.refresh:
         isHandled = true;
         this.savePlaybackState();
         this.expandPlaylist();
         eventName();
         this.getActivityTitleForAnalytics();
         break;
      case R.id.stop:
         isHandled = true;
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }
         break;
      // The shuffle cases leave isHandled false, so the item is also passed to the superclass; the
      // repeat cases do nothing without a playlist.
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            isHandled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            isHandled = true;
         }
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            isHandled = true;
         }
      }

      return isHandled || super.onOptionsItemSelected(item);
   }

   /**
    * True only when the service exists and its playlist matches the local one. Seeking, prev and
    * next, the pause button and every playback broadcast depend on it.
    */
   private boolean isPlaylistActive() {
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }

   /**
    * The group id encodes the action and the item id encodes the list position, both read back in
    * onContextItemSelected. Groups: 6 track info, 1 ringtone (devices with a phone only), 2
    * notification sound, 3 alarm sound, 4 share. An invalid position adds nothing.
    */
   public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   public boolean onContextItemSelected(MenuItem item) {
      // The list position travels as the menu item id; -1 goes straight to the superclass.
      int position = item.getItemId();
      if(position != -1) {
         int groupId = item.getGroupId();
         if(groupId != 6) {
            switch(groupId) {
            case 1:
               // Sound requests first need WRITE_SETTINGS (through requestWriteSettings), then
               // storage permission (through requestStorageForSound); the request code carries the
               // sound type through both steps.
               if(this.ringtoneMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestStorageForSound(1, position);
                  } else {
                     this.requestWriteSettings(1, position);
                  }
               }
               break;
            case 2:
               if(this.notificationMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestStorageForSound(2, position);
                  } else {
                     this.requestWriteSettings(2, position);
                  }
               }
               break;
            case 3:
               if(this.alarmMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestStorageForSound(3, position);
                  } else {
                     this.requestWriteSettings(3, position);
                  }
               }
               break;
            case 4:
               // Shares the long-pressed track rather than the playing one; a missing item or
               // playlist only shows an error toast.
               if(this.shareMenuEnabled) {
                  Intent shareIntent = null;
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(position);
                     if(selected != null) {
                        String shareText = this.buildShareText(selected);
                        if(shareText.length() == 0) {
                           shareText = this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.themeIndex));
                        }

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(shareIntent != null) {
                     this.startActivity(shareIntent);
                  }
               }
               break;
            default:
               // Groups 11 to 19 act on the cache and on playback: 11 download and autoplay, 12
               // download only, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind,
               // 19 delete the cached file. Any other group goes to the superclass.
               switch(groupId) {
               case 11:
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(position);
                     // Only remote tracks that are not live streams are downloaded. With the cache
                     // service bound it is called directly; otherwise a DOWNLOAD intent is sent
                     // through the application context with the same autoplay choice.
                     if(selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if(this.cacheService != null) {
                           this.cacheService.download(selected.uri, false, true);
                        } else {
                           Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selected.uri);
                           intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);
                           this.startService(intent);
                        }

                        eventName();
                        this.getActivityTitleForAnalytics();
                     }
                  }
                  break;
               case 12:
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(position);
                     if(selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if(this.cacheService != null) {
                           this.cacheService.download(selected.uri, false, false);
                        } else {
                           Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selected.uri);
                           intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);
                           this.startService(intent);
                        }
                     }
                  }
                  break;
               case 13:
                  if(this.playlist != null && this.cacheService != null) {
                     AudioItem selected = this.playlist.getItem(position);
                     if(selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                     }
                  }
                  break;
               case 14:
                  this.playTrackAt(position);
                  eventName();
                  this.getActivityTitleForAnalytics();
                  break;
               case 15:
                  this.playTrackAt(position);
                  eventName();
                  this.getActivityTitleForAnalytics();
                  break;
               case 16:
                  // Pause and stop apply only when the long-pressed row is the current track of
                  // the playlist the service is playing.
                  if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                  }
                  break;
               case 17:
                  if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                  }
                  break;
               case 18:
                  // For the current track, rewind seeks to 0 and resets its cache priority; for
                  // any other track only the priority is reset, and only when the cache is bound.
                  // The list is redrawn when either happened.
                  if(this.audioService != null && this.playlist != null) {
                     boolean changed = false;
                     if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                           this.cacheService.setPriority(this.playlist.getUri(position), 0);
                        }

                        changed = true;
                     } else if(this.cacheService != null) {
                        this.cacheService.setPriority(this.playlist.getUri(position), 0);
                        changed = true;
                     }

                     if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  break;
               case 19:
                  // With the cache bound the file is deleted directly; otherwise a DELETE intent
                  // is sent to the cache service.
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(position);
                     if(selected != null) {
                        if(this.cacheService != null) {
                           this.cacheService.deleteCachedFile(selected.uri);
                        } else {
                           Intent intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selected.uri);
                           this.startService(intent);
                        }
                     }
                  }
                  break;
               default:
                  return super.onContextItemSelected(item);
               }
               break;
            }
         } else if(this.playlist != null) {
            AudioItem selected = this.playlist.getItem(position);
            if(selected != null) {
               selected.type.isLiveStream();
               // Group 6 stores the track and shows the progress dialog; onPrepareDialog for id 3
               // then starts the matching info task.
               this.pendingItem = selected;
               this.showDialog(3);
            }
         }

         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Second step of setting a sound. Without storage permission, either a rationale dialog runs
    * first or the system request is made directly, and the result arrives in
    * onRequestPermissionsResult under the same code. With permission, the sound is set at once and
    * the pending fields are cleared.
    */
   private void requestStorageForSound(int requestCode, int position) {
      this.pendingRequestCode = requestCode;
      this.pendingPosition = position;
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int id) {
                  // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; only OK goes on
                  // to the system request, using the stored code.
                  if(id == -1) {
                     ActivityCompat.requestPermissions(Audio308523.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio308523.this.pendingRequestCode);
                  } else if(id == -2) {
                     Audio308523.this.pendingRequestCode = -1;
                     Audio308523.this.pendingPosition = -1;
                  } else {
                     Audio308523.this.pendingRequestCode = -1;
                     Audio308523.this.pendingPosition = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               // Dismissing the dialog without a button is treated like Cancel.
               public final void onCancel(DialogInterface dialog) {
                  Audio308523.this.pendingRequestCode = -1;
                  Audio308523.this.pendingPosition = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         switch(requestCode) {
         // Request codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
         case 1:
            this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(position, RingtoneManager.TYPE_ALARM);
         }

         this.pendingRequestCode = -1;
         this.pendingPosition = -1;
      }

   }

   /**
    * The same click listener serves OK and Cancel and tells them apart by the button id; the
    * cancel listener covers back and outside taps.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * pendingPosition is the list position saved in requestStorageForSound. The pending
    * fields are cleared whatever the result, including for request codes this activity did not
    * issue.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // An empty grantResults array, as after an interrupted request, counts as a denial.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingPosition = -1;
   }

   /**
    * First step of setting a sound. OK opens the system WRITE_SETTINGS screen for this package
    * with request code 50, and onActivityResult continues from there; Cancel or dismissal drops
    * the pending request.
    */
   private void requestWriteSettings(int requestCode, int position) {
      this.pendingRequestCode = requestCode;
      this.pendingPosition = position;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         public final void onClick(DialogInterface dialog, int id) {
            if(id == -1) {
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
               Audio308523.this.startActivityForResult(intent, 50);
            } else if(id == -2) {
               Audio308523.this.pendingRequestCode = -1;
               Audio308523.this.pendingPosition = -1;
            } else {
               Audio308523.this.pendingRequestCode = -1;
               Audio308523.this.pendingPosition = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         public final void onCancel(DialogInterface dialog) {
            Audio308523.this.pendingRequestCode = -1;
            Audio308523.this.pendingPosition = -1;
         }
      });
   }

   /**
    * Before API 23 the permission is granted at install, so the answer is true; from API 23
    * Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if(Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The result code is not consulted: canWriteSettings is checked again, and a grant continues
      // to the storage step with the stored request, while a refusal clears it.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingPosition != -1) {
               this.requestStorageForSound(this.pendingRequestCode, this.pendingPosition);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Receives fetched info, clears the pending task and item, and posts the dialog work to the
    * handler so it runs on the UI thread even when called from a task.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      this.pendingTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            public final void run() {
               Audio308523.this.removeDialog(3);
               // With usable info, the title becomes the item title, two line separators and the
               // stream's song title (for example "T", blank line, "S"), and the stream section
               // lists status, listeners, peak, maximum and bitrate; without it only the item
               // title is used.
               if(info != null && info != TrackInfo2.empty()) {
                  String newline = System.getProperty("line.separator");
                  if(info.getSongTitle().length() > 0) {
                     Audio308523.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                  } else {
                     Audio308523.this.trackInfoTitle = item.title;
                  }

                  Audio308523.this.trackInfoShoutcast = Audio308523.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newline + Audio308523.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline + Audio308523.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newline + Audio308523.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newline + Audio308523.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
               } else {
                  Audio308523.this.trackInfoTitle = item.title;
                  Audio308523.this.trackInfoShoutcast = "";
               }

               // Artist, album and year are blanked, so onPrepareDialog hides those sections; the
               // description comes from the playlist item.
               Audio308523.this.trackInfoArtist = "";
               Audio308523.this.trackInfoAlbum = "";
               Audio308523.this.trackInfoYear = "";
               Audio308523.this.trackInfoDescription = item.description;
               Audio308523.this.trackInfoScrollY = 0;
               Audio308523.this.showingTrackInfo = true;
               // Showing dialog 2 runs onPrepareDialog, which copies these fields into infoView.
               Audio308523.this.showDialog(2);
               Audio308523.this.isUrlChanged(item.uri);
            }
         });
      }

   }

   /**
    * True when newUrl is non-null and differs from lastBadHtml; a null uri gives false.
    */
   private boolean isUrlChanged(String newUrl) {
      boolean result = newUrl != null && !newUrl.equals(this.lastBadHtml);
      return result;
   }

   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch(id) {
      // The info dialog inflates infoView once; OK and cancel both clear showingTrackInfo so it is
      // not restored later.
      case 2:
         this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
               Audio308523.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
               Audio308523.this.showingTrackInfo = false;
            }
         }).create();
         break;
      // An indeterminate progress dialog. Cancelling it with a task running cancels the task,
      // drops the pending item and removes the dialog, so the next showDialog(3) builds a fresh
      // one.
      case 3:
         ProgressDialog progDialog = new ProgressDialog(this);
         dialog = progDialog;
         progDialog.setMessage(this.getString(R.string.getting_track_info));
         progDialog.setIndeterminate(true);
         progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
               if(Audio308523.this.pendingTask != null) {
                  Audio308523.this.pendingTask.cancel(true);
                  Audio308523.this.pendingTask = null;
                  Audio308523.this.pendingItem = null;
                  Audio308523.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Each info section (heading, divider and text) is GONE when its value is null or empty,
    * and VISIBLE otherwise. The scroll is posted so that it runs after the text has been laid
    * out.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Each section is filled only while the info dialog is meant to be shown and infoView
         // exists.
         if(this.showingTrackInfo && this.infoView != null) {
            TextView tv = (TextView)this.infoView.findViewById(R.id.title_text);
            if(tv != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  tv.setText(this.trackInfoTitle);
               } else {
                  // An empty or null title shows a placeholder string instead of a blank line.
                  tv.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View child = this.infoView.findViewById(R.id.artist_heading);
            View child0 = this.infoView.findViewById(R.id.artist_line);
            tv = (TextView)this.infoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(child != null) {
                  child.setVisibility(View.VISIBLE);
               }

               if(child0 != null) {
                  child0.setVisibility(View.VISIBLE);
               }

               if(tv != null) {
                  tv.setText(this.trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if(child != null) {
                  child.setVisibility(View.GONE);
               }

               if(child0 != null) {
                  child0.setVisibility(View.GONE);
               }

               if(tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            child = this.infoView.findViewById(R.id.album_heading);
            child0 = this.infoView.findViewById(R.id.album_line);
            tv = (TextView)this.infoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(child != null) {
                  child.setVisibility(View.VISIBLE);
               }

               if(child0 != null) {
                  child0.setVisibility(View.VISIBLE);
               }

               if(tv != null) {
                  tv.setText(this.trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if(child != null) {
                  child.setVisibility(View.GONE);
               }

               if(child0 != null) {
                  child0.setVisibility(View.GONE);
               }

               if(tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            child = this.infoView.findViewById(R.id.year_heading);
            child0 = this.infoView.findViewById(R.id.year_line);
            tv = (TextView)this.infoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(child != null) {
                  child.setVisibility(View.VISIBLE);
               }

               if(child0 != null) {
                  child0.setVisibility(View.VISIBLE);
               }

               if(tv != null) {
                  tv.setText(this.trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if(child != null) {
                  child.setVisibility(View.GONE);
               }

               if(child0 != null) {
                  child0.setVisibility(View.GONE);
               }

               if(tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            child = this.infoView.findViewById(R.id.shoutcast_heading);
            child0 = this.infoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(child != null) {
                  child.setVisibility(View.VISIBLE);
               }

               if(child0 != null) {
                  child0.setVisibility(View.VISIBLE);
               }

               if(tv != null) {
                  tv.setText(this.trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if(child != null) {
                  child.setVisibility(View.GONE);
               }

               if(child0 != null) {
                  child0.setVisibility(View.GONE);
               }

               if(tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            child = this.infoView.findViewById(R.id.description_heading);
            child0 = this.infoView.findViewById(R.id.description_line);
            tv = (TextView)this.infoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(child != null) {
                  child.setVisibility(View.VISIBLE);
               }

               if(child0 != null) {
                  child0.setVisibility(View.VISIBLE);
               }

               if(tv != null) {
                  tv.setText(this.trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);
                  final ScrollView sv = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                  if(sv != null) {
                     sv.post(new Runnable() {
                        public final void run() {
                           sv.scrollTo(0, Audio308523.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(child != null) {
                  child.setVisibility(View.GONE);
               }

               if(child0 != null) {
                  child0.setVisibility(View.GONE);
               }

               if(tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Starts the fetch for the pending item. Live streams use StreamMetadataTask unless the
         // uri equals lastBadHtml, in which case empty info is shown at once. Assets are read
         // through AssetInfoTask, and any other track through CacheLoadTask with its uri.
         AudioItem item = this.pendingItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               if(this.isUrlChanged(item.uri)) {
                  this.pendingItem = item;
                  AudioActivityItemCallback task = new AudioActivityItemCallback(this, item);
                  StreamMetadataTask task0 = new StreamMetadataTask(task);
                  this.pendingTask = task0;
                  task0.execute(new String[]{item.uri});
               } else {
                  TrackInfo2 info = TrackInfo2.empty();
                  this.showTrackInfo(item, info);
               }
            } else {
               this.pendingItem = item;
               AudioActivityTrackInfoCallback callback = new AudioActivityTrackInfoCallback(this, item);
               if(item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(callback);
                  this.pendingTask = assetTask;

                  try {
                     String fileName = item.uri;
                     // The asset path is folder plus "/" plus the uri; a null or empty folder
                     // leaves the uri alone. Example: folder "a/b" and uri "x.mp3" give
                     // "a/b/x.mp3".
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     String path = fileName;
                     if(folder != null) {
                        path = fileName;
                        if(!"".equals(folder)) {
                           path = folder + "/" + fileName;
                        }
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(path);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.pendingTask = null;
                     this.pendingItem = null;
                     if(this.handler != null) {
                        this.handler.post(new AudioActivityFallbackTask(this, item));
                     }
                  }
               } else {
                  CacheLoadTask task1 = new CacheLoadTask(callback);
                  this.pendingTask = task1;
                  task1.execute(new String[]{item.uri});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new AudioActivityToastTask(this));
         }
      }

   }

   /**
    * Returns false only when a TelephonyManager exists and reports phone type 0 (PHONE_TYPE_NONE);
    * a missing manager counts as a phone.
    */
   private boolean hasTelephony() {
      boolean result = true;
      TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
      if(manager == null || manager.getPhoneType() != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Checks run in a fixed order: storage mounted, then playlist present, valid position, not a
    * live stream, and finally a phone if a ringtone is wanted. ringtoneType must be TYPE_RINGTONE,
    * TYPE_NOTIFICATION or TYPE_ALARM, or building the error text throws.
    */
   private void setAsSound(int position, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      if("mounted".equals(state)) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  // SetRingtoneService receives the item, the playlist folder and the sound type,
                  // and reports back through the RINGTONE_SET or ERROR broadcast.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Maps TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to display names; 3 and
    * every other value throw IllegalArgumentException.
    */
   private String ringtoneTypeName(int type) {
      String name = null;
      switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
         name = this.getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         name = this.getString(R.string.notification_sound);
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_ALARM:
         name = this.getString(R.string.alarm_sound);
      }

      return name;
   }

   /**
    * With a title, the text is the title, then artist, album and year in parentheses joined by
    * commas with empty parts skipped, then the uri for remote items; without a title it is the uri
    * alone. Example: title "T", artist "A", album "B", no year, local file gives "T (A, B)". The
    * result is always wrapped in the listening_to format.
    */
   private String buildShareText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            text = title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String newName = text + " (";
               if(hasArtist) {
                  newName = newName + artist;
                  if(hasAlbum) {
                     newName = newName + ", " + album;
                  }

                  if(hasYear) {
                     newName = newName + ", " + year;
                  }
               } else if(hasAlbum) {
                  newName = newName + album;
                  if(hasYear) {
                     newName = newName + ", " + year;
                  }
               } else if(hasYear) {
                  newName = newName + year;
               }

               text = newName + ")";
            }

            if(item.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.uri;
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();
         // Play hands the local playlist to the service and plays its current index, or 0 without
         // a playlist. Nothing is sent before the service has connected.
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               int trackIndex;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               playIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               eventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
         } else if(id == R.id.prev) {
            // When the service is playing this playlist, prev and next go to the service;
            // otherwise only the local current index moves and the list is redrawn, so nothing
            // starts playing.
            if(this.isPlaylistActive()) {
               Intent prevIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(prevIntent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlaylistActive()) {
               Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(nextIntent);
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            if(id == R.id.indicator_shuffle) {
               Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
               if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               } else {
                  this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               }
            } else if(id == R.id.indicator_repeat) {
               // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
               // toast for each step.
               Playlist.RepeatMode mode = this.getRepeatMode();
               switch(mode) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               }
            }
         }
      }

   }

   /**
    * Expands the refresh item's action view to show the spinner. If the menu is not built yet, the
    * request is remembered in startProgressWhenReady and carried out by onCreateOptionsMenu.
    */
   private void showRefreshAction() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   private void hideRefreshAction() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Looks the seek bar up again on every call. It is enabled only while the service plays this
    * playlist: the maximum is the duration, the title is written only when titleView is null,
    * position and total are shown (0:00 for -1), and the progress loop starts if playing.
    * Otherwise the bar is disabled.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlaylistActive()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.titleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int progress = this.audioService.getCurrentPosition();
               if(progress != -1) {
                  this.seekBar.setProgress(progress);
                  this.setCurrentTime(TimeFormatter.format(progress));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int totalSecs = this.audioService.getDuration();
               if(totalSecs != -1) {
                  this.setTotalTime(TimeFormatter.format(totalSecs));
               } else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new listener is set on each call. Only user drags seek, and only while the
            // playlist is active; the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public final void onProgressChanged(SeekBar seekbar, int primaryProgress, boolean fromTouch) {
                  if(fromTouch && Audio308523.this.audioService != null) {
                     if(Audio308523.this.isPlaylistActive()) {
                        Audio308523.this.audioService.seekTo(primaryProgress);
                     }

                     Audio308523.this.setCurrentTime(TimeFormatter.format(primaryProgress));
                  }

               }

               public final void onStartTrackingTouch(SeekBar seekbar) {}

               public final void onStopTrackingTouch(SeekBar seekbar) {}
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
    * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.action.LOAD", (Uri)null, this, Audio308523_PlaylistManager.class);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308523_playlist.json");
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * The playlist is handed to the manager through its static setter before the SAVE intent, so
    * the service saves this exact object.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.action.SAVE", (Uri)null, this, Audio308523_PlaylistManager.class);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308523_playlist.json");
      Audio308523_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void updatePlayPauseButtons(boolean playing) {
      // Pause shows only while playing this playlist; exactly one of play and pause is visible
      // whenever both views exist.
      boolean showPause = playing && this.isPlaylistActive();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
            break;
         // SHUFFLE keeps whatever drawable is there and only switches to the highlight tint.
         case SHUFFLE:
            button.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
            break;
         // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
         // drawable with normal and highlight tints.
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            view.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         // The first call creates the Toast with empty text; later calls only replace the text and
         // show it again.
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   private void setTotalTime(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   private void setCurrentTime(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   private void setTrackTitle(String text) {
      // statusText is recorded even when the title view is missing, so onSaveInstanceState still
      // saves it.
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   private boolean hasCachedFile(String uri) {
      // True only when the cache service is bound, the uri is non-empty and a file exists at the
      // cache service's path for it.
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
   }

   /**
    * Also called from onStop and from the Preparing and Playing states, so the time label is
    * visible again whenever playback restarts.
    */
   private void stopBlinking() {
      if(this.blinkTimer != null) {
         this.blinkTimer.stop();
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   private void startBlinking() {
      if(this.blinkTimer != null) {
         this.blinkTimer.start();
      }

   }

   // Carries the current track and playback state over to a newly loaded playlist before handing it to the service.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // A service playlist that is a different object from ours and does not match the new one is
      // left untouched, and the method returns early.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            if(!servicePlaylist.equals((Object)this.playlist)) {
               if(!servicePlaylist.matches(newPlaylist)) {
                  return;
               }

               // The service's index is kept when it is valid and still points at the service's
               // current item; otherwise the current item is looked up in the new playlist, first
               // by equality and then by uri. Example: the service is at index 3 but plays an item
               // found at 5 in the new list, so the new index is 5.
               int position = servicePlaylist.getCurrentIndex();
               if(position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if(current != null) {
                     position = newPlaylist.indexOf(current);
                     if(position == -1) {
                        position = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     position = -1;
                  }
               }

               if(newPlaylist.isValidIndex(position)) {
                  newPlaylist.setCurrentIndex(position);
               }
            }

            // The service's playback state is copied to the new playlist before it is handed over;
            // a service without a playlist simply receives the new one.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }

   }

   private void updateModeIndicators() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   /**
    * Background pass that keeps cache records in step with files on disk and with playback. It
    * reads the activity's fields from a worker thread through activity, which must be set before
    * execute. The loops stop early once the task is cancelled.
    */
   final class CacheStateTask extends AsyncTask {
      Audio308523 activity;

      protected final Object doInBackground(Object[] params) {
         Playlist current = this.activity.playlist;
         boolean update = false;
         if(current != null && this.activity.cacheService != null) {
            // Queued downloads are started automatically only on Wi-Fi.
            boolean autodownload = NetworkState.isWifiConnected();
            if(this.activity.audioService != null) {
               boolean currentItem = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
               // When the playlists do not match, currentItem is false, so the current-track
               // branch below never runs and every PLAYING or STREAMING record is stopped.
               AudioItem item = currentItem?this.activity.audioService.getCurrentItem():AudioItem.empty();
               int itemCount = this.activity.playlist.size();

               for(int index = 0; index < itemCount && !this.isCancelled(); ++index) {
                  AudioItem entry = this.activity.playlist.getItem(index);
                  if(entry != null) {
                     String uri = entry.uri;
                     boolean sameItem = entry.isSameAs(item);
                     if(this.activity.cacheService.contains(uri)) {
                        CacheItem cacheStatus = this.activity.cacheService.getItem(uri);
                        // A record marked cached whose file is gone is reset to not cached.
                        if(cacheStatus.cached && !this.activity.hasCachedFile(uri)) {
                           this.activity.cacheService.setCached(uri, false);
                           update = true;
                        }

                        CacheItem.CacheState state = cacheStatus.state;
                        if(autodownload && state == CacheItem.CacheState.QUEUED) {
                           if(entry.isRemote() && !entry.type.isLiveStream()) {
                              this.activity.cacheService.download(entry.uri, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentItem || !sameItem)) {
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           update = true;
                        }
                     }

                     // The current track's record follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused.
                     if(currentItem && sameItem) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }

                           update = true;
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           update = true;
                        }
                     }
                  }
               }
            } else {
               // Without the service only the cached flags are checked against the files.
               int itemCount = this.activity.playlist.size();

               for(int index = 0; index < itemCount && !this.isCancelled(); ++index) {
                  AudioItem entry = this.activity.playlist.getItem(index);
                  if(entry != null) {
                     String uri = entry.uri;
                     if(this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).cached && !this.activity.hasCachedFile(uri)) {
                        this.activity.cacheService.setCached(uri, false);
                        update = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService service = this.activity.cacheService;
         }

         return new Boolean(update);
      }

      /**
       * The list is redrawn only when a record changed and the task was not cancelled.
       */
      protected final void onPostExecute(Object update) {
         boolean upd = ((Boolean)update).booleanValue();
         if(!this.isCancelled() && upd && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      protected final void onCancelled() {
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean sync;
         Playlist.RepeatMode repeatMode;
         Playlist.ShuffleMode shuffleMode;
         Playlist loaded;
         // sync is decided before the playlist is replaced: true when the service exists and its
         // playlist is null or matches the old local one.
         if("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            sync = true;
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               sync = false;
            }

            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();
            // The loaded playlist gets the stored modes, is synced with the service, shown, and
            // written back to the file; a synced service then receives it again with start
            // position 0.
            loaded = Audio308523_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               Audio308523.this.syncServicePlaylist(playlist);
               Audio308523.this.refreshPlaylistAdapter();
               Audio308523.this.updateModeIndicators();
               Audio308523.this.savePlaylistFile();
               if(sync) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               // Controls are refreshed, and the time blinks when the service is paused on this
               // playlist.
               Audio308523.this.updateSeekBar();
               if(audioService != null && Audio308523.this.isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  Audio308523.this.startBlinking();
               }
            }
         } else if("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A missing or too old file falls back to a full expansion.
            expandPlaylist();
         } else if("com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as a load, except that no file is written here (expansion was asked to
            // save itself) and the spinner is hidden.
            sync = true;
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               sync = false;
            }

            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();
            loaded = Audio308523_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               Audio308523.this.syncServicePlaylist(playlist);
               Audio308523.this.refreshPlaylistAdapter();
               Audio308523.this.updateModeIndicators();
               if(sync) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            hideRefreshAction();
         } else if(!"com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelriren.laguhitspalingsedih.Audio308523.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               // Only an expansion error hides the spinner; load and save errors change nothing on
               // screen.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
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
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every playback broadcast is ignored unless the service is playing this activity's
         // playlist.
         if(Audio308523.this.isPlaylistActive()) {
            if("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
               intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
               AudioService.PlaybackState enumState = AudioService.PlaybackState.valueOf(state);
               switch(enumState) {
               // Preparing shows the new title and the pause button, stops the blink and resets
               // the progress.
               case Preparing:
                  if(Audio308523.this.audioService != null) {
                     Audio308523.this.setTrackTitle(Audio308523.this.audioService.getNowPlayingText());
                  }

                  Audio308523.this.updatePlayPauseButtons(true);
                  Audio308523.this.stopBlinking();
                  if(Audio308523.this.seekBar != null) {
                     Audio308523.this.seekBar.setProgress(0);
                  }

                  Audio308523.this.setCurrentTime("0:00");
                  break;
               // Stopped resets the controls and blanks the title, unless the title already shows
               // the no-track string.
               case Stopped:
                  Audio308523.this.resetProgress();
                  Audio308523.this.updatePlayPauseButtons(false);
                  Audio308523.this.stopBlinking();
                  if(Audio308523.this.statusText != null && !Audio308523.this.statusText.equals(Audio308523.this.getString(R.string.no_track))) {
                     Audio308523.this.setTrackTitle("");
                  }
                  break;
               // Playing runs updateSeekBar, which also restarts the once-a-second progress loop.
               case Playing:
                  Audio308523.this.updateSeekBar();
                  Audio308523.this.updatePlayPauseButtons(true);
                  Audio308523.this.stopBlinking();
                  break;
               case Paused:
                  Audio308523.this.updatePlayPauseButtons(false);
                  Audio308523.this.startBlinking();
                  break;
               default:
                  break;
               }

               // The list is redrawn after every state change so rows can reflect it.
               RecyclerView.Adapter adapter = Audio308523.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio308523.this.seekBar != null) {
                  // A missing seek position reads as 0.
                  int progress = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
                  Audio308523.this.seekBar.setProgress(progress);
                  Audio308523.this.setCurrentTime(TimeFormatter.format(progress));
               }
            } else if("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String stringExtra = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
               // Empty or missing text becomes the no-track string. While stopped, any other text
               // is replaced by an empty title unless the title already shows the no-track string.
               if(stringExtra != null && stringExtra.length() != 0) {
                  if(Audio308523.this.audioService != null && Audio308523.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio308523.this.statusText != null && !Audio308523.this.statusText.equals(Audio308523.this.getString(R.string.no_track))) {
                     stringExtra = "";
                  }
               } else {
                  stringExtra = Audio308523.this.getString(R.string.no_track);
               }

               Audio308523.this.setTrackTitle(stringExtra);
            } else if("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals(action)) {
               ;
            } else if("com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action)) {
               // Error messages replace the track title; a null message changes nothing.
               String errorMessage = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio308523.this.setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
}
