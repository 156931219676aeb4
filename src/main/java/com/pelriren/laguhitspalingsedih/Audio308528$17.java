package com.pelriren.laguhitspalingsedih;

final class Audio308528$17 implements TrackInfoCallback {
    final Audio308528 owner;
    final AudioItem item;

    Audio308528$17(Audio308528 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio308528.resetTrackInfo(owner);
        owner.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, not null. Title and
        // description always come from the item.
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
        // Formatting runs before the flag and view update, then dialog 2 is shown.
        Audio308528.formatTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio308528.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
}
