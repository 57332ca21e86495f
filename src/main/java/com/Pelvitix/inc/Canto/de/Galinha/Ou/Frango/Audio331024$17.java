package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Replaces dialog 3 with the track-info dialog 2, filling the owner's fields from the lookup
 * result; title and description always come from the audio item, and a null result leaves artist,
 * album and year empty.
 */
final class Audio331024$17 implements TrackInfoListener {

	Audio331024$17(Audio331024 audio331024, AudioItem audioitem) {
		owner = audio331024;
		ai = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio331024.resetTrackInfo(owner);
		owner.trackInfoTitle = ai.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The stream field is always cleared, whether or not a result arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = ai.description;
		Audio331024.scrollTrackInfoToTop(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio331024 owner;
	final AudioItem	ai;
}
