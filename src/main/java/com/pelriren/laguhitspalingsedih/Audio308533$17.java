package com.pelriren.laguhitspalingsedih;

final class Audio308533$17 implements TrackInfoCallback {
   final Audio308533 this$0;
   final AudioItem var$item;

   Audio308533$17(Audio308533 outer, AudioItem item) {
      this.this$0 = outer;
      this.var$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown. Every trackInfo field is set before
      // showDialog(2) so the dialog sees this item's values.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.gettingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.var$item.title;
      if (info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.var$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
