package com.pelriren.laguhitspalingsedih;

/**
 * Fills the owner's track-info fields from a lookup result and shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Audio308534 	owner;
	final AudioItem 	audioItem;

	TrackInfoCallback(final Audio308534 owner, final AudioItem s)
	{
		this.owner = owner;
		audioItem = s;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.dismissProgress();
		owner.trackInfoTitle = audioItem.title;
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
		
		// The fields must be set before this so the views show the new values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}
}
