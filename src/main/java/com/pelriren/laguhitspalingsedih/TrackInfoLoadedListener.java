/*
 * Callback that copies a fetched TrackInfo, plus the AudioItem's title and description, into the
 * activity's track-info fields and then shows dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	private final Audio308530 audio;
	private final AudioItem item;
	TrackInfoLoadedListener(Audio308530 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo md) {
		audio.removeDialog(3);
		
		audio.currentTask = null;
		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of null.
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
		
		// The scroll position is reset before the dialog is shown.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
