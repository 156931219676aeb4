package com.pelriren.laguhitspalingsedih;

/**
 * Fills the Audio308535 screen's track-info fields from an item and the tags read for it, then
 * shows dialog 2.
 */
final class Audio308535TrackInfoTagCallback implements TrackInfoCallback {
    
    final Audio308535 activity;
    final AudioItem item;
    
    Audio308535TrackInfoTagCallback(Audio308535 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) 
    {
        activity.removeDialog(3);
        // access$4300 runs right after dialog 3 is removed, before any field is written.
        Audio308535.access$4300(activity);
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to "" so values from an earlier track don't
        // stay.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // access$4100 runs once all fields are set; access$4500 follows setting showingTrackInfo,
        // just before the dialog is shown.
        Audio308535.access$4100(activity);
        activity.showingTrackInfo = true;
        Audio308535.access$4500(activity);
        activity.showDialog(2);
    }
}
