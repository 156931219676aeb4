/*
 * Plays the tracks of a bound screen's Playlist with a single MediaPlayer. It is driven by the
 * start actions PLAY, PAUSE, STOP, NEXT and PREVIOUS and by the player's own callbacks. prepare()
 * drops the old player, opens the current item as an asset or a uri and prepares it
 * asynchronously; onPrepared then starts it, and onCompletion moves on or stops. Every state
 * change goes through setState, which copies the state into the playlist, shows or removes the
 * foreground notification and broadcasts it. The service stops itself once it is both stopped and
 * unbound.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

/**
 * Plays a screen's playlist in the background.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "com.pelriren.laguhitspalingsedih.audio.action.";
	private static final String BROADCAST = "com.pelriren.laguhitspalingsedih.broadcast.";
	private static final String EXTRA = "com.pelriren.laguhitspalingsedih.extra.";

	/** Start offset in ms of the next prepared track, used once. */
	public int startPosition;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	/** Where the current track is read from: its asset path or its uri. */
	private String source;
	private String nowPlayingText = "";
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release(); it guards every call that needs a
	 * prepared player.
	 */
	private boolean prepared;
	/**
	 * While a client is bound, stop() leaves the service running and onUnbind stops it later.
	 */
	private boolean bound;
	private boolean autoPlay;
	private AudioManager audioManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		audioManager = (AudioManager) getSystemService( AUDIO_SERVICE );
		// On API 26+ a channel must exist before posting with the "audio" channel id that setState
		// uses.
		if ( Build.VERSION.SDK_INT >= 26 )
		{
			( (NotificationManager) getSystemService( NOTIFICATION_SERVICE ) ).createNotificationChannel(
					new NotificationChannel( "audio", getString( R.string.app_name ), NotificationManager.IMPORTANCE_LOW ) );
		}
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		bound = true;
		return new ServiceBinder<AudioService>( this );
	}

	@Override
	public void onRebind( Intent intent )
	{
		bound = true;
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		bound = false;
		if ( state == PlaybackState.Stopped )
		{
			stopSelf();
		}
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		String action = intent.getAction();
		if ( getPlayAction().equals( action ) )
		{
			// Without a playlist the default index is -1, which play() ignores.
			play( intent.getIntExtra( EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1 ) );
		}
		else if ( getPauseAction().equals( action ) )
		{
			pause();
		}
		else if ( getStopAction().equals( action ) )
		{
			stop();
		}
		else if ( getNextAction().equals( action ) )
		{
			// The next track is prepared only if the playlist reports that it moved.
			if ( playlist != null && playlist.next( Playlist.AdvanceReason.MANUAL ) )
			{
				prepare();
			}
		}
		else if ( getPreviousAction().equals( action ) )
		{
			if ( playlist != null && playlist.previous() )
			{
				prepare();
			}
		}
		// The service is not recreated if its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** The current track comes from the network. */
	public boolean isStreaming()
	{
		return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
	}

	/** A track is prepared, so its duration and position mean something. */
	public boolean hasTrack()
	{
		return prepared;
	}

	/** The position in ms, or -1 without a prepared track. */
	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, or -1 without a prepared track and for a live stream. */
	public int getDuration()
	{
		// A reported duration of 0 also becomes -1.
		int duration = prepared ? player.getDuration() : -1;
		return duration > 0 ? duration : -1;
	}

	public void seekTo( int millis )
	{
		if ( prepared )
		{
			player.seekTo( millis );
		}
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Keeps the list itself; it starts playing at once only with auto play while stopped. */
	public void setPlaylist( Playlist list )
	{
		// The replaced list is marked Stopped so it no longer shows this service's state.
		if ( playlist != null && playlist != list )
		{
			playlist.playbackState = PlaybackState.Stopped;
		}
		playlist = list;
		if ( list != null )
		{
			list.playbackState = state;
			if ( autoPlay && state == PlaybackState.Stopped )
			{
				play( list.getCurrentIndex() );
			}
		}
	}

	public void setAutoPlay( boolean autoPlay )
	{
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode( Playlist.RepeatMode mode )
	{
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void play( int index )
	{
		// An index outside the playlist is ignored and the state is left as it is.
		if ( playlist == null || !playlist.isValidIndex( index ) )
		{
			return;
		}
		playlist.setCurrentIndex( index );
		// The same track resumes when paused with a prepared player and plays on when playing or preparing
		if ( state == PlaybackState.Stopped || !sourceOf( playlist.getItem( index ) ).equals( source )
				|| ( state == PlaybackState.Paused && !prepared ) )
		{
			prepare();
		}
		else if ( state == PlaybackState.Paused )
		{
			requestFocus();
			player.start();
			setState( PlaybackState.Playing );
		}
	}

	private void pause()
	{
		// Pausing during preparation drops the player; since prepared is then false, the next
		// play() prepares the track again.
		if ( state == PlaybackState.Playing && prepared )
		{
			player.pause();
			setState( PlaybackState.Paused );
		}
		else if ( state == PlaybackState.Preparing )
		{
			release();
			setState( PlaybackState.Paused );
		}
	}

	private void stop()
	{
		release();
		setState( PlaybackState.Stopped );
		if ( !bound )
		{
			stopSelf();
		}
	}

	/** The asset path of an asset track (relative to the list's folder), else its uri. */
	private String sourceOf( AudioItem item )
	{
		// For example, folder "sad" with uri "a.mp3" gives "sad/a.mp3"; with an empty folder the
		// uri is used alone.
		return item.isAsset() && !TextUtils.isEmpty( playlist.folder ) ? playlist.folder + "/" + item.uri : item.uri;
	}

	private void prepare()
	{
		// Releasing first frees the previous player and its audio focus.
		release();
		currentItem = playlist.getItem( playlist.getCurrentIndex() );
		if ( currentItem == null )
		{
			// With no item at the current index, everything stops.
			stop();
			return;
		}
		source = sourceOf( currentItem );
		nowPlayingText = TextUtils.isEmpty( currentItem.title ) ? currentItem.uri : currentItem.title;
		send( new Intent( BROADCAST + "NOW_PLAYING_TEXT_CHANGED" ).putExtra( EXTRA + "NOW_PLAYING_TEXT", nowPlayingText ) );
		send( new Intent( BROADCAST + "TRACK_CHANGED" ) );
		setState( PlaybackState.Preparing );
		requestFocus();
		player = new MediaPlayer();
		player.setAudioStreamType( AudioManager.STREAM_MUSIC );
		// Listeners are set before prepareAsync, which reports its result through them.
		player.setOnPreparedListener( this );
		player.setOnCompletionListener( this );
		player.setOnErrorListener( this );
		player.setOnSeekCompleteListener( this );
		try
		{
			if ( currentItem.isAsset() )
			{
				AssetFileDescriptor fd = getAssets().openFd( source );
				try
				{
					player.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
				}
				finally
				{
					// The player no longer needs the descriptor once setDataSource returns, so it
					// is closed here.
					fd.close();
				}
			}
			else
			{
				player.setDataSource( source );
			}
			player.prepareAsync();
		}
		catch ( Exception e )
		{
			// This covers a missing asset and a bad uri alike; the message may be null, which
			// fail() handles.
			fail( e.getMessage() );
		}
	}

	private void release()
	{
		if ( player != null )
		{
			player.release();
			player = null;
		}
		prepared = false;
		// Focus is abandoned even when no player existed, so every release leaves the service
		// without focus.
		audioManager.abandonAudioFocus( this );
	}

	private void requestFocus()
	{
		audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
	}

	/** Stops, then reports the error with its message, or with the now-playing text. */
	private void fail( String message )
	{
		stop();
		send( new Intent( BROADCAST + "ERROR" ).putExtra( EXTRA + "ERROR_MESSAGE", message != null ? message : nowPlayingText ) );
	}

	private void setState( PlaybackState newState )
	{
		state = newState;
		if ( playlist != null )
		{
			playlist.playbackState = newState;
		}
		if ( newState == PlaybackState.Stopped )
		{
			// Passing true also removes the notification.
			stopForeground( true );
		}
		else
		{
			// From API 23 the PendingIntent is made immutable, which newer Android versions
			// require.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT | ( Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0 );
			// Notification id 1 is reused, so each state change replaces the one notification. The
			// icon shows pause when paused and play otherwise, and a tap opens the app's launch
			// activity.
			startForeground( 1, new NotificationCompat.Builder( this, "audio" )
					.setContentTitle( getString( R.string.app_name ) )
					.setContentText( nowPlayingText )
					.setSmallIcon( newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play )
					.setContentIntent( PendingIntent.getActivity( this, 0, getPackageManager().getLaunchIntentForPackage( getPackageName() ), flags ) )
					.setOngoing( true )
					.build() );
		}
		send( new Intent( BROADCAST + "STATE_CHANGED" ).putExtra( EXTRA + "STATE", newState.name() ).putExtra( EXTRA + "PLAYER_TYPE", 0 ) );
	}

	private void send( Intent intent )
	{
		// Every broadcast carries CATEGORY_DEFAULT.
		sendBroadcast( intent.addCategory( Intent.CATEGORY_DEFAULT ) );
	}

	@Override
	public void onPrepared( MediaPlayer mp )
	{
		prepared = true;
		// The start offset is applied once and then cleared, even when it was zero or negative.
		// For example, 30000 starts the track 30 s in and triggers onSeekComplete.
		if ( startPosition > 0 )
		{
			mp.seekTo( startPosition );
		}
		startPosition = 0;
		mp.start();
		setState( PlaybackState.Playing );
	}

	/** Repeats the track, moves on in play order, or stops at the end of the list. */
	@Override
	public void onCompletion( MediaPlayer mp )
	{
		// ONE_TRACK prepares the current index again without advancing. Otherwise the next track
		// in play order is prepared, and a false next() marks the end, so playback stops.
		if ( playlist != null && ( playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
				|| playlist.next( Playlist.AdvanceReason.MANUAL ) ) )
		{
			prepare();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		fail( null );
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete( MediaPlayer mp )
	{
		send( new Intent( BROADCAST + "POSITION_CHANGED" ).putExtra( EXTRA + "SEEK_POSITION", getCurrentPosition() ) );
	}

	@Override
	public void onAudioFocusChange( int focusChange )
	{
		// Only full and transient loss pause playback; ducking and regained focus change nothing,
		// so playback does not resume by itself.
		if ( focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT )
		{
			pause();
		}
	}
}
