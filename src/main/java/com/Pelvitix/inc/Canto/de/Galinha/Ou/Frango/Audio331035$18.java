/*
 * Removes dialog 3, clears the outer activity's track info, then fills in only the item's title
 * and description, leaving artist, album, year and Shoutcast text empty, and marks the info as
 * showing before opening dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/* Shows the track info dialog without track metadata. */
final class Audio331035$18
	implements Runnable {
	final Audio331035 outer;
	final AudioItem item;

	Audio331035$18(Audio331035 arg0, AudioItem audioItem) {
		outer = arg0;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.scrollTrackInfoToTop();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
