package com.pelriren.laguhitspalingsedih;

final class AudioActivityTrackInfoCallback implements TrackInfoListener {

    final Audio308523 activity;
    final AudioItem item;

    AudioActivityTrackInfoCallback(Audio308523 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfoState();

        activity.trackInfoTitle = item.title;

        // A null trackInfo gives empty strings, never null, so the views show blanks.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }

        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Every field is set before the views update and the dialog opens.
        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
