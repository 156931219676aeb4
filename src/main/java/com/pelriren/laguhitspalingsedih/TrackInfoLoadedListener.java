package com.pelriren.laguhitspalingsedih;

/**
 * Fills the track info fields from fetched metadata, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio308530 audio;
	private final AudioItem item;
	TrackInfoLoadedListener(Audio308530 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo md) {
		audio.removeDialog(3);
		
		Audio308530.clearTrackInfoDialog(audio);

		audio.trackInfoTitle = item.title;
		// Null metadata blanks the fields, so values from an earlier track are never shown.
		if (md!=null) {
			audio.trackInfoArtist = md.artist;
			audio.trackInfoAlbum = md.album;
			audio.trackInfoYear = md.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// Views are refreshed before the dialog is prepared and shown.
		Audio308530.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;

		Audio308530.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
