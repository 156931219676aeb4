/*
 * Forwards a stream metadata result for one item to its Audio308531 screen: track data to
 * showTrackInfo.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308531TrackInfoStreamListener implements StreamMetadataTask.AudioDataListener {
    final AudioItem item;
    final Audio308531 audio;

    Audio308531TrackInfoStreamListener(final Audio308531 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String message, final int statusCode) {
        // Only codes -3 and -1 keep their message, and it goes to lastErrorHtml, the field this
        // screen uses; other codes are ignored.
        if (statusCode == -3 || statusCode == -1) {
            audio.lastErrorHtml = message;
        }
    }
}
