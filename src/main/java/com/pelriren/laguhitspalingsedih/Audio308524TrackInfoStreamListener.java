/*
 * Passes a stream metadata result for one item to Audio308524.showTrackInfo; on error code -3 or
 * -1 it stores the message in lastBadHtml, and any other code is ignored.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308524TrackInfoStreamListener implements StreamMetadataTask.AudioDataListener {

	Audio308524TrackInfoStreamListener(Audio308524 audio308524, AudioItem audioItem) {
		outer = audio308524;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo) {
		outer.showTrackInfo(audioItem, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	private final Audio308524 outer;
	private final AudioItem audioItem;
}
