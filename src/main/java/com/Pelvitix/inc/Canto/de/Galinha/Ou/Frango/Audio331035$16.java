/*
 * Passes metadata fetched for one AudioItem to the outer Audio331035's handleMetadata; on a format
 * or HTTP error it stores the error message in lastBadHtml, and other error codes are ignored.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331035$16
	implements Downloader.ResultListener {
	final Audio331035 outer;
	final AudioItem item;

	Audio331035$16(Audio331035 arg0, AudioItem audioItem) {
		outer = arg0;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		outer.handleMetadata(item, metadata);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		if (errorCode == Downloader.ERROR_FORMAT ||				
			errorCode == Downloader.ERROR_HTTP) {
			outer.lastBadHtml = errorMsg;
		}
	}
}
