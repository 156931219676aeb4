/*
 * Forwards stream metadata for one AudioItem to the owner's showTrackInfo, and keeps error text
 * only for reference codes -1 and -3.
 */
package com.pelriren.laguhitspalingsedih;

final class TrackLoadListener implements StreamMetadataTask.AudioDataListener {
  final Audio308526 owner;
  final AudioItem item;

  TrackLoadListener(Audio308526 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo2 trackInfo) {
    owner.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String e, int reference) {
    if (reference == -3 || reference == -1) {
      owner.lastErrorHtml = e;
    }
  }
}
