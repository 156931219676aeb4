/*
 * Fills the owner's track-info fields from the AudioItem alone when run, leaving artist, album,
 * year and shoutcast empty.
 */
package com.pelriren.laguhitspalingsedih;

final class TrackSetupRunnable implements Runnable {
  final Audio308526 owner;
  final AudioItem item;

  TrackSetupRunnable(Audio308526 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // These are the same fields a null result sets in TrackInfoListener.
    owner.removeDialog(3);
    owner.pendingTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The scroll offset goes back to 0 before showingTrackInfo is set and dialog 2 is shown.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
