package com.pelriren.laguhitspalingsedih;

final class Audio308533$16 implements StreamMetadataTask.AudioDataListener {
   final Audio308533 this$0;
   final AudioItem var$item;

   Audio308533$16(Audio308533 outer, AudioItem item) {
      this.this$0 = outer;
      this.var$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.this$0.showTrackInfo(this.var$item, info);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned html on the outer object. All other error codes are
      // ignored.
      if (code == -3 || code == -1) {
         this.this$0.lastBad7Html = html;
      }
   }
}
