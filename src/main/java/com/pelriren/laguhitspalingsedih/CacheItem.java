/*
 * Serializable record of one URI's cache state, cached flag, local path, priority and progress.
 */
package com.pelriren.laguhitspalingsedih;

import java.io.Serializable;

/**
 * State of one cached audio file
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1;

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	public CacheState state = CacheState.NONE;
	public boolean cached;
	String path = "";
	int priority;
	int progress;

	static CacheItem empty()
	{
		// A new record is made on each call, so changes to it stay private.
		return new CacheItem();
	}
}
