/*
 * Loads a saved cache map in the background and reports back by broadcast. The request names a
 * private file in FILENAME; the file is read as one serialized HashMap of URI to CacheItem and
 * wrapped in an AudioCacheMap. The reply sends that map in AUDIO_CACHE together with the same file
 * name, so a receiver can match it to its request.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from a private file, then broadcasts LOADED or ERROR. A missing file loads
 * as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME");
		final AudioCacheMap cache = new AudioCacheMap();
		final Intent result = new Intent("com.pelriren.laguhitspalingsedih.AudioCacheLoader.broadcast.LOADED");

		try {
			final FileInputStream fileIn = openFileInput(filename);
			final ObjectInputStream in;
			try {
				in = new ObjectInputStream(fileIn);
			} catch (IOException e) {
				// The ObjectInputStream constructor reads the stream header and can fail, and
				// until it succeeds no wrapper owns fileIn, so it is closed here by hand.
				fileIn.close();
				throw e;
			}
			try {
				// The cast checks only that the object is a HashMap; the types of its entries are
				// not checked.
				cache.items = (HashMap<String, CacheItem>) in.readObject();
			} finally {
				// Closing the object stream also closes fileIn.
				in.close();
			}
		} catch (FileNotFoundException e) {
			// Nothing saved yet: the empty map is loaded
		} catch (Exception e) {
			// Any other failure, such as a corrupt file or a missing class, turns the reply into
			// ERROR, yet the map and the file name are still attached.
			result.setAction("com.pelriren.laguhitspalingsedih.AudioCacheLoader.broadcast.ERROR");
		}

		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME", filename);
		result.putExtra("com.pelriren.laguhitspalingsedih.extra.AUDIO_CACHE", cache);
		sendBroadcast(result);
	}
}
