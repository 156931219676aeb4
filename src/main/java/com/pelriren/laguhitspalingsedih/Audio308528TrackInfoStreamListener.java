/*
 * Listener bound to one AudioItem: each stream result goes to the owner's showTrackInfo with that
 * item, and a kept error text lands in lastInfoHtml.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308528TrackInfoStreamListener implements StreamMetadataTask.AudioDataListener {
    final Audio308528 owner;
    final AudioItem item;

    Audio308528TrackInfoStreamListener(Audio308528 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String str, int i) {
        // Keeps the text only for codes -3 and -1; all other codes are ignored.
        if (i == -3 || i == -1) {
            // A later matching error overwrites the text stored earlier.
            owner.lastInfoHtml = str;
        }
    }
}
