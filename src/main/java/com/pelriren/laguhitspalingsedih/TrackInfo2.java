package com.pelriren.laguhitspalingsedih;

/**
 * The status of a Shoutcast stream, read from its 7.html page.
 */
final class TrackInfo2
{
	private static final TrackInfo2 EMPTY = new TrackInfo2();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	/** No stream status: one shared instance, which callers compare by reference. */
	static TrackInfo2 empty()
	{
		return EMPTY;
	}

	/** Never null. */
	String getSongTitle()
	{
		return songTitle;
	}
}
