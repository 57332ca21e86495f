package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Internal class to encapsulate functionality necessary to pop up the
 * "track info" dialog.
 */
final class Audio331025$17
		implements TrackInfoListener {

	/**
	 * Shows the track info dialog once metadata for the item is loaded.
	 */
	final Audio331025 owner;
	final AudioItem item;

	Audio331025$17(Audio331025 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, never null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Fields are filled before showDialog(2), so the dialog shows this item.
		owner.scrollTrackInfoToTop();
		owner.showingTrackInfo = true;
		// Dialog 3 is removed above before dialog 2 is shown.
		owner.showDialog(2);
	}
}
