/*
 * Callback that, once a track-info lookup finishes, closes dialog 3, clears the activity's pending
 * task and track item, copies the item's title and description plus any artist, album and year
 * into the activity, and shows dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

/**
 * AudioInfoResultHandler shows the track info dialog with the retrieved
 * track information.
 */

final class AudioInfoResultHandler implements TrackInfoCallback {

    final Audio308520 activity;
    final AudioItem audio;

    AudioInfoResultHandler(final Audio308520 activity, final AudioItem audio) {
        this.activity = activity;
        this.audio = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackItem = null;
        activity.trackInfoTitle = audio.title;
        // A null result gives empty strings, not nulls, for artist, album and year.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audio.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
