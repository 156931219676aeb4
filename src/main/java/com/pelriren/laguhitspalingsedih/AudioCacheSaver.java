/*
 * Saves an AudioCacheMap in the background. The map arrives as the AUDIO_CACHE parcelable extra,
 * and its items are serialized to the private file named in FILENAME. A broadcast carrying that
 * file name reports the outcome, without the map.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map to a private file, then broadcasts SAVED or ERROR
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME");
		final AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.pelriren.laguhitspalingsedih.extra.AUDIO_CACHE");
		String action = "com.pelriren.laguhitspalingsedih.AudioCacheSaver.broadcast.SAVED";

		try {
			// MODE_PRIVATE replaces any earlier contents of the file.
			final FileOutputStream fileOut = openFileOutput(filename, MODE_PRIVATE);
			final ObjectOutputStream out;
			try {
				out = new ObjectOutputStream(fileOut);
			} catch (IOException e) {
				// If the header cannot be written, no stream owns fileOut yet, so it is closed
				// here by hand.
				fileOut.close();
				throw e;
			}
			try {
				out.writeObject(cache.items);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			action = "com.pelriren.laguhitspalingsedih.AudioCacheSaver.broadcast.ERROR";
		}

		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
