package com.pelriren.laguhitspalingsedih;

final class Audio308524$17 implements TrackInfoCallback {

	Audio308524$17(Audio308524 audio308524, AudioItem audioItem) {
		outer = audio308524;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo) {
		outer.removeDialog(3);
		outer.stopTrackInfoRequest();
		outer.trackInfoTitle = audioItem.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoGenre = trackinfo.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.updateShoutcastView();
		outer.showDialog(2);
	}

	private final Audio308524 outer;
	private final AudioItem audioItem;
}
