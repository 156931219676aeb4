package com.pelriren.laguhitspalingsedih;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen, the current track and the play order. A playlist is built from the
 * screen's track arrays by a PlaylistExpander, or read back from its file by a PlaylistLoader.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum LoadMode
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		MANUAL
	}

	/** Identity of the playlist; the same string as the folder. */
	public String id;
	/** Asset folder of the tracks; null or "" when a uri is the asset path itself. */
	public String folder;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String activityClassName;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The play order in SHUFFLE mode: the item indices, shuffled. */
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex;

	private Playlist( List<AudioItem> items )
	{
		this.items = items;
		for ( int i = 0; i < items.size(); i++ )
		{
			order.add( i );
		}
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** True when a track of the arrays is a remote list of tracks. */
	public static boolean isExpandable( Context context, int typesResId, int filesResId )
	{
		for ( String type : context.getResources().getStringArray( typesResId ) )
		{
			if ( typeOf( type ) == AudioItem.Type.PLAYLIST )
			{
				return true;
			}
		}
		return false;
	}

	private static AudioItem.Type typeOf( String token )
	{
		return AudioItem.Type.valueOf( token.toUpperCase( Locale.US ) );
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem( int index )
	{
		return isValidIndex( index ) ? items.get( index ) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem( currentIndex );
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex( int index )
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex( int index )
	{
		return index == currentIndex;
	}

	public boolean isValidIndex( int index )
	{
		return index >= 0 && index < items.size();
	}

	public String getUri( int index )
	{
		AudioItem item = getItem( index );
		return item != null ? item.uri : null;
	}

	public int indexOf( AudioItem item )
	{
		return items.indexOf( item );
	}

	public int indexOfUri( String uri )
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			if ( TextUtils.equals( uri, items.get( i ).uri ) )
			{
				return i;
			}
		}
		return -1;
	}

	/** Moves to the next track in play order; true when the current index changed. */
	public boolean next( AdvanceReason reason )
	{
		return move( 1 );
	}

	public boolean previous()
	{
		return move( -1 );
	}

	/** Moves by step in play order, wrapping around only when repeating all tracks. */
	private boolean move( int step )
	{
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		int position = ( shuffled ? order.indexOf( currentIndex ) : currentIndex ) + step;
		if ( position < 0 || position >= items.size() )
		{
			if ( repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty() )
			{
				return false;
			}
			position = step > 0 ? 0 : items.size() - 1;
		}
		int index = shuffled ? order.get( position ) : position;
		boolean moved = index != currentIndex;
		currentIndex = index;
		return moved;
	}

	/** Draws a new play order; the display order stays. */
	public void shuffle()
	{
		Collections.shuffle( order );
	}

	/** The same playlist: an equal id. */
	public boolean matches( Playlist other )
	{
		return other != null && TextUtils.equals( id, other.id );
	}

	/** The same playlist in the same play order. */
	public boolean hasSameOrder( Playlist other )
	{
		return matches( other ) && order.equals( other.order );
	}

	/** Reads a playlist file of the app-private files, or saves a playlist to one. */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			IDLE, LOADING, SAVING, FAILED, CANCELLED
		}

		/** Set to CANCELLED from another thread to abort a load. */
		public volatile LoadState state = LoadState.IDLE;
		/** When the file was written, in ms. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader( Playlist playlist )
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file; throws FileNotFoundException when it is absent. A malformed file leaves
		 * the loader failed.
		 */
		public void load( Context context, String filename ) throws IOException
		{
			if ( !isCancelled() )
			{
				state = LoadState.LOADING;
			}
			try
			{
				String text = readText( context.openFileInput( filename ) );
				timestamp = context.getFileStreamPath( filename ).lastModified();
				if ( state == LoadState.LOADING )
				{
					playlist = fromJson( new JSONObject( text ) );
				}
			}
			catch ( JSONException | IllegalArgumentException e )
			{
				state = LoadState.FAILED;
			}
			finally
			{
				if ( state == LoadState.LOADING )
				{
					state = LoadState.IDLE;
				}
			}
		}

		private String readText( InputStream in ) throws IOException
		{
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );
			try
			{
				String line;
				while ( state == LoadState.LOADING && ( line = reader.readLine() ) != null )
				{
					text.append( line ).append( '\n' );
				}
			}
			finally
			{
				reader.close();
			}
			return text.toString();
		}

		private static Playlist fromJson( JSONObject json ) throws JSONException
		{
			JSONArray tracks = json.getJSONArray( "tracks" );
			List<AudioItem> items = new ArrayList<AudioItem>();
			for ( int i = 0; i < tracks.length(); i++ )
			{
				JSONObject track = tracks.getJSONObject( i );
				items.add( new AudioItem( track.getString( "uri" ), track.optString( "title" ),
						track.optString( "description" ), typeOf( track.getString( "type" ) ) ) );
			}
			Playlist playlist = new Playlist( items );
			playlist.id = json.optString( "id", null );
			playlist.folder = json.optString( "folder", null );
			playlist.loadMode = LoadMode.valueOf( json.getString( "loadMode" ) );
			playlist.shuffleMode = ShuffleMode.valueOf( json.getString( "shuffleMode" ) );
			playlist.repeatMode = RepeatMode.valueOf( json.getString( "repeatMode" ) );
			playlist.activityClassName = json.optString( "activityClassName", null );
			return playlist;
		}

		/** The playlist read by load. */
		public Playlist build( Context context )
		{
			return playlist;
		}

		public void save( Context context, String filename ) throws IOException
		{
			state = LoadState.SAVING;
			try
			{
				JSONArray tracks = new JSONArray();
				for ( AudioItem item : playlist.items )
				{
					tracks.put( new JSONObject().put( "uri", item.uri ).put( "title", item.title )
							.put( "description", item.description )
							.put( "type", item.type.name().toLowerCase( Locale.US ) ) );
				}
				String text = new JSONObject().put( "id", playlist.id ).put( "folder", playlist.folder )
						.put( "loadMode", playlist.loadMode.name() )
						.put( "shuffleMode", playlist.shuffleMode.name() )
						.put( "repeatMode", playlist.repeatMode.name() )
						.put( "activityClassName", playlist.activityClassName )
						.put( "tracks", tracks ).toString();
				OutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE );
				try
				{
					out.write( text.getBytes( "UTF-8" ) );
				}
				finally
				{
					out.close();
				}
			}
			catch ( JSONException e )
			{
				throw new IOException( e );
			}
			finally
			{
				state = LoadState.IDLE;
			}
		}

		public boolean isLoading()
		{
			return state == LoadState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoadState.SAVING;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoadState.FAILED;
		}
	}

	/**
	 * Builds a playlist from track arrays. A remote list entry (type "playlist") is a plain text
	 * file, one track uri a line; lines that are blank or start with '#' are skipped, so an M3U
	 * file also works. Its tracks become remote files titled by the last part of their uri.
	 */
	public static class PlaylistExpander
	{
		private enum State
		{
			PENDING, RUNNING, DONE, CANCELLED
		}

		public String id;
		public String folder;
		public String activityClassName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;

		public PlaylistExpander( Context context )
		{
		}

		public PlaylistExpander( String id, String folder )
		{
			this.id = id;
			this.folder = folder;
		}

		/** Adds one track per entry of the arrays, without any download. */
		public PlaylistExpander fromResources( Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId )
		{
			String[] files = context.getResources().getStringArray( filesResId );
			String[] titles = context.getResources().getStringArray( titlesResId );
			String[] descriptions = context.getResources().getStringArray( descriptionsResId );
			String[] types = context.getResources().getStringArray( typesResId );
			for ( int i = 0; i < files.length; i++ )
			{
				items.add( new AudioItem( files[i], titles[i], descriptions[i], typeOf( types[i] ) ) );
			}
			return this;
		}

		/** Adds the tracks, downloading remote lists and adding their tracks in their place. */
		public PlaylistExpander addTracks( String[] files, String[] titles, String[] descriptions,
				String[] types )
		{
			if ( state == State.PENDING )
			{
				state = State.RUNNING;
			}
			for ( int i = 0; i < files.length && !isCancelled(); i++ )
			{
				AudioItem.Type type = typeOf( types[i] );
				if ( type == AudioItem.Type.PLAYLIST )
				{
					addRemoteList( files[i], titles[i] );
				}
				else
				{
					items.add( new AudioItem( files[i], titles[i], descriptions[i], type ) );
				}
			}
			if ( state == State.RUNNING )
			{
				state = State.DONE;
			}
			return this;
		}

		private void addRemoteList( String uri, String title )
		{
			try
			{
				URL list = new URL( uri );
				BufferedReader reader = new BufferedReader( new InputStreamReader( list.openStream(), "UTF-8" ) );
				try
				{
					String line;
					while ( !isCancelled() && ( line = reader.readLine() ) != null )
					{
						line = line.trim();
						if ( line.length() > 0 && !line.startsWith( "#" ) )
						{
							String track = new URL( list, line ).toString();
							items.add( new AudioItem( track, track.substring( track.lastIndexOf( '/' ) + 1 ),
									title, AudioItem.Type.URL ) );
						}
					}
				}
				finally
				{
					reader.close();
				}
			}
			catch ( IOException e )
			{
				Log.w( "Playlist", "Unable to read the list " + uri, e );
			}
		}

		/** A new playlist of the added tracks, the first one in play order current. */
		public Playlist build()
		{
			Playlist playlist = new Playlist( new ArrayList<AudioItem>( items ) );
			playlist.folder = folder != null ? folder : id;
			playlist.id = id != null ? id : folder;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			if ( shuffleMode == ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
				playlist.setCurrentIndex( playlist.order.isEmpty() ? -1 : playlist.order.get( 0 ) );
			}
			return playlist;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}
	}
}
