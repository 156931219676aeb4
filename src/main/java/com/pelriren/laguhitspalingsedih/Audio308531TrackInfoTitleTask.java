package com.pelriren.laguhitspalingsedih;

/**
 * Runnable that shows an Audio308531 item in dialog 2 with no tags: title and description come
 * from the item, and every other field is blanked.
 */
final class Audio308531TrackInfoTitleTask implements Runnable {
    final AudioItem item;
    final Audio308531 audio;

    Audio308531TrackInfoTitleTask(final Audio308531 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll goes back to 0 before showingTrackInfo is set and dialog 2 is shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
