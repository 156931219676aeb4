/*
 * Reads the artist, album and year tags of one track off the calling thread and hands them to a
 * TrackInfoCallback. doInBackground opens the first uri with MediaMetadataRetriever and returns a
 * TrackInfo, or null on any failure. onPostExecute passes that result, null included, to the
 * callback.
 */
package com.pelriren.laguhitspalingsedih;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file track from its uri: an http(s) url or a file path.
 */
final class CacheLoadTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	CacheLoadTask( TrackInfoCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground( String... uris )
	{
		// Only the first uri is read.
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if ( uri.startsWith( "http://" ) || uri.startsWith( "https://" ) )
			{
				// Network uris use the overload that takes request headers, here an empty set.
				retriever.setDataSource( uri, new HashMap<String, String>() );
			}
			else
			{
				retriever.setDataSource( uri );
			}
			return readTags( retriever );
		}
		catch ( Exception e )
		{
			return null;
		}
		finally
		{
			// The retriever is released on success and on failure alike.
			release( retriever );
		}
	}

	@Override
	protected void onPostExecute( TrackInfo info )
	{
		callback.onTrackInfo( info );
	}

	static TrackInfo readTags( MediaMetadataRetriever retriever )
	{
		TrackInfo info = new TrackInfo();
		info.artist = readTag( retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST );
		info.album = readTag( retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM );
		info.year = readTag( retriever, MediaMetadataRetriever.METADATA_KEY_YEAR );
		return info;
	}

	private static String readTag( MediaMetadataRetriever retriever, int key )
	{
		String value = retriever.extractMetadata( key );
		// A missing tag becomes an empty string.
		return value != null ? value : "";
	}

	static void release( MediaMetadataRetriever retriever )
	{
		try
		{
			retriever.release();
		}
		catch ( Exception e )
		{
			// release() declares IOException on newer SDKs only; nothing is left to do.
		}
	}
}
