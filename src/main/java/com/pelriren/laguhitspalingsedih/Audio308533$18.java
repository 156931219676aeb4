package com.pelriren.laguhitspalingsedih;

final class Audio308533$18 implements Runnable {
   final Audio308533 this$0;
   final AudioItem var$item;

   Audio308533$18(Audio308533 outer, AudioItem item) {
      this.this$0 = outer;
      this.var$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.gettingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.var$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.var$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
