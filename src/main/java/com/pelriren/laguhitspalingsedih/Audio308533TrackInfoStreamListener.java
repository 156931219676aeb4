/*
 * Relays a stream metadata result for one item to its Audio308533 screen, sending track data to
 * showTrackInfo.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308533TrackInfoStreamListener implements StreamMetadataTask.AudioDataListener {
   final Audio308533 activity;
   final AudioItem item;

   Audio308533TrackInfoStreamListener(Audio308533 outer, AudioItem item) {
      this.activity = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 store the message in lastBadHtml; any other code leaves it as it was.
      if (code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }
   }
}
