/*
 * Declares a cache keyed by an item string: for each item a cached flag, a priority rank, a
 * CacheItem state with an optional progress, and a path that can be stored, generated or reduced
 * to a file name. Status changes reach a Listener as filename and state.
 */
package com.pelriren.laguhitspalingsedih;

/**
 * Operations on the audio file cache
 */
public interface MetadataTask
{
	interface Listener
	{
		void onStatusChanged(String filename, CacheItem.CacheState status);
	}

	String getCacheDirectory();

	CacheItem getItem(String item);

	boolean contains(String item);

	boolean isCached(String item);

	void setCached(String item, boolean cached);

	void setPriority(String item, int rank);

	CacheItem.CacheState getStatus(String item);

	void setStatus(String item, CacheItem.CacheState state);

	void setStatusAt(String item, int progress, CacheItem.CacheState state);

	void setPath(String item, String path);

	String getPath(String item);

	String getFileName(String item);

	String generatePath(String item);

	void setListener(Listener listener);
}
