package com.pelriren.laguhitspalingsedih;

final class Audio308522TrackInfoTagCallback
	implements TrackInfoCallback
{
	final Audio308522 owner;

	Audio308522TrackInfoTagCallback(Audio308522 _parent, AudioItem audioItem)
	{
		super();
		owner = _parent;
		item = audioItem;
	}

	/**
	 * The fields are filled only after the pending request is cleared. A null track
	 * blanks artist, album and year instead of keeping the previous values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (track != null)
		{
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final AudioItem item;
}
