/*
 * Shows the track-info dialog for one audio item using only its title and description, with
 * artist, album and year left empty.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331041$18 implements Runnable {

	final Audio331041 activity;
	final AudioItem item;

	Audio331041$18(Audio331041 audio, AudioItem audioitem) {
		this.activity = audio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollTrackInfoToTop();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
