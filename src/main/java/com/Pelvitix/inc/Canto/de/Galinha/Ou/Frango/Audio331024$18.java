package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Replaces dialog 3 with the track-info dialog 2 showing only the audio item's title and
 * description, with artist, album, year and stream fields cleared.
 */
final class Audio331024$18 implements Runnable {

	Audio331024$18(Audio331024 audio331024, AudioItem audioitem) {
		owner = audio331024;
		ai = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio331024.resetTrackInfo(owner);
		owner.trackInfoTitle = ai.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = ai.description;
		Audio331024.scrollTrackInfoToTop(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio331024 owner;
	final AudioItem	ai;
}
