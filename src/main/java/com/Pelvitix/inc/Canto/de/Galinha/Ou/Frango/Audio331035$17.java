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
		outer.dismissTrackInfoDialog();

		outer.title = item.title;

		// A null trackInfo resets artist, album and genre to empty strings, so no values from the
		// previous track remain. Lyrics are always cleared.
		if (trackInfo != null) {
			outer.artist = trackInfo.artist;
			outer.album = trackInfo.album;
			outer.genre = trackInfo.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.lyrics = "";
		outer.artwork = item.artwork;
		outer.updateTrackViews();
		outer.infoLoaded = true;
		outer.refreshDisplay();
		outer.showDialog(2);
	}
}
