/*
 * Keeps the cache state of each audio URI in a map of CacheItem records, guarded by the object's
 * own lock. Writers create a record on first use, while readers fall back to a fresh empty record
 * and leave the map unchanged. Status changes are passed to the optional listener. The map travels
 * between components as a Parcelable that carries only the items.
 */
package com.pelriren.laguhitspalingsedih;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache map: audio URI to its cache item
 */
public class AudioCacheMap implements MetadataTask, Parcelable
{
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private Listener listener;

	/**
	 * The item of the URI, created when absent
	 */
	private CacheItem item(final String uri)
	{
		// Callers must hold the lock; every caller here is synchronized or inside a synchronized
		// block.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public String getCacheDirectory()
	{
		return System.getProperty("java.io.tmpdir") + "/audio";
	}

	@Override
	public synchronized CacheItem getItem(final String uri)
	{
		final CacheItem item = items.get(uri);
		// A miss returns a new record each time: NONE, not cached, empty path. It is not stored,
		// so callers that change it touch nothing shared.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(final String uri)
	{
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(final String uri)
	{
		return getItem(uri).cached;
	}

	@Override
	public synchronized void setCached(final String uri, final boolean cached)
	{
		item(uri).cached = cached;
	}

	@Override
	public synchronized void setPriority(final String uri, final int rank)
	{
		item(uri).priority = rank;
	}

	@Override
	public CacheItem.CacheState getStatus(final String uri)
	{
		return getItem(uri).state;
	}

	@Override
	public void setStatus(final String uri, final CacheItem.CacheState state)
	{
		synchronized (this) {
			item(uri).state = state;
		}
		// The listener is called after the lock is released.
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	@Override
	public void setStatusAt(final String uri, final int progress, final CacheItem.CacheState state)
	{
		synchronized (this) {
			item(uri).progress = progress;
		}
		setStatus(uri, state);
	}

	@Override
	public synchronized void setPath(final String uri, final String path)
	{
		item(uri).path = path;
	}

	@Override
	public String getPath(final String uri)
	{
		return getItem(uri).path;
	}

	@Override
	public String getFileName(final String uri)
	{
		// Hex of the hash code, read as unsigned: a hash of 255 gives "ff" and one of -1 gives
		// "ffffffff".
		return Integer.toHexString(uri.hashCode());
	}

	@Override
	public String generatePath(final String uri)
	{
		// For example, a hash of 255 gives <tmpdir>/audio/ff.
		return getCacheDirectory() + File.separator + getFileName(uri);
	}

	@Override
	public void setListener(final Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(final Parcel dest, final int flags)
	{
		// Only the items are written, so a map read back from a parcel has no listener.
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public AudioCacheMap createFromParcel(final Parcel source)
		{
			final AudioCacheMap map = new AudioCacheMap();
			map.items = (HashMap<String, CacheItem>) source.readSerializable();
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
