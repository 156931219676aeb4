/*
 * Passes the results of a StreamMetadataTask for one AudioItem on to Audio308525. Track info goes
 * to loadTrackInfo along with the item, and for error codes -3 and -1 the returned HTML is kept in
 * lastBadHtml.
 */
package com.pelriren.laguhitspalingsedih;

final class AudioItemDownloadCallback implements StreamMetadataTask.AudioDataListener {
    final Audio308525 audio;
    final AudioItem item;
    
    AudioItemDownloadCallback(Audio308525 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo){
        this.audio.loadTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(String html, int errorCode){
        // Any other error code is ignored.
        if(errorCode == -3 || errorCode == -1)
            this.audio.lastBadHtml = html;
    }
}
