package com.pelriren.laguhitspalingsedih;

/**
 * Receives the tags of a file track on the UI thread; null when they could not be read.
 */
interface TrackInfoCallback
{
	void onTrackInfo( TrackInfo info );
}
