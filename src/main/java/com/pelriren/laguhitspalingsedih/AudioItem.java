/*
 * Describes one playlist track by its identity (the uri), its labels and its kind, and moves it
 * between components as a Parcelable. Two items count as the same track when their uris are equal,
 * so differing titles or tags don't break a match.
 */
package com.pelriren.laguhitspalingsedih;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist folder, a remote file, a live stream or a
 * remote list of tracks.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		ASSET, URL, STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	/**
	 * Its uri is null, so isSameAs never matches it, though areSame(EMPTY, EMPTY) is true by
	 * identity.
	 */
	private static final AudioItem EMPTY = new AudioItem( null, "", "", Type.ASSET );

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public String artist = "";
	public String album = "";
	public String year = "";

	public AudioItem( String uri, String title, String description, Type type )
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that matches no track. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean areSame( AudioItem a, AudioItem b )
	{
		return a == b || ( a != null && a.isSameAs( b ) );
	}

	/** The same track: an equal uri. */
	public boolean isSameAs( AudioItem other )
	{
		return other != null && uri != null && uri.equals( other.uri );
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** The uri is an http(s) address. */
	public boolean isRemote()
	{
		return uri != null && ( uri.startsWith( "http://" ) || uri.startsWith( "https://" ) );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		// The read order in CREATOR must match this write order.
		out.writeString( uri );
		out.writeString( title );
		out.writeString( description );
		// The type is stored by name and restored with valueOf, which throws for a name with no
		// matching constant.
		out.writeString( type.name() );
		out.writeString( artist );
		out.writeString( album );
		out.writeString( year );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel( Parcel in )
		{
			// Java evaluates arguments left to right, so uri, title and description are read in
			// the order they were written.
			AudioItem item = new AudioItem( in.readString(), in.readString(), in.readString(),
					Type.valueOf( in.readString() ) );
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray( int size )
		{
			return new AudioItem[size];
		}
	};
}
