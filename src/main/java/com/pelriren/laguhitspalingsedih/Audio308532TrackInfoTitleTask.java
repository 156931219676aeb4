/*
 * Fallback with no track data: clears fetchTask and pendingItem, shows only the item's title and
 * description, blanks artist, album, year and shoutcast, and resets the scroll before
 * showDialog(2).
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308532TrackInfoTitleTask
	implements Runnable
{

	final AudioItem item;
	final Audio308532 activity;

	Audio308532TrackInfoTitleTask(Audio308532 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.fetchTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
