/*
 * Forwards stream metadata results for one audio item to the activity: track info goes to
 * loadTrackInfo(), and for error codes -3 and -1 the raw data is kept in lastBadHtml; other errors
 * are ignored.
 */
package com.pelriren.laguhitspalingsedih;

final class AudioItemSourceListener implements StreamMetadataTask.AudioDataListener {

    final Audio308520 activity;
    final AudioItem audio;

    AudioItemSourceListener(final Audio308520 activity, final AudioItem audio) {
        this.activity = activity;
        this.audio = audio;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        activity.loadTrackInfo(audio, trackInfo);
    }

    @Override
    public final void onError(String rawData, int error) {
        if ((error == -3) || (error == -1))
        {
            activity.lastBadHtml = rawData;
        }
    }
}
