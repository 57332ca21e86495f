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
		Audio331034.access$5100(owner);
		
		owner.infoTitle  = item.title;
		
		// A null trackInfo blanks artist, album and year, and the dialog still shows the title and
		// URL.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear   = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear   = "";
		}
		
		owner.infoComment = "";
		owner.infoUrl = item.url;
		Audio331034.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio331034.access$5300(owner);
		owner.showDialog(2);
	}
}
