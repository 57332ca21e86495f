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
		Audio331034.access$5100(owner);
		// These are the same steps as TrackInfoUpdateListener with no details, but access$5300
		// runs here before the fields are filled rather than after.
		Audio331034.access$5300(owner);
		
		owner.infoTitle  = item.title;
		
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear   = "";
		
		owner.infoComment = "";
		owner.infoUrl = item.url;
		
		Audio331034.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
