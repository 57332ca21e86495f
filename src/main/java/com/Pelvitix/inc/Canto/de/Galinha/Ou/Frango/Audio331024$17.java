package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Closes dialog 3, fills the track info fields from the result and then shows dialog 2.
 */
final class Audio331024$17 implements TrackInfoListener {

	Audio331024$17(Audio331024 audio331024, AudioItem audioitem) {
		this$0 = audio331024;
		ai = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio331024.access$5100(this$0);
		this$0.trackInfoTitle = ai.title;
		// A null result leaves artist, album and year empty rather than keeping the previous
		// track's values.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = ai.description;
		Audio331024.access$4900(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio331024 this$0;
	final AudioItem	ai;
}
