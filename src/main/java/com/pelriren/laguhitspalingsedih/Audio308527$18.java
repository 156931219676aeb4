package com.pelriren.laguhitspalingsedih;

/**
 * Shows the same as a null result in the loaded callback: title and description from the item,
 * every other field empty.
 */
final class Audio308527$18 implements Runnable
{

    final Audio308527 this$0;
    final AudioItem val$item;

    Audio308527$18(Audio308527 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
