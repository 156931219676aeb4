/*
 * Hands the outcome of a TrackInfoFetcher fetch for one item to its Audio308529 screen: fetched
 * data goes to onTrackInfoLoaded.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308529TrackInfoStreamListener
	implements TrackInfoFetcher.FetchListener
{
	final Audio308529 owner;
	final AudioItem item;

	Audio308529TrackInfoStreamListener(Audio308529 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 trackinfo2)
	{
		owner.onTrackInfoLoaded(item, trackinfo2);
	}

	@Override
	public final void onFetchError(String s, int i)
	{
		// Only codes -1 and -3 store the message in lastBadHtml; every other code returns without
		// touching it.
		switch(i)
		{
		default:
			return;

		case -1: 
		case -3: 
			owner.lastBadHtml = s;
			break;
		}
	}
}
