/*
 * Handles track info for an AudioItem in Audio331029: it closes dialog 3, refills the track-info
 * fields from the item and the info, and then shows dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331029$17 implements TrackInfoListener{

	final AudioItem item;
	final Audio331029 ctx;
	
	Audio331029$17(final Audio331029 ctx, final AudioItem item) {
		this.ctx = ctx;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		ctx.removeDialog(3);
		ctx.resetTrackInfo();
		
        ctx.trackInfoTitle = item.title;
		// When info is null, the artist, album and year fields are blanked, but the dialog still
		// shows the item's title and description.
		if (info != null) {
		    ctx.trackInfoArtist = info.artist;
        	ctx.trackInfoAlbum = info.album;
        	ctx.trackInfoYear = info.year;
        } else {
        	ctx.trackInfoArtist = "";
        	ctx.trackInfoAlbum = "";
        	ctx.trackInfoYear = "";
        }
        	
        ctx.trackInfoShoutcast = "";
        ctx.trackInfoDescription = item.description;
        ctx.scrollTrackInfoToTop();
		ctx.showingTrackInfo = true;
		ctx.showDialog(2);
	}
}
