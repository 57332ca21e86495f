package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331035$17
		implements TrackInfoListener {
	final Audio331035 outer;
	final AudioItem item;

	Audio331035$17(Audio331035 arg0, AudioItem audioItem) {
		outer = arg0;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;

		// A null trackInfo resets artist, album and year to empty strings, so no values from the
		// previous track remain. The Shoutcast text is always cleared.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.scrollTrackInfoToTop();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
