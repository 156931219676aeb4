/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives playback through a bound AudioService. In onCreate the playlist is
 * either built at once from resource arrays or, when it is expandable, requested from the
 * Audio308533_PlaylistManager service; the result comes back as a broadcast to
 * PlaylistManagerReceiver, which installs it, reconciles it with the service's playlist and
 * refreshes the adapter. onStart binds the player service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them in turn. Playback broadcasts reach
 * AudioServiceReceiver, which updates the seek bar, time labels, title, buttons and the blinking
 * elapsed time. Context-menu actions share a track, set it as ringtone, notification or alarm
 * sound after a write-settings and storage permission check, or show a track-info dialog filled by
 * background metadata tasks.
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

public class Audio308533 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Dialog ids for showDialog/onCreateDialog. The progress dialog (3) starts the metadata fetch
    * from onPrepareDialog; showTrackInfo later removes it and shows the results dialog (2).
    */
   private static final int TRACK_INFO_DIALOG_ID = 2;
   private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
   /**
    * Request code for the system write-settings screen, matched in onActivityResult. It differs
    * from the codes 1 to 3 that are used for the storage permission requests.
    */
   private static final int REQUEST_SETTINGS_PERMISSION = 50;
   /**
    * Saved and restored with the instance state. isNewTrackInfo compares a track uri with it, and
    * a live stream whose uri equals it skips the stream metadata fetch and shows empty info.
    */
   volatile String lastBadHtml;
   /**
    * Set only by playerConnection when the service connects and cleared in onDestroy; nearly every
    * use checks it for null first, since taps and broadcasts can arrive before the bind completes.
    */
   private AudioService audioService;
   /**
    * Track whose info is being fetched while the progress dialog is up. It is stored as a
    * Parcelable in the saved state, so a recreated activity counts as restoring track info;
    * showTrackInfo, a failed asset open and cancelling the progress dialog clear it.
    */
   AudioItem gettingTrackInfoItem;
   /**
    * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask trackInfoTask;
   private static AndromoActivity.ParentChecker navigationHelper;
   /**
    * Last text passed to setTrackTitle, saved and restored so the title line survives recreation;
    * the receiver compares it with the no_track string to decide whether a stopped player should
    * blank the title.
    */
   private String statusText;
   /**
    * True while the results dialog is meant to be visible; both of its close paths reset it, and
    * onPrepareDialog fills the views only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
    * in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Texts for the info dialog, kept as fields and saved with the instance state so the dialog can
    * be refilled after recreation without fetching again; an empty or null value hides its row.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   protected RecyclerView playlistView;
   protected LinearLayoutManager playlistLayoutManager;
   /**
    * Cached view lookups. seekBar is fetched again on every updatePlaybackUi and set to null in
    * onStop, which also stops progressUpdater at its next run.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   /**
    * Also acts as a flag: updatePlaybackUi only rewrites the title while this is null, so
    * playTrack and onStop set it to null to force the next now-playing text in.
    */
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * The activity's copy of the playlist. After onServiceConnected finds a match it can be the
    * very object the service holds, so index and state changes are then shared.
    */
   private Playlist playlist;
   private static boolean initialized;
   /**
    * One reused Toast, so quick repeated taps replace the message instead of queueing new toasts.
    */
   private Toast toast;
   private int toolbarBackgroundColor;
   /**
    * Tint for active controls and for shuffle/repeat when on; normalTint is the inactive variant
    * used for shuffle/repeat when off.
    */
   private int selectedTint;
   private int normalTint;
   /**
    * serviceBinding guards against binding twice while a bind is in flight; serviceBound is set
    * once onServiceConnected runs.
    */
   private boolean serviceBinding;
   private boolean serviceBound;
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   /**
    * All five are set to true in the constructor; they decide which context and options menu
    * entries appear and which selections are acted on.
    */
   private boolean allowRingtone;
   private boolean allowNotificationSound;
   private boolean allowAlarmSound;
   private boolean allowShareContext;
   private boolean allowShareMenu;
   /**
    * Pending request to start track 0 once both the playlist and the service are available;
    * onServiceConnected and refreshPlaylistAdapter consume it and reset it to false.
    */
   private boolean awaitingServicePlaylist;
   /**
    * Blink phase: the next tick shows the elapsed time when true and hides it when false.
    */
   private boolean blinkVisible;
   private boolean retainingInstance;
   /**
    * Whether the refresh action stays in the options menu; it is true for an expandable playlist
    * and is saved with the instance state.
    */
   private boolean needRefreshAction;
   /**
    * Whether the playlist comes through the playlist manager service (load, expand, save) rather
    * than straight from resource arrays.
    */
   private boolean playlistIsExpandable;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Refresh menu item whose action view is expanded as the spinner; null when the menu is not
    * created yet or has no refresh action.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made before the menu exists; onCreateOptionsMenu replays it once
    * refreshMenuItem is available.
    */
   private boolean startProgressWhenReady;
   private MetadataTask trackInfoLoader;
   private Audio308533.CacheSyncTask cacheSyncTask;
   /**
    * Created in the constructor, so posted runnables run on the thread that built the activity;
    * showTrackInfo and the track-info tasks post through it.
    */
   private final Handler handler;
   private int lastRotation;
   private View trackInfoView;
   /**
    * Starts at -1 and is replaced in onCreate by ColorUtils.getAccentColor; it is later handed to
    * ColorUtils.getLabel for the fallback share text.
    */
   int stationIndex = -1;
   /**
    * Permission request code (1 ringtone, 2 notification, 3 alarm) and the track index it applies
    * to, kept across the permission dialog and the settings screen; -1 means nothing is pending.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionArg = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Receives the player service. On connect it shares one playlist between activity and service
    * where possible and replays a pending play request.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service object itself, so the activity calls it
         // directly rather than through intents.
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         serviceBound = true;
         // Runs before the playlist reconciliation below, so the first refresh sees whichever
         // playlist the service held at bind time.
         Audio308533.this.updatePlaybackUi();
         // Paused playback starts the elapsed-time blinking on connect, the same as the Paused
         // broadcast does.
         if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
            blinkHelper.start();
         }

         // Three cases: the service holds a non-empty playlist matching ours, so its object is
         // adopted and shared; it holds none or an empty one, so ours is handed over; it holds a
         // different non-empty playlist, so both are left alone.
         if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(playlist.matches(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // Zero start position and no autoplay, so adopting or handing over the playlist
                  // neither resumes mid-track nor starts playback by itself.
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            }

            // Consumes a play request that was made before the service connected.
            if(awaitingServicePlaylist) {
               Audio308533.this.playTrack(0);
               awaitingServicePlaylist = false;
            }
         }

         // Icons follow the persisted modes, which getShuffleMode and getRepeatMode read from
         // preferences.
         Audio308533.this.updateShuffleIcon(getShuffleMode());
         Audio308533.this.updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the bound flag drops here; audioService keeps its last reference until onDestroy
         // clears it.
         serviceBound = false;
      }
   };
   /**
    * Receives the cache service and points it at this activity's own cache file name.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheServiceBound = true;
         audioCacheService.switchCacheFile("Audio308533_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         // The metadata loader is dropped together with the cache service it depends on.
         trackInfoLoader = null;
      }
   };
   /**
    * Toggles the elapsed-time label while playback is paused; started by the Paused broadcast and
    * on connect, stopped by Preparing, Stopped, Playing and onStop.
    */
   private BlinkTimer blinkHelper;
   /**
    * Background pass that brings the cache records in line with the files on disk and with the
    * player's current track. The activity field must be set before execute, because doInBackground
    * reads the activity's fields from a worker thread; onPostExecute redraws the list only when
    * something changed.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio308533 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         // Needs both a playlist and a cache service; with either missing nothing is changed and
         // false is returned.
         if(currentPlaylist != null && this.activity.audioCacheService != null) {
            // Queued downloads start only while Wi-Fi is connected.
            boolean autoDownload = NetworkState.isWifiConnected();
            if(this.activity.audioService != null) {
               // Only when the service is playing this playlist does its current item count;
               // otherwise an empty item is used, so no row can be the same track.
               boolean active = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
               AudioItem currentItem;
               if(active) {
                  currentItem = this.activity.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }

               int size = this.activity.playlist.size();

               // The loop checks isCancelled on every row, so cancelling from onStop ends the pass
               // early.
               for(int index = 0; index < size && !this.isCancelled(); ++index) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     boolean sameTrack = item.isSameAs(currentItem);
                     if(this.activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        // A record marked cached whose file is gone is unmarked. For example a
                        // track downloaded earlier whose file was deleted outside the app shows as
                        // not cached after this pass.
                        if(cacheItem.cached && (this.activity.audioCacheService == null || uri == null || uri.length() <= 0 || !(new File(this.activity.audioCacheService.getPath(uri))).exists())) {
                           this.activity.audioCacheService.setCached(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued records are downloaded only for remote tracks that are not live
                        // streams, with both download flags false.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(item.isRemote() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.download(item.uri, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !sameTrack)) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's record follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. In any other state continue skips it, so
                     // changed stays as it was.
                     if(active && sameTrack) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        }

                        changed = true;
                     }
                  }
               }
            } else {
               // Without a bound player service only the file-existence check runs.
               int size = this.activity.playlist.size();

               for(int index = 0; index < size && !this.isCancelled(); ++index) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).cached && (this.activity.audioCacheService == null || uri == null || uri.length() <= 0 || !(new File(this.activity.audioCacheService.getPath(uri))).exists())) {
                        this.activity.audioCacheService.setCached(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.audioCacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // A cancelled task or an unchanged cache leaves the list untouched; otherwise every row
         // is rebound, since any row may have changed.
         if(!this.isCancelled() && changed && this.activity.playlistView != null) {
            RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio308533_activity_title);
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
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      // The layout holds the music_controls stub, the recycler, the seek bar and the ad container
      // looked up below.
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Builds the controls and the list, restores dialog and title state, then chooses the playlist
    * path: the manager service when the playlist is expandable, resource arrays otherwise, or
    * waiting when the manager is already busy.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio308533_activity_title);
      // The stub is inflated from music_controls; with NO_ID as inflated id the inflated root
      // keeps the id from its own layout.
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         controlsStub.setInflatedId(View.NO_ID);
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Looked up only when still unset; both buttons share the onClick handler with the other
      // controls.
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

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
      // Declares that the RecyclerView's size does not depend on its content, so adapter changes
      // do not force a relayout of the view.
      this.playlistView.setHasFixedSize(true);
      this.playlistLayoutManager = new LinearLayoutManager(this);
      this.playlistView.setLayoutManager(this.playlistLayoutManager);
      if(this.stationIndex == -1) {
         this.stationIndex = ColorUtils.getAccentColor(this);
      }

      boolean restoringTrackInfo;
      // restoringTrackInfo is true when the info dialog was showing or a fetch was still in
      // progress at save time.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.gettingTrackInfoItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // A restored status text is shown at once, before the service reconnects and supplies
         // fresh text.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      this.awaitingServicePlaylist = false;
      // When the manager is idle the playlist is requested or built here; when it is loading or
      // expanding, its broadcast will deliver the playlist later.
      if(!Audio308533_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio308533_track_types, R.array.Audio308533_track_files);
         if(this.playlistIsExpandable) {
            this.needRefreshAction = true;
            long maxAge;
            // Normally a saved playlist up to 86,400,000 ms (24 hours) old is accepted; while
            // track info is showing or being restored the maximum age passed is 0 instead.
            if(!this.showingTrackInfo && !restoringTrackInfo) {
               maxAge = 86400000L;
            } else {
               maxAge = 0L;
            }

            this.loadPlaylist(maxAge);
         } else {
            // A fixed playlist is built synchronously from four parallel resource arrays, with the
            // shuffle and repeat modes taken from preferences.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Audio308533/playlist_791533_647284_308533";
            expander = expander.fromResources(this, R.array.Audio308533_track_files, R.array.Audio308533_track_titles, R.array.Audio308533_track_descriptions, R.array.Audio308533_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.activityClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         // Only a fresh start recomputes the expandable flag here; on recreation both flags come
         // from the saved state.
         if(savedInstanceState == null) {
            this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio308533_track_types, R.array.Audio308533_track_files);
         }

         // An expansion already running keeps its spinner across recreation.
         if(Audio308533_PlaylistManager.isExpanding(this)) {
            this.showRefreshAnimation();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 asks applyToolbarTheme to derive the tint from the toolbar theme.
      this.applyToolbarTheme(-1);
   }

   /**
    * Picks the tints and applies them: selectedTint comes from the argument, or from the toolbar
    * theme's text colour when the argument is -1; normalTint is the theme's inactive variant of
    * it. Transport buttons, title and times get selectedTint, while shuffle and repeat start with
    * normalTint until their icon updates run.
    */
   private void applyToolbarTheme(int tint) {
      if(tint == -1) {
         int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            this.selectedTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
         }
      } else {
         this.selectedTint = tint;
      }

      this.normalTint = this.selectedTint;
      // Without a toolbar theme normalTint stays equal to selectedTint, so on and off
      // shuffle/repeat look alike.
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
         this.normalTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.selectedTint);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.selectedTint);
      }

      TextView currentView = (TextView)this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.selectedTint);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.selectedTint);
      }

   }

   /**
    * A background colour of -1 means none was supplied, so only the tint is applied.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int tint) {
      if(backgroundColor != -1) {
         this.toolbarBackgroundColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarBackgroundColor);
         }
      }

      this.applyToolbarTheme(tint);
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Reads the player type, binds the player service once and registers the three receivers; each
    * registration is undone in onStop.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // The binding flag stops a second bind when onStart runs again before the first connects.
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.pelriren.laguhitspalingsedih.audio.action.START", (Uri)null, this, AudioService.class);
         // The extra always carries player type 0, whatever playerType holds.
         intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED");
         filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED");
         filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED");
         filter.addAction("com.pelriren.laguhitspalingsedih.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio308533.AudioServiceReceiver();
         // Receivers are created only when absent, so registration happens at most once per start.
         if(audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new Audio308533.SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Audio308533.PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // Until the service connects this leaves the seek bar disabled.
      this.updatePlaybackUi();
   }

   /**
    * Returning from a stop reloads an expandable playlist according to the manager's status:
    * EXPANDED expands again, SAVED loads the saved file if it is at most 24 hours old, and other
    * statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistIsExpandable) {
         AdHelper.reset();
         PlaylistStatus status = Audio308533_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
    * The list position and playback state are written on every pause, so they are in place before
    * the activity can be stopped or killed.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache pass, unbinds and unregisters, and resets the views so the next start writes them
    * again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistIsExpandable && !Audio308533_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // A bind that has not connected yet, or whose service disconnected, is unbound too.
      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Nulling these makes updatePlaybackUi look the views up again and rewrite the title on the
      // next start.
      this.trackTitleView = null;
      this.seekBar = null;
      // The elapsed time is left visible, whichever blink phase was active.
      if(this.blinkHelper != null && this.timeCurrentView != null) {
         this.blinkHelper.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
      this.hideRefreshAnimation();
   }

   /**
    * Cancels a running metadata fetch so it cannot post into a destroyed activity.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.gettingTrackInfoItem = null;
      this.audioService = null;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration change; onPause resets the flag.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves dialog texts, flags and the title so onCreate can rebuild the screen; the scroll offset
    * is written only while the info dialog shows, so otherwise a restore reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.gettingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Seeds the manager's shared slot with an empty playlist carrying the folder, modes and
    * activity class, then asks the manager service to fill it from the four resource arrays and
    * save it afterwards. The result comes back as a PLAYLIST_EXPANDED broadcast, which also hides
    * the spinner started here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio308533_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Audio308533/playlist_791533_647284_308533";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.activityClassName = this.getClass().getName();
      Audio308533_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308533_track_files);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308533_track_titles);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308533_track_descriptions);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308533_track_types);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308533_playlist.json");
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAnimation();
   }

   /**
    * Creates the adapter the first time and otherwise swaps its playlist, scrolls to the row
    * stored by savePlaybackState, then consumes any pending play request.
    */
   private void refreshPlaylistAdapter() {
      if(this.playlistView != null) {
         if(this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio308533));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            // The row saved by savePlaybackState; 0 when nothing was saved yet.
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.playlistLayoutManager != null) {
               this.playlistLayoutManager.scrollToPosition(listIndex);
            }
         }

         // A pending play request starts track 0 only when the service is stopped, or is paused
         // on another playlist. Either way the request is dropped afterwards.
         if(this.awaitingServicePlaylist && this.playlist != null && this.audioService != null) {
            boolean matches = this.playlist.matches(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
               this.playTrack(0);
            }

            this.awaitingServicePlaylist = false;
         }
      }

   }

   /**
    * Negative positions, such as the -1 RecyclerView reports for a row with no position, are
    * ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if(position >= 0) {
         this.playTrack(position);
         // The event name and activity title are computed here and their results are discarded.
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Marks the track current in the local playlist, then, when the adapter has a row there and the
    * service is known, hands the whole playlist to the service and starts it with the play action
    * and the index. Without a service nothing is sent.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         // The item comes from the adapter, which shows the same playlist as this.playlist.
         item = (AudioItem)adapter.getItem(index);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Forces updatePlaybackUi to write the new track's now-playing text.
         this.trackTitleView = null;
         // The play intent doubles as the bind intent when the service is not bound yet; the UI
         // then refreshes in onServiceConnected.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updatePlaybackUi();
         }
      }

   }

   /**
    * A named preferences file shared by the audio screens, separate from getPreferences, which
    * holds the list position for this activity alone.
    */
   private SharedPreferences getAudioPreferences() {
      return this.getSharedPreferences("com.pelriren.laguhitspalingsedih.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Applies the mode to the service, the local playlist and the icon, then persists it under
    * REPEAT_MODE with a synchronous commit; a non-empty message is shown as a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIcon(repeatMode);
      SharedPreferences preferences = this.getAudioPreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Applies the mode to the local and the service playlist, updates the icon and persists it
    * under PLAYLIST_MODE; a non-empty message is shown as a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      // The service playlist is shuffled only when its order differs from the local one, so when
      // both are the same object it is not shuffled twice.
      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(shuffleMode);
      SharedPreferences preferences = this.getAudioPreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Reads the persisted mode, OFF when no value is stored; the playlist, service and OFF
    * fallbacks apply only when the preferences object is null. A stored name that is not a
    * RepeatMode constant makes valueOf throw.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences preferences = this.getAudioPreferences();
      Playlist.RepeatMode repeatMode;
      if(preferences != null) {
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         repeatMode = null;
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default name.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences preferences = this.getAudioPreferences();
      Playlist.ShuffleMode shuffleMode;
      if(preferences != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         shuffleMode = null;
      }

      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, and when there is a playlist also its playback state and
    * current index, in this activity's preferences. When no row is fully visible, -1 becomes 0.
    */
   private void savePlaybackState() {
      if(this.playlistLayoutManager != null) {
         int position = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == -1) {
            position = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Inflates the options menu, keeps or removes the share and refresh items by their flags, and
    * remembers the refresh item for the spinner.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareItem;
      if(this.allowShareMenu) {
         shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // When the spinner was asked for before the menu existed, it starts now.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
    * menu opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      int itemId;
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               itemId = R.id.shuffle_mode_off;
            } else {
               itemId = R.id.shuffle_mode_on;
            }

            MenuItem checkedItem = subMenu.findItem(itemId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // OFF and any mode without its own case check the off entry.
            itemId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(itemId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles the options; handled false passes the selection on to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         break;
      case R.id.repeat_mode_all:
         // Repeat choices act only when a playlist exists, otherwise the selection goes to the
         // superclass.
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         } else {
            handled = false;
         }
         break;
      // Prefers the service's now-playing text and, for a remote item, appends its uri; without a
      // service track the local current item is used. When both give empty text, the fallback uses
      // the label from ColorUtils.getLabel.
      case R.id.share:
         String shareText = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String trackTitle = this.audioService.getNowPlayingText();
            // The no_track placeholder is not shared as a title.
            if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, trackTitle);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.buildShareText(this.playlist.getCurrentItem());
         }

         String text = shareText.length() == 0 ? this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.stationIndex)) : shareText;
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", text);
         this.startActivity(intent);
         break;
      case R.id.shuffle_mode_off:
         // Both shuffle choices apply the mode and still return false, so the superclass also
         // receives them.
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }
         break;
      default:
         handled = false;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * True only when the service exists and plays a playlist that matches the local one; many
    * controls check this to tell whether the service's state belongs to this screen.
    */
   private boolean isPlaylistActive() {
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }

   /**
    * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
    * the item id carries the track position; onContextItemSelected decodes both.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry appears only on a device with a phone radio.
         if(this.allowRingtone && this.isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.allowNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.allowAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.allowShareContext) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Dispatches on the group id; each handled group returns true, other groups and an item id of
    * -1 go to the superclass. Groups 11 to 19 act on cache and playback for the track at the item
    * id.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId != -1) {
         int groupId = item.getGroupId();
         Intent intent;
         switch(groupId) {
         case 1:
            // Sound types need write-settings access first; without it the settings screen is
            // requested, and the storage check follows in onActivityResult.
            if(this.allowRingtone) {
               if(this.canWriteSettings()) {
                  this.checkPermissionAndSetSound(1, itemId);
               } else {
                  this.requestWriteSettingsPermission(1, itemId);
               }
            }
            break;
         case 2:
            if(this.allowNotificationSound) {
               if(this.canWriteSettings()) {
                  this.checkPermissionAndSetSound(2, itemId);
               } else {
                  this.requestWriteSettingsPermission(2, itemId);
               }
            }
            break;
         case 3:
            if(this.allowAlarmSound) {
               if(this.canWriteSettings()) {
                  this.checkPermissionAndSetSound(3, itemId);
               } else {
                  this.requestWriteSettingsPermission(3, itemId);
               }
            }
            break;
         case 4:
            // Shares the chosen track's text, with the same label fallback as the options-menu
            // share.
            if(this.allowShareContext) {
               Intent shareIntent = null;
               if(this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if(selected != null) {
                     String shareText = this.buildShareText(selected);
                     String text = shareText.length() == 0 ? this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.stationIndex)) : shareText;
                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", text);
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
         case 6:
            // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
            // gettingTrackInfoItem.
            if(this.playlist != null) {
               AudioItem selected = this.playlist.getItem(itemId);
               if(selected != null) {
                  selected.type.isLiveStream();
                  this.gettingTrackInfoItem = selected;
                  this.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem selected = this.playlist.getItem(itemId);
               // Downloads apply only to remote tracks that are not live streams; the third
               // download argument, or the AUTOPLAY extra when the cache service is not bound, is
               // true for group 11 and false for group 12.
               if(selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(selected.uri, false, true);
                  } else {
                     intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selected.uri);
                     intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", true);
                     this.startService(intent);
                  }

                  getEventName();
                  this.getActivityTitleForAnalytics();
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem selected = this.playlist.getItem(itemId);
               if(selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(selected.uri, false, false);
                  } else {
                     intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selected.uri);
                     intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }
               }
            }
            break;
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem selected = this.playlist.getItem(itemId);
               if(selected != null) {
                  this.audioCacheService.cancelDownload(selected.uri);
               }
            }
            break;
         case 14:
            this.playTrack(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrack(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause (16) and stop (17) act only on the current track of the playlist the service
            // is playing.
            if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         case 18:
            // The current track of the active playlist is sought to 0; for any other track only
            // the cache priority is set to 0. The list is redrawn in either case.
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setPriority(this.playlist.getUri(itemId), 0);
                  }

                  changed = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setPriority(this.playlist.getUri(itemId), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            if(this.playlist != null) {
               AudioItem selected = this.playlist.getItem(itemId);
               if(selected != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteCachedFile(selected.uri);
                  } else {
                     intent = new Intent("com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", selected.uri);
                     this.startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Remembers the request and the track, then checks external-storage write access. When it is
    * missing, either a rationale dialog or the system prompt follows, and
    * onRequestPermissionsResult continues. When it is granted, codes 1, 2 and 3 map to
    * RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm), and the pending values
    * are cleared.
    */
   private void checkPermissionAndSetSound(int requestCode, int trackIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingPermissionArg = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // -1 is the positive button, which asks the system with the stored request code;
                  // the negative button or any other value drops the pending request.
                  case -1:
                     ActivityCompat.requestPermissions(Audio308533.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                     return;
                  case -2:
                  default:
                     pendingPermissionRequest = -1;
                     pendingPermissionArg = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionArg = -1;
               }
            });
         } else {
            // The request code is the sound code 1 to 3, so onRequestPermissionsResult knows which
            // sound to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         switch(requestCode) {
         case 1:
            this.setRingtoneOrSound(trackIndex, 1);
            break;
         case 2:
            this.setRingtoneOrSound(trackIndex, 2);
            break;
         case 3:
            this.setRingtoneOrSound(trackIndex, 4);
         }

         this.pendingPermissionRequest = -1;
         this.pendingPermissionArg = -1;
      }

   }

   /**
    * The same click listener serves OK and Cancel and tells them apart by the button value;
    * dismissing the dialog calls the cancel listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * A grant for codes 1 to 3 sets the pending track with the mapped RingtoneManager type; a
    * denial or an empty result array does nothing. The pending request is cleared on every path,
    * including codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtoneOrSound(this.pendingPermissionArg, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtoneOrSound(this.pendingPermissionArg, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtoneOrSound(this.pendingPermissionArg, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionRequest = -1;
      this.pendingPermissionArg = -1;
   }

   /**
    * Remembers the request, then explains and, on OK, opens the system screen that grants this
    * package write-settings access; onActivityResult picks the request up again on return.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingPermissionArg = trackIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.pelriren.laguhitspalingsedih"));
               startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
               return;
            case -2:
            default:
               pendingPermissionRequest = -1;
               pendingPermissionArg = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
         }
      });
   }

   private boolean canWriteSettings() {
      // Write-settings access is a runtime grant only from API 23; earlier versions always report
      // true.
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * Called by the metadata tasks, possibly off the main thread, so the dialog work is posted to
    * the handler. The task and item are cleared first so that a state save no longer restarts the
    * fetch. For example, title "Song" and stream title "Live" give "Song", two line breaks, then
    * "Live".
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      this.trackInfoTask = null;
      this.gettingTrackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
               // TrackInfo2.empty() marks "no data" and is compared by reference. It gets the same
               // title-only text as null.
               if(info != null && info != TrackInfo2.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if(info.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }

                  // Five lines: online or offline status, current and unique listeners, peak,
                  // maximum and bitrate, joined with the platform line separator.
                  trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are blanked so onPrepareDialog hides their rows; the
               // description comes from the playlist item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_ID);
               isNewTrackInfo(item.uri);
            }
         });
      }

   }

   /**
    * True for a non-null uri that differs from lastBadHtml; a null uri gives false, which leads to
    * the empty-info path for live streams.
    */
   private boolean isNewTrackInfo(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * Builds the two dialogs. The info layout is kept in trackInfoView for onPrepareDialog and
    * onSaveInstanceState; cancelling the progress dialog cancels a running task and removes the
    * dialog, so it is created fresh next time.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case TRACK_INFO_DIALOG_ID:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               showingTrackInfo = false;
            }
         }).create();
         break;
      case GETTING_TRACK_INFO_DIALOG_ID:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  gettingTrackInfoItem = null;
                  removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
    * Runs each time a dialog is shown, so preparing the progress dialog is what starts a fetch,
    * including after recreation when the saved item brings the dialog back.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Each info row (heading, divider, text) is shown (VISIBLE) when its value is non-empty
      // and hidden (GONE) otherwise.
      if(id == TRACK_INFO_DIALOG_ID) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleView.setText(this.trackInfoTitle);
               } else {
                  titleView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text has been laid out;
                  // scrolling earlier would be limited by the old content height.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == GETTING_TRACK_INFO_DIALOG_ID) {
         // Three fetch paths: live streams read stream metadata unless the uri equals lastBadHtml,
         // asset tracks open a file descriptor from the APK assets, and other tracks load by uri
         // through CacheLoadTask. All of them report back through listeners that reach
         // showTrackInfo.
         final AudioItem item = this.gettingTrackInfoItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               if(this.isNewTrackInfo(item.uri)) {
                  this.gettingTrackInfoItem = item;
                  StreamMetadataTask.AudioDataListener streamListener = new Audio308533TrackInfoStreamListener(this, item);
                  StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                  this.trackInfoTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, TrackInfo2.empty());
               }
            } else {
               this.gettingTrackInfoItem = item;
               TrackInfoCallback fileListener = new Audio308533TrackInfoTagCallback(this, item);
               if(item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                  this.trackInfoTask = assetTask;

                  try {
                     String uri = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // The asset path is the playlist folder plus the uri, for example
                     // "Audio308533/playlist_791533_647284_308533/" followed by the track uri;
                     // without a folder the uri is used as is.
                     String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     // A missing asset ends the fetch and posts a task built from the item, so the
                     // dialog does not stay on the progress spinner.
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.gettingTrackInfoItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Audio308533TrackInfoTitleTask(this, item));
                     }
                  }
               } else {
                  CacheLoadTask cacheTask = new CacheLoadTask(fileListener);
                  this.trackInfoTask = cacheTask;
                  cacheTask.execute(new String[]{item.uri});
               }
            }
         } else if(this.handler != null) {
            // With no item to fetch, an error task is posted instead.
            this.handler.post(new Audio308533TrackInfoErrorTask(this));
         }
      }

   }

   /**
    * On return from the write-settings screen, a granted access continues a pending request with
    * the storage permission check; a refusal drops it.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == REQUEST_SETTINGS_PERMISSION) {
         if(this.canWriteSettings()) {
            if(this.pendingPermissionRequest != -1 && this.pendingPermissionArg != -1) {
               this.checkPermissionAndSetSound(this.pendingPermissionRequest, this.pendingPermissionArg);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingPermissionArg = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * A null TelephonyManager counts as capable; otherwise any phone type other than 0 (none) does.
    */
   private boolean isPhoneCapable() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
    * and a ringtone is refused on a device without a phone. Otherwise SetRingtoneService receives
    * the item, the playlist folder and the RingtoneManager type; each refusal shows a toast naming
    * the sound type.
    */
   private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   private String getSoundTypeName(int ringtoneType) {
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         return this.getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
         return this.getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
         return this.getString(R.string.alarm_sound);
      default:
         // Only the three types reach here, since every caller maps request codes 1 to 3 onto
         // them.
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
   }

   /**
    * Builds "title (artist, album, year)" from the parts present, appends the uri for remote
    * items, and falls back to the bare uri when there is no title; the result is always wrapped in
    * the listening_to string. For example title "A", artist "B" and year "2000" give "A (B,
    * 2000)".
    */
   private String buildShareText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               title = details + ")";
            }

            if(item.isRemote()) {
               text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
               text = title;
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

   /**
    * Dispatches the control buttons. Play, pause and stop go to the service as intents; previous
    * and next go to the service only when it plays this playlist, otherwise they move the local
    * index and redraw the list.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               // Play hands over the local playlist and restarts at its current index, or 0
               // without a playlist; unlike playTrack it does not change autoplay.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               int trackIndex;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            if(this.isPlaylistActive()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.playlistView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlaylistActive()) {
               this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.playlistView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a toast.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Expands the refresh action view as a spinner; before the menu exists it only records the
    * request for onCreateOptionsMenu.
    */
   private void showRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   /**
    * Also clears a recorded request, so a spinner deferred before the menu existed never starts.
    */
   private void hideRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Refreshes the seek bar, times, title and buttons from the service. The bar is disabled when
    * the service does not play this playlist; otherwise its maximum is the duration, -1 positions
    * and durations show 0:00, and progressUpdater is scheduled 1000 ms ahead while playing.
    */
   private void updatePlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         // This early return also skips the listener and button updates below.
         if(this.audioService == null || !this.isPlaylistActive()) {
            this.seekBar.setEnabled(false);
            return;
         }

         this.seekBar.setEnabled(true);
         if(this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            if(this.trackTitleView == null) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getCurrentPosition();
            if(position != -1) {
               this.seekBar.setProgress(position);
               this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
               this.seekBar.setProgress(0);
               this.setCurrentTimeText("0:00");
            }

            int duration = this.audioService.getDuration();
            if(duration != -1) {
               this.setTotalTimeText(TimeFormatter.format(duration));
            } else {
               this.setTotalTimeText("0:00");
            }

            if(this.audioService.isPlaying()) {
               this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            this.seekBar.setProgress(0);
         }

         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
               // Only user drags seek, and only when the service plays this playlist; the time
               // label follows the drag either way.
               if(fromUser && audioService != null) {
                  if(isPlaylistActive()) {
                     audioService.seekTo(progress);
                  }

                  setCurrentTimeText(TimeFormatter.format(progress));
               }

            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
         });
         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }

   }

   /**
    * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
    * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
    * expansion.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.action.LOAD", (Uri)null, this, Audio308533_PlaylistManager.class);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308533_playlist.json");
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * The playlist travels through the manager's static slot, since only the file name goes in the
    * intent.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.action.SAVE", (Uri)null, this, Audio308533_PlaylistManager.class);
      intent.putExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.FILENAME", "Audio308533_playlist.json");
      Audio308533_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Shows exactly one of play and pause: pause only while playing a playlist that matches this
    * screen's.
    */
   private void updatePlayPauseButtons(boolean playing) {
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

   /**
    * SHUFFLE keeps the current drawable and only switches to selectedTint; every other mode uses
    * the plain shuffle icon with normalTint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         switch(shuffleMode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleButton.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * ONE_TRACK uses the repeat-one drawable; in ALL_TRACKS the second setColorFilter replaces the
    * first, so selectedTint is what shows.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         switch(repeatMode) {
         case OFF:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatView.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeatView.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Looks the view up lazily and ignores the text when the layout has no such view.
    */
   private void setTotalTimeText(String text) {
      if(this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotalView != null) {
         this.timeTotalView.setText(text);
      }

   }

   private void setCurrentTimeText(String text) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }

   }

   /**
    * statusText is recorded even when the view is missing, so the title is saved and restored
    * regardless.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   // Hands the loaded playlist to the service, keeping the service's current track where it still matches.
   private void syncPlaylistWithService(Playlist newPlaylist) {
      // A service playlist that is a different object and does not match newPlaylist means the
      // service plays something else, so nothing is changed.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            if(!servicePlaylist.equals((Object)this.playlist)) {
               if(!servicePlaylist.matches(newPlaylist)) {
                  return;
               }

               // The service's index is kept when its item is still the service's current item;
               // otherwise the current item is looked up in the new list, first as an item and
               // then by uri. For example, a track moved from 3 to 5 by a refresh is found at 5; a
               // track that is gone leaves the new list's own index.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's playback state even when the service held the
            // same object as the local playlist.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   static {
      // The parent checker is shared by all instances and created once with the class.
      navigationHelper = new AndromoActivity.ParentChecker();
      initialized = true;
   }

   /**
    * The tints start from a fixed value until applyToolbarTheme replaces them; the handler is
    * created here for posting from worker threads.
    */
   public Audio308533() {
      this.selectedTint = -536870913;
      this.normalTint = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.allowRingtone = true;
      this.allowNotificationSound = true;
      this.allowAlarmSound = true;
      this.allowShareContext = true;
      this.allowShareMenu = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.lastRotation = -1;
      // Flips the elapsed time between VISIBLE and INVISIBLE, which keeps its space in the
      // layout.
      this.blinkHelper = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if(timeCurrentView != null) {
               if(blinkVisible) {
                  timeCurrentView.setVisibility(View.VISIBLE);
               } else {
                  timeCurrentView.setVisibility(View.INVISIBLE);
               }

               // The phase flips only while the label exists, so ticks after onStop leave it
               // unchanged.
               blinkVisible = !blinkVisible;
            }

         }
      });
   }

   /**
    * Moves the seek bar and time label once a second while the service plays; it stops
    * rescheduling when playback stops or when onStop has cleared seekBar. A -1 position shows
    * 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(audioService != null) {
            if(seekBar != null) {
               int position = audioService.getCurrentPosition();
               if(position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }

            }
         }
      }
   };

   /**
    * Ignores every broadcast unless the service plays this playlist. State changes update the
    * title, buttons, seek bar and blinking, then redraw the list; position, text and error
    * broadcasts update the seek bar or title line.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!isPlaylistActive()) {
            return;
         }

         if("com.pelriren.laguhitspalingsedih.broadcast.STATE_CHANGED".equals(action)) {
            String stateText = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.STATE");
            intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.PLAYER_TYPE", 0);
            switch(AudioService.PlaybackState.valueOf(stateText)) {
            // Preparing shows the pause button at once and resets the bar and time, before any
            // position is known.
            case Preparing:
               if(audioService != null) {
                  Audio308533.this.setTrackTitle(audioService.getNowPlayingText());
               }
               Audio308533.this.updatePlayPauseButtons(true);
               if(blinkHelper != null && timeCurrentView != null) {
                  blinkHelper.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }
               if(seekBar != null) {
                  seekBar.setProgress(0);
               }
               Audio308533.this.setCurrentTimeText("0:00");
               break;
            case Stopped:
               if(seekBar == null) {
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
               }

               if(seekBar != null) {
                  seekBar.setProgress(0);
               }

               Audio308533.this.setCurrentTimeText("0:00");
               Audio308533.this.updatePlayPauseButtons(false);
               if(blinkHelper != null && timeCurrentView != null) {
                  blinkHelper.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }

               // A stopped player blanks the title, except when it already shows the no_track
               // placeholder.
               if(statusText != null && !statusText.equals(Audio308533.this.getString(R.string.no_track))) {
                  Audio308533.this.setTrackTitle("");
               }
               break;
            case Playing:
               Audio308533.this.updatePlaybackUi();
               Audio308533.this.updatePlayPauseButtons(true);
               if(blinkHelper != null && timeCurrentView != null) {
                  blinkHelper.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }
               break;
            // Paused keeps the position and starts the blinking that Playing, Preparing and
            // Stopped stop.
            case Paused:
               Audio308533.this.updatePlayPauseButtons(false);
               if(blinkHelper != null) {
                  blinkHelper.start();
               }
               break;
            default:
               break;
            }

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if("com.pelriren.laguhitspalingsedih.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar != null) {
               // A missing position extra counts as 0.
               int position = intent.getIntExtra("com.pelriren.laguhitspalingsedih.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            return;
         }

         if("com.pelriren.laguhitspalingsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track placeholder; while the player is stopped and the
            // title is not that placeholder, new text is replaced by an empty string so the title
            // stays blank.
            if(text != null && text.length() != 0) {
               if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio308533.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Audio308533.this.getString(R.string.no_track);
            }

            Audio308533.this.setTrackTitle(text);
            return;
         }

         // Error broadcasts put their message in the title line; a missing message leaves the
         // title unchanged.
         if(!"com.pelriren.laguhitspalingsedih.broadcast.TRACK_CHANGED".equals(action) && "com.pelriren.laguhitspalingsedih.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio308533.this.setTrackTitle(errorMessage);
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
         if(!"com.pelriren.laguhitspalingsedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.pelriren.laguhitspalingsedih.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies the manager's results. A loaded or expanded playlist replaces the local one with the
    * persisted modes, is reconciled with the service and shown; a load that found nothing starts
    * an expansion; an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // cond is computed before the swap: 0 when there is no service, or when the service holds
         // a playlist that does not match the current local one. Only with cond 1 is the new list
         // pushed to the service, so audioService is never null there.
         int cond = 1;
         if("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio308533.this.playlist)) {
               cond = 0;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio308533_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio308533.this.playlist = loadedPlaylist;
               Audio308533.this.playlist.repeatMode = repeatMode;
               Audio308533.this.playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(Audio308533.this.playlist);
               refreshPlaylistAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // The freshly loaded list is written back through the manager, which also renews
               // its saved file.
               savePlaylist();
               if(cond != 0) {
                  audioService.setPlaylist(Audio308533.this.playlist);
                  audioService.startPosition = 0;
               }

               updatePlaybackUi();
               // A paused player restarts the blinking after the reload, as it does on connect.
               if(audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                  blinkHelper.start();
               }
            }
            return;
         }

         if("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio308533.this.expandPlaylist();
            return;
         }

         // Same installation as for a load, except that nothing is saved here and the spinner is
         // hidden whether or not a playlist arrived.
         if("com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio308533.this.playlist)) {
               cond = 0;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio308533_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio308533.this.playlist = expandedPlaylist;
               Audio308533.this.playlist.repeatMode = repeatMode;
               Audio308533.this.playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(Audio308533.this.playlist);
               refreshPlaylistAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if(cond != 0) {
                  audioService.setPlaylist(Audio308533.this.playlist);
                  audioService.startPosition = 0;
               }
            }

            hideRefreshAnimation();
            return;
         }

         // Only ERROR broadcasts with a status extra are read; ERROR_EXPANDING hides the spinner,
         // while save and load errors change nothing.
         if(!"com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelriren.laguhitspalingsedih.Audio308533.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.pelriren.laguhitspalingsedih.PlaylistManager.extra.STATUS");
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_SAVING:
                  return;
               case ERROR_LOADING:
                  return;
               case ERROR_EXPANDING:
                  Audio308533.this.hideRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }
}
