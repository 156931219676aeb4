/*
 * Fallback run when no track data is available: it clears the owner's trackInfoTask and
 * pendingItem, fills title and description from the item, blanks the rest, resets the scroll and
 * opens dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308528TrackInfoTitleTask implements Runnable {
    final Audio308528 owner;
    final AudioItem item;

    Audio308528TrackInfoTitleTask(Audio308528 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        // The new values appear through dialog 2.
        owner.trackInfoTitle = this.item.title;
        // Blanking keeps an earlier track's values from showing.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
