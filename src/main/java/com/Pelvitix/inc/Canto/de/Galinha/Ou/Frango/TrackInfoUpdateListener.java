package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

// Track info download listener, for populating dialog.
final class TrackInfoUpdateListener implements TrackInfoListener {
	private final Audio331034 owner;
	private final AudioItem item;
	
	TrackInfoUpdateListener(Audio331034 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio331034.resetTrackInfo(owner);
		
		owner.trackInfoTitle  = item.title;
		
		// A null trackInfo blanks artist, album and year, and the dialog still shows the title and
		// description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear   = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear   = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio331034.scrollTrackInfoToTop(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
