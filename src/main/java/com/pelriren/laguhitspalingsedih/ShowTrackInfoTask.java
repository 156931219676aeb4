/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and the Shoutcast field empty. It first clears the owner's pending metadata task and
 * item, and it opens the dialog scrolled to the top.
 */
package com.pelriren.laguhitspalingsedih;

final class ShowTrackInfoTask implements Runnable
{
	final Audio308534 	owner;
	final AudioItem 	audioItem;

	ShowTrackInfoTask(final Audio308534 owner, final AudioItem s)
	{
		this.owner = owner;
		audioItem = s;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
