/*
 * Callback that ends a track-info lookup: it closes dialog 3, clears the activity's pending task
 * and item, fills the track-info fields from the item and from the TrackInfo, then opens dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

final class AudioActivityTrackInfoCallback implements TrackInfoCallback {

    final Audio308523 activity;
    final AudioItem item;

    AudioActivityTrackInfoCallback(Audio308523 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;

        activity.trackInfoTitle = item.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }

        else {
            // A null trackInfo leaves artist, album and year blank.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Every result from this callback leaves the shoutcast field blank, and the description
        // always comes from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Every field is set before the dialog opens.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
