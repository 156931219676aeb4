/*
 * Fallback run without track data: clears trackInfoTask and gettingTrackInfoItem, takes title and
 * description from the item, blanks artist, album, year and shoutcast, resets the scroll and opens
 * dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308533TrackInfoTitleTask implements Runnable {
   final Audio308533 activity;
   final AudioItem item;

   Audio308533TrackInfoTitleTask(Audio308533 outer, AudioItem item) {
      this.activity = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.gettingTrackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // Blank strings, not null, so no earlier track's values remain.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
