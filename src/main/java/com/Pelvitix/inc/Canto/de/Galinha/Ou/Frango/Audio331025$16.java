package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Internal class that receives the results of downloading metadata
 * for this item.
 */
final class Audio331025$16
		implements Downloader.ResultListener {

	/**
	 * Forwards download results for one item to the owning activity.
	 */
	final Audio331025 owner;
	final AudioItem item;

	Audio331025$16(Audio331025 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int error) {
		// Only errors -1 and -3 keep the returned html in lastBad7Html; other codes are dropped.
		if (error != Downloader.ERROR_FORMAT && error != Downloader.ERROR_HTTP)
			return;
		owner.lastBad7Html = html;
	}
}
