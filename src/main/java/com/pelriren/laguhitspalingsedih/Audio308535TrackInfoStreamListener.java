/*
 * Listener bound to one AudioItem for a RemoteInfoTask fetch: a loaded result goes, with that
 * item, to a static Audio308535 method.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308535TrackInfoStreamListener implements RemoteInfoTask.FetchListener {
    
    final Audio308535 activity;
    final AudioItem item;

    Audio308535TrackInfoStreamListener(Audio308535 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo2 info) {
        // The item comes from construction, so the result stays tied to the item the fetch began
        // with.
        Audio308535.access$2700(activity, item, info);
    }

    /**
     * Keeps the html only for status -3 or -1. Every other error status is ignored.
     */
    @Override
    public final void onError(String html, int status) 
    {
        if (status == -3 || status == -1) {
            activity.lastBadHtml = html;
        }
    }
}
