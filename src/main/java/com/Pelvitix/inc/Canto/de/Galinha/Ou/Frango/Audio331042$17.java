/*
 * Fills the outer object's track-info fields for one AudioItem when a TrackInfo arrives, then
 * removes dialog 3 and shows dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331042$17 implements TrackInfoListener {

	final Audio331042 outer;
	final AudioItem item;

	Audio331042$17(Audio331042 audio331042, AudioItem audioitem) {
		outer = audio331042;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);

		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;

		// A null info still shows the dialog, with blank artist, album and year.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		// The shoutcast field is always blank on this path; the title and description always come
		// from the item, not from the info.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.scrollTrackInfoToTop();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
