/*
 * Fills the Audio308528 screen's track-info fields from an item and the tags read for it, then
 * shows dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308528TrackInfoTagCallback implements TrackInfoCallback {
    final Audio308528 owner;
    final AudioItem item;

    Audio308528TrackInfoTagCallback(Audio308528 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is rebuilt rather than reused the next time it is
        // shown.
        owner.removeDialog(3);
        // Clearing trackInfoTask and pendingItem marks the request as finished before the fields
        // change.
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = this.item.title;
        // With a null result, artist, album and year become "" rather than keeping the previous
        // track's values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset before the flag is set, then dialog 2 is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
