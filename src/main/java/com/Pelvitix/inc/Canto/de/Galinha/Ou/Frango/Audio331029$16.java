package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

// Get additional track info...
final class Audio331029$16 implements Downloader.ResultListener{

	final AudioItem item;
	final Audio331029 ctx;
	
	Audio331029$16(final Audio331029 ctx, final AudioItem item) {
		this.ctx = ctx;
		this.item = item;
	}
	
	/**
	 * Shows info for the item captured at construction, not for whichever track is current when
	 * the result arrives.
	 */
	@Override
	public final void onResult(TrackMetadata metadata) {
		ctx.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String html, final int result) {
		// The text is only kept for result codes -3 and -1.
		if (result != Downloader.ERROR_FORMAT && result != Downloader.ERROR_HTTP) {
			return;
		}
		ctx.lastBadHtml = html;
	}
}
