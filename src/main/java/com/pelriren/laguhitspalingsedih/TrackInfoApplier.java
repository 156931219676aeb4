/*
 * Runnable that shows dialog 2 with info taken from the item alone. It first removes dialog 3 and
 * clears the pending load task and item. It then sets the title and description from the item,
 * blanks artist, album, year and shoutcast, and scrolls to the top.
 */
package com.pelriren.laguhitspalingsedih;

final class TrackInfoApplier implements Runnable {
    final Audio308525 audio;
    final AudioItem item;
    
    TrackInfoApplier(Audio308525 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run(){
        this.audio.removeDialog(3);
        this.audio.pendingLoadTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
