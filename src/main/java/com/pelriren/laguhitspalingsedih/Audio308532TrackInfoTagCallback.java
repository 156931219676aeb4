package com.pelriren.laguhitspalingsedih;

/**
 * Fills the Audio308532 screen's track-info fields from an item and its tags, then shows dialog 2
 * after removing dialog 3.
 */
final class Audio308532TrackInfoTagCallback implements TrackInfoCallback
{

	final AudioItem item;
	final Audio308532 activity;

	Audio308532TrackInfoTagCallback(Audio308532 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		// fetchTask and pendingItem are cleared before the fields change.
		activity.fetchTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping earlier values.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll is reset to 0 on every call.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
