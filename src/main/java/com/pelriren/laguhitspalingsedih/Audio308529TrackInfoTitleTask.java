/*
 * Runnable that shows an Audio308529 item in dialog 2 with only its title and description,
 * blanking all tag fields.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308529TrackInfoTitleTask
	implements Runnable
{
	final Audio308529 owner;
	final AudioItem item;

	Audio308529TrackInfoTitleTask(Audio308529 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoFetch();
                // Unlike the tag callback, dismissNotification runs here before the fields are
                // written; refreshTrackInfo still follows them.
                owner.dismissNotification();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
