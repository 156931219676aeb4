package com.pelriren.laguhitspalingsedih;

final class Audio308528$18 implements Runnable {
    final Audio308528 owner;
    final AudioItem item;

    Audio308528$18(Audio308528 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio308528.resetTrackInfo(owner);
        // The view is refreshed before the fields are filled, so it shows the reset state. The new
        // values appear through dialog 2.
        Audio308528.updateTrackInfoView(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio308528.formatTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
