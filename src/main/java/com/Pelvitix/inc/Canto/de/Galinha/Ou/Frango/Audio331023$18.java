/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * Shoutcast empty. It removes dialog 3 and then shows dialog 2, in the same order as the listener.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331023$18 implements Runnable {
	final Audio331023 owner;
	final AudioItem item;

	Audio331023$18(Audio331023 audio331023, AudioItem audioitem) {
		owner = audio331023;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio331023.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio331023.scrollTrackInfoToTop(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
