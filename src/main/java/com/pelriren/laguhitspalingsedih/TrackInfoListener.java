/*
 * Takes a track-info result for one AudioItem, clears the owner's pending task and item, copies
 * title and description from the item and the rest from the result, then swaps dialog 3 for dialog
 * 2.
 */
package com.pelriren.laguhitspalingsedih;

final class TrackInfoListener implements TrackInfoCallback {
  final AudioItem item;
  final Audio308526 owner;

  TrackInfoListener(Audio308526 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.pendingTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    // A null result gives empty artist, album and year strings rather than nulls.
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
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
