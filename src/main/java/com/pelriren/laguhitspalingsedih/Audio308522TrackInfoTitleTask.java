package com.pelriren.laguhitspalingsedih;

final class Audio308522TrackInfoTitleTask implements Runnable
{

	final Audio308522 owner;

	Audio308522TrackInfoTitleTask(Audio308522 _parent, AudioItem audioitem)
	{
		super();
		owner = _parent;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This path has no track data, so only the item's title and description are shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final AudioItem item;
}
