/*
 * Fills the activity's track-info fields for one audio item from a looked-up TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331041$17 implements TrackInfoListener {

	final Audio331041 activity;
	final AudioItem item;

	Audio331041$17(Audio331041 audio, AudioItem audioitem) {
		this.activity = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year beside the
		// item's own title and description.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollTrackInfoToTop();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
