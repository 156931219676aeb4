package com.pelriren.laguhitspalingsedih;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a Shoutcast v1 stream from the page 7.html of its server.
 */
final class StreamMetadataTask extends TrackInfoTask<String, TrackInfo2>
{
	/** The page is not the 7-field status line. Permanent. */
	static final int ERROR_BAD_HTML = -1;
	/** A network or IO failure. Transient. */
	static final int ERROR_NETWORK = -2;
	/** The server has no status page (HTTP status not 200: not a Shoutcast v1 server). Permanent. */
	static final int ERROR_NO_STATUS_PAGE = -3;

	interface AudioDataListener
	{
		/** On the UI thread; null after an error. */
		void onTrackInfo( TrackInfo2 info );

		/** On the worker thread, before onTrackInfo( null ): the stream uri that failed and an ERROR_ code. */
		void onError( String html, int code );
	}

	private final AudioDataListener listener;

	StreamMetadataTask( AudioDataListener listener )
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground( String... uris )
	{
		String uri = uris[0];
		StringBuilder page = new StringBuilder();
		try
		{
			URL stream = new URL( uri );
			URL url = new URL( stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html" );
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Without a browser's agent a v1 server answers with the audio stream.
			connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
			try
			{
				if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
				{
					listener.onError( uri, ERROR_NO_STATUS_PAGE );
					return null;
				}
				InputStream in = connection.getInputStream();
				Reader reader = new InputStreamReader( in, "UTF-8" );
				char[] buffer = new char[1024];
				for ( int n; ( n = reader.read( buffer ) ) != -1; )
				{
					page.append( buffer, 0, n );
				}
				reader.close();
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch ( IOException e )
		{
			listener.onError( uri, ERROR_NETWORK );
			return null;
		}

		// One line inside HTML: currentlisteners,streamstatus,peaklisteners,maxlisteners,
		// uniquelisteners,bitrate,songtitle; the song title may hold commas and entities.
		String line = Html.fromHtml( page.toString().replaceAll( "<[^>]*>", "" ) ).toString().trim();
		String[] fields = line.split( ",", 7 );
		try
		{
			TrackInfo2 info = new TrackInfo2();
			info.currentListeners = Integer.parseInt( fields[0] );
			info.status = Integer.parseInt( fields[1] );
			info.peakListeners = Integer.parseInt( fields[2] );
			info.maxListeners = Integer.parseInt( fields[3] );
			info.uniqueListeners = Integer.parseInt( fields[4] );
			info.bitrate = Integer.parseInt( fields[5] );
			info.songTitle = fields[6];
			return info;
		}
		catch ( NumberFormatException | ArrayIndexOutOfBoundsException e )
		{
			listener.onError( uri, ERROR_BAD_HTML );
			return null;
		}
	}

	@Override
	protected void onPostExecute( TrackInfo2 info )
	{
		listener.onTrackInfo( info );
	}
}
