package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Internal class to encapsulate the functionality necessary to show the 
 * "track info" dialog without downloaded metadata.
 */
final class Audio331025$18
		implements Runnable {

	/**
	 * Shows the track info dialog with only the item's own title and description.
	 */
	final Audio331025 owner;
	final AudioItem item;

	Audio331025$18(Audio331025 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// No metadata here, so artist, album, year and shoutcast are blanked.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.scrollTrackInfoToTop();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
