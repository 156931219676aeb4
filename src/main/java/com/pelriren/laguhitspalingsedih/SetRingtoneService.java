/*
 * Handles each request on the IntentService worker thread. It opens the track from assets, a URL
 * or a local file and copies it into shared storage through MediaStore. It then makes the copy the
 * default sound of the requested type and broadcasts a reply carrying that type.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared ringtones, notifications or alarms collection and makes it the
 * default sound of that type; broadcasts RINGTONE_SET, or ERROR with the message.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix of the action and extra names of both the request and the reply.
	 */
	private static final String PREFIX = "com.pelriren.laguhitspalingsedih.SetRingtoneService.";

	public SetRingtoneService()
	{
		super( "SetRingtoneService" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		// Without this extra the track becomes the ringtone.
		int type = intent.getIntExtra( PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE );
		Intent reply = new Intent( PREFIX + "RINGTONE_SET" );
		try
		{
			AudioItem item = intent.getParcelableExtra( PREFIX + "AUDIO_ITEM" );
			if ( item == null || item.uri == null )
			{
				throw new IOException( "no track" );
			}
			Uri uri = copy( item, intent.getStringExtra( PREFIX + "AUDIO_FOLDER" ), type );
			RingtoneManager.setActualDefaultRingtoneUri( this, type, uri );
		}
		catch ( Exception e )
		{
			reply.setAction( PREFIX + "ERROR" ).putExtra( PREFIX + "ERROR_MESSAGE", e.toString() );
		}
		reply.addCategory( Intent.CATEGORY_DEFAULT ).putExtra( PREFIX + "RINGTONE_TYPE", type );
		sendBroadcast( reply );
	}

	private InputStream open( AudioItem item, String folder ) throws IOException
	{
		if ( item.isAsset() )
		{
			// An asset path is the uri inside the folder, e.g. folder "songs" and uri "a.mp3" give
			// "songs/a.mp3"; with no folder the uri is the whole path.
			return getAssets().open( folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri );
		}
		return item.isRemote() ? new URL( item.uri ).openStream() : new FileInputStream( item.uri );
	}

	private Uri copy( AudioItem item, String folder, int type ) throws IOException
	{
		// The file and display name, e.g. "a.mp3" for a uri ending in "/x/a.mp3"; the MIME type is
		// guessed from its extension.
		String name = Uri.parse( item.uri ).getLastPathSegment();
		// Notification and alarm sounds go to their own folders; any other type goes to ringtones.
		String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
		values.put( MediaStore.MediaColumns.TITLE, item.title == null || item.title.isEmpty() ? name : item.title );
		values.put( MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName( name ) );
		values.put( MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE );
		values.put( MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION );
		values.put( MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM );
		values.put( MediaStore.Audio.AudioColumns.IS_MUSIC, false );
		InputStream in = open( item, folder );
		try
		{
			// From API 29 the row is inserted with a relative path and the bytes are written
			// through the content resolver, without a file path.
			if ( Build.VERSION.SDK_INT >= 29 )
			{
				values.put( MediaStore.MediaColumns.RELATIVE_PATH, dir );
				Uri uri = getContentResolver().insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
				write( in, getContentResolver().openOutputStream( uri ) );
				return uri;
			}
			File file = new File( Environment.getExternalStoragePublicDirectory( dir ), name );
			file.getParentFile().mkdirs();
			write( in, new FileOutputStream( file ) );
			Uri table = MediaStore.Audio.Media.getContentUriForPath( file.getAbsolutePath() );
			// Removes an earlier row for the same path before inserting, so setting the same track
			// again leaves a single row.
			getContentResolver().delete( table, MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath() } );
			values.put( MediaStore.MediaColumns.DATA, file.getAbsolutePath() );
			return getContentResolver().insert( table, values );
		}
		finally
		{
			in.close();
		}
	}

	private static void write( InputStream in, OutputStream out ) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			for ( int n; ( n = in.read( buffer ) ) > 0; )
			{
				out.write( buffer, 0, n );
			}
		}
		finally
		{
			out.close();
		}
	}
}
