/*
 * Listener tied to the AudioItem given at construction: each stream result is passed with that
 * item to the activity's showTrackInfo.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308532TrackInfoStreamListener implements StreamMetadataTask.AudioDataListener
{

	final AudioItem item;
	final Audio308532 activity;

	Audio308532TrackInfoStreamListener(Audio308532 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		activity.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String tmpResultHtml, int _network)
	{
		// Only codes -3 and -1 keep the returned HTML. Other failures are ignored.
		if (_network == -3 || _network == -1)
		{
			// Each matching error replaces the HTML stored before.
			activity.lastBadHtml = tmpResultHtml;
		}
	}
}
