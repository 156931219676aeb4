/*
 * Runnable that shows the track-info dialog using only the item's title and description: it closes
 * dialog 3, clears the pending task and item, blanks the artist, album, year and shoutcast fields,
 * resets the scroll position and opens dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

final class AudioActivityFallbackTask implements Runnable {

    final Audio308523 activity;
    final AudioItem item;

    AudioActivityFallbackTask(Audio308523 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null trackInfo in AudioActivityTrackInfoCallback.
        activity.removeDialog(3);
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
