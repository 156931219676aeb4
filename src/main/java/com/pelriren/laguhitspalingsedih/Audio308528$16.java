package com.pelriren.laguhitspalingsedih;

final class Audio308528$16 implements RemoteInfoTask.FetchListener {
    final Audio308528 owner;
    final AudioItem item;

    Audio308528$16(Audio308528 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo2) {
        Audio308528.showTrackInfo(owner, item, trackInfo2);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Keeps the text only for codes -3 and -1; all other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastInfoHtml = str;
        }
    }
}
