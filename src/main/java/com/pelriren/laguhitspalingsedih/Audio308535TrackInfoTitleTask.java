package com.pelriren.laguhitspalingsedih;

/**
 * Runnable that shows an Audio308535 item in dialog 2 with only its title and description,
 * blanking artist, album, year and shoutcast.
 */
final class Audio308535TrackInfoTitleTask implements Runnable {
    
    final Audio308535 activity;
    final AudioItem item;
    
    Audio308535TrackInfoTitleTask(Audio308535 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio308535.access$4300(activity);
        // Here access$4500 runs before the fields are written, unlike the tag callback, while
        // access$4100 still follows them.
        Audio308535.access$4500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio308535.access$4100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
