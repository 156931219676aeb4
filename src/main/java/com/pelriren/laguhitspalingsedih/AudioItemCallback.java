/*
 * Forwards the result of a metadata lookup for one audio item to its Audio308534 owner. Track info
 * goes to loadTrackInfo. For result codes -3 and -1 the HTML is kept in lastBadHtml, and other
 * errors are ignored.
 */
package com.pelriren.laguhitspalingsedih;

import com.pelriren.laguhitspalingsedih.StreamMetadataTask.AudioDataListener;

final class AudioItemCallback implements AudioDataListener
{
	final Audio308534 	owner;
	final AudioItem 	audioItem;

	AudioItemCallback(final Audio308534 owner, final AudioItem s)
	{
		this.owner = owner;
		audioItem = s;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo)
	{
		owner.loadTrackInfo(audioItem, trackInfo);
	}
	
	@Override
	public final void onError(final String html, final int resultCode)
	{
		if ((resultCode == -3) || (resultCode == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
