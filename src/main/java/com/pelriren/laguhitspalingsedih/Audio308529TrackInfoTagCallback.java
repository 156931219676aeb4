/*
 * Fills the Audio308529 screen's track-info fields from an item and its tags, then shows dialog 2
 * instead of dialog 3.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308529TrackInfoTagCallback
	implements TrackInfoCallback
{
	final Audio308529 owner;
	final AudioItem item;

	Audio308529TrackInfoTagCallback(Audio308529 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		// stopTrackInfoFetch runs before any field is written.
		owner.stopTrackInfoFetch();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// refreshTrackInfo is called only after every field is set; dismissNotification follows
		// setting showingTrackInfo, just before the dialog.
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
                owner.dismissNotification();
		owner.showDialog(2);
	}
}
