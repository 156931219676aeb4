package com.pelriren.laguhitspalingsedih;

/**
 * The tags of a local or remote file track; a missing tag is blank.
 */
final class TrackInfo
{
	String artist = "";
	String album = "";
	String year = "";
}
