/*
 * Shows track info for one AudioItem without a lookup result: the title and description come from
 * the item, and artist, album, year and shoutcast are blank.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331042$18 implements Runnable {

	final Audio331042 outer;
	final AudioItem item;

	Audio331042$18(Audio331042 audio331042, AudioItem audioitem) {
		outer = audio331042;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Gives the same result as the null-info path in Audio331042$17.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.scrollTrackInfoToTop();
		// The flag is set before the dialog is shown, in the same order as Audio331042$17.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
