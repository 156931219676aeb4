/*
 * Relays the outcome of a stream metadata fetch for one item to its Audio308527 screen, sending
 * track data to showTrackInfo.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308527TrackInfoStreamListener implements StreamMetadataTask.AudioDataListener {

    final Audio308527 activity;
    final AudioItem item;

    Audio308527TrackInfoStreamListener(Audio308527 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    /**
     * Codes other than -3 and -1 are dropped, so lastBadHtml keeps whatever it held before.
     */
    @Override
    public final void onError(String html, int code)
    {
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }
}
