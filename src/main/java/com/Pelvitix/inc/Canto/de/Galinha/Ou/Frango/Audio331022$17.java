/*
 * Handles arriving track info: it removes dialog 3, resets the owner's track-info fields and fills
 * them from the item and the result, then scrolls and shows dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331022$17 implements TrackInfoListener {
	final Audio331022 owner;
	final AudioItem item;

	Audio331022$17(Audio331022 audio331022, AudioItem audioitem) {
		owner = audio331022;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio331022.resetTrackInfo(owner);

		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are set before scrollTrackInfoToTop and showDialog(2) run.
		Audio331022.scrollTrackInfoToTop(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
