/*
 * Callback for a tag read on one AudioItem: it clears the owner's pending request, fills the track
 * info fields from the item and the result, and opens dialog 2 to show them.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308524TrackInfoTagCallback implements TrackInfoCallback {

	Audio308524TrackInfoTagCallback(Audio308524 audio308524, AudioItem audioItem) {
		outer = audio308524;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = audioItem.title;
		// A null result blanks artist, album and year so an earlier track's values don't show.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio308524 outer;
	private final AudioItem audioItem;
}
