package com.pelriren.laguhitspalingsedih;

/**
 * Shows track info with only title and description. Unlike TrackInfoLoadedListener, the dialog is
 * prepared before the fields are set.
 */
final class ShowTrackDialogTask implements Runnable {
	private final Audio308530 audio;
	private final AudioItem item;
	ShowTrackDialogTask(Audio308530 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio308530.clearTrackInfoDialog(audio);
		Audio308530.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio308530.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
