/*
 * Runnable that closes dialog 3, clears the activity's pending task and track item, fills its
 * track-info fields from the audio item's title and description with the other fields blank, and
 * shows dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

final class AudioInfoDialogRunnable implements Runnable
{
    final Audio308520 activity;
	final AudioItem audio;
	
	AudioInfoDialogRunnable(final Audio308520 activity, final AudioItem audio)
	{
		this.activity = activity;
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackItem = null;
		activity.trackInfoTitle = audio.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audio.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
