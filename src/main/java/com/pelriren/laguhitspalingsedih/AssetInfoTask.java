package com.pelriren.laguhitspalingsedih;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track from its descriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	AssetInfoTask( TrackInfoCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground( AssetFileDescriptor... afds )
	{
		AssetFileDescriptor afd = afds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
			return CacheLoadTask.readTags( retriever );
		}
		catch ( Exception e )
		{
			return null;
		}
		finally
		{
			CacheLoadTask.release( retriever );
			try
			{
				afd.close();
			}
			catch ( Exception e )
			{
				// The tags are read; a failed close changes nothing for them.
			}
		}
	}

	@Override
	protected void onPostExecute( TrackInfo info )
	{
		callback.onTrackInfo( info );
	}
}
