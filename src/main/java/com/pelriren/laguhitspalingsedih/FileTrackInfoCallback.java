/*
 * Fills the Audio308525 screen's track-info fields from an item and its tags, then shows dialog 2
 * in place of dialog 3.
 */
package com.pelriren.laguhitspalingsedih;

final class FileTrackInfoCallback implements TrackInfoCallback {
    final Audio308525 audio;
    final AudioItem item;
    
    FileTrackInfoCallback(Audio308525 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        this.audio.removeDialog(3);
        // pendingLoadTask and pendingTrackItem are cleared first, so the screen holds no request
        // once the result is in.
        this.audio.pendingLoadTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        
        // A null result, as AssetInfoTask gives when reading fails, blanks artist, album and year
        // rather than keeping the previous track's values.
        if(trackInfo != null){
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }else{
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll is reset to the top before showingTrackInfo is set.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
