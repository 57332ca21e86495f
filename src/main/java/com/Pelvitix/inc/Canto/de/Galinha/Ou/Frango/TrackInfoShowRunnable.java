package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

// Shows the track info dialog without downloaded details.
final class TrackInfoShowRunnable implements Runnable {
	private final Audio331034 owner;
	private final AudioItem item;
	
	TrackInfoShowRunnable(Audio331034 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio331034.resetTrackInfo(owner);
		// These are the same steps as TrackInfoUpdateListener with no details.
		
		owner.trackInfoTitle  = item.title;
		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear   = "";
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio331034.scrollTrackInfoToTop(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
