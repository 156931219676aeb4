/*
 * Callback for tags read from one AudioItem: it ends the activity's pending request, fills the
 * track info fields from the item and the result, and opens dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308533TrackInfoTagCallback implements TrackInfoCallback {
   final Audio308533 activity;
   final AudioItem item;

   Audio308533TrackInfoTagCallback(Audio308533 outer, AudioItem item) {
      this.activity = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown. Every trackInfo field is set before
      // showDialog(2) so the dialog sees this item's values.
      this.activity.removeDialog(3);
      // Both pending references are cleared here because this result ends the request.
      this.activity.trackInfoTask = null;
      this.activity.gettingTrackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year rather than keeping an earlier track's values.
      if (info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The scroll position restarts at 0 for the new content.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
