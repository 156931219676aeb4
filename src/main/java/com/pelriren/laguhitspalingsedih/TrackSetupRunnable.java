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
    // These are the same fields a null result sets in TrackInfoListener, but here
    // updateTrackInfoDisplay runs before they are assigned.
    owner.removeDialog(3);
    Audio308526.clearLoadingState(owner);
    Audio308526.updateTrackInfoDisplay(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio308526.refreshTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
