package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast are
 * blanked.
 */
final class Audio331023$18 implements Runnable {
	final Audio331023 owner;
	final AudioItem val$audioItem;

	Audio331023$18(Audio331023 audio331023, AudioItem audioitem) {
		owner = audio331023;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio331023.access$5100(owner);
		owner.trackInfoTitle = val$audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$audioItem.description;
		Audio331023.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
