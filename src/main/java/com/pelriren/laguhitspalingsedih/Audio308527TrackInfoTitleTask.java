/*
 * Runnable that shows an Audio308527 item in dialog 2 without any tags: only title and description
 * come from the item.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308527TrackInfoTitleTask implements Runnable
{

    final Audio308527 activity;
    final AudioItem item;

    Audio308527TrackInfoTitleTask(Audio308527 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Like the tag callback it clears the pending task and item first; artist, album, year and
        // shoutcast are always blanked here.
        activity.pendingTask = null;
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
