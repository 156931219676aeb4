package com.pelriren.laguhitspalingsedih;

/**
 * Fills the Audio308531 screen's track-info fields from an item and its tags, then replaces dialog
 * 3 with dialog 2.
 */
final class Audio308531TrackInfoTagCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio308531 audio;

    Audio308531TrackInfoTagCallback(final Audio308531 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        // infoTask and pendingItem are cleared first, ending the request before the fields change.
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to "" so no values of an earlier track remain.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position is reset to the top on every call.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
