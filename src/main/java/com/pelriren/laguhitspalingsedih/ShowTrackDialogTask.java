/*
 * Fills the activity's track-info fields from an AudioItem's title and description only, blanks
 * the other fields, then replaces dialog 3 with dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

/**
 * Shows track info with only title and description.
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
		// Clears the pending lookup state before the result dialog is shown.
		audio.currentTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
