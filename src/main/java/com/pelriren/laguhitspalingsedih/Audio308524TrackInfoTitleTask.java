/*
 * Fallback run with no track data: clears the owner's pending request, takes only title and
 * description from the item, blanks every other field, resets the scroll to 0 and opens dialog 2.
 */
package com.pelriren.laguhitspalingsedih;

final class Audio308524TrackInfoTitleTask implements Runnable {

	Audio308524TrackInfoTitleTask(Audio308524 audio308524, AudioItem audioItem) {
		outer = audio308524;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio308524 outer;
	private final AudioItem audioItem;
}
