/*
 * Fills the owner's track-info fields for one item and shows dialog 2 after removing dialog 3,
 * clearing the pending metadata task and item first.
 */
package com.pelriren.laguhitspalingsedih;

final class LocalTrackInfoCallback implements TrackInfoCallback
{
	final Audio308534 	owner;
	final AudioItem 	audioItem;

	LocalTrackInfoCallback(final Audio308534 owner, final AudioItem s)
	{
		this.owner = owner;
		audioItem = s;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog. Artist, album and year are left empty, while the
		// title and description always come from the audio item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		// Fresh info opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
