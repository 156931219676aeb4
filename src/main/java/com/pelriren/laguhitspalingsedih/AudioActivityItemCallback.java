/*
 * Listener for a stream metadata lookup: it passes the TrackInfo2 for its item to the activity's
 * showTrackInfo, and on an exit status of -3 or -1 it stores the returned html in lastBadHtml.
 */
package com.pelriren.laguhitspalingsedih;

final class AudioActivityItemCallback implements
        StreamMetadataTask.AudioDataListener {

    final AudioItem item;

    AudioActivityItemCallback(Audio308523 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info2) {
        activity.showTrackInfo(item, info2);
    }

    @Override
    public final void onError(String html, int exitStatus) {

        // Keep the page text for these two failure codes
        if (exitStatus == -3 ||
                exitStatus == -1) {
            activity.lastBadHtml = html;
        }
    }

    final Audio308523 activity;
}
