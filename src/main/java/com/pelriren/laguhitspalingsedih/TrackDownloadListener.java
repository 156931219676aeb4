package com.pelriren.laguhitspalingsedih;

/**
 * Receives the result of fetching an audio item's details.
 */
final class TrackDownloadListener implements StreamMetadataTask.AudioDataListener {
	private final Audio308530 audio;
	private final AudioItem item;
	TrackDownloadListener(Audio308530 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 metaData) {
		// Handling is delegated to Audio308530 with the item this listener was created for.
		audio.showTrackInfo(item, metaData);
	}
	
	@Override
	public final void onError(String trackCheckSource, int errorCode) {
		// Keep the fetched source for these two error codes
		if (errorCode == -3
				|| errorCode == -1) {
			// Any other error code leaves lastBadHtml unchanged.
			audio.lastBadHtml = trackCheckSource;
		}
	}
}
