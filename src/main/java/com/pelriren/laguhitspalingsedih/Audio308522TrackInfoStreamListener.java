/*
 * Forwards the result of a stream metadata fetch for one item to its Audio308522 screen: track
 * data goes to showTrackInfo, and some error messages end up in lastBadHtml.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308522TrackInfoStreamListener
	implements StreamMetadataTask.AudioDataListener
{
	final Audio308522 owner;

	Audio308522TrackInfoStreamListener(Audio308522 _parent, AudioItem audioItem)
	{
		super();
		owner = _parent;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 track)
	{
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String errorMsg, int errorCode)
	{
		// Keep the message only for these two error codes.
		if (errorCode == -3 || errorCode == -1)
		{
			owner.lastBadHtml = errorMsg;
		}
	}

	private final AudioItem item;
}
