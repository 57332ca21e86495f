/*
 * Closes dialog 3 and shows dialog 2 filled only with the item's title and description; every
 * other track-info field is blanked.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331029$18 implements Runnable{

	final AudioItem item;
	final Audio331029 ctx;
	
	Audio331029$18(final Audio331029 ctx, final AudioItem item) {
		this.ctx = ctx;
		this.item = item;
	}
	
	@Override
	public final void run() {
		ctx.removeDialog(3);
		ctx.resetTrackInfo();
        ctx.trackInfoTitle = item.title;
        ctx.trackInfoArtist = "";
        ctx.trackInfoAlbum = "";
        ctx.trackInfoYear = "";
        ctx.trackInfoShoutcast = "";
        ctx.trackInfoDescription = item.description;
        ctx.scrollTrackInfoToTop();
        ctx.showingTrackInfo = true;
        ctx.showDialog(2);
	}
}
