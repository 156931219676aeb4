/*
 * Fills the Audio308527 screen's track-info fields from an item and its tags, then swaps managed
 * dialog 3 for dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308527TrackInfoTagCallback implements TrackInfoCallback
{

    final Audio308527 activity;
    final AudioItem item;

    Audio308527TrackInfoTagCallback(Audio308527 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        // The pending task and item are cleared before any field is written, so the finished
        // request is no longer held by the screen.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result, as AssetInfoTask gives when reading fails, blanks artist, album and year
        // so an earlier track's values don't remain.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is emptied and the scroll position reset on every call.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
