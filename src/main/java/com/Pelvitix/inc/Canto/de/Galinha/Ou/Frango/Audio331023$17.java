package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Fills the owner's track-info fields for one item, then shows dialog 2. A null TrackInfo blanks
 * artist, album and year.
 */
final class Audio331023$17 implements TrackInfoListener {
	final Audio331023 owner;
	final AudioItem val$audioItem;

	Audio331023$17(Audio331023 audio331023, AudioItem audioitem) {
		owner = audio331023;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio331023.access$5100(owner);

		owner.trackInfoTitle = val$audioItem.title;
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
		owner.trackInfoDescription = val$audioItem.description;
		// All fields are set before access$4900 and showDialog(2) run.
		Audio331023.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
