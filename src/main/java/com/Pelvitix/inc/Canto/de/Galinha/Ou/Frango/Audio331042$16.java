/*
 * Receives the Downloader outcome for one AudioItem. A result goes to the outer object's
 * showTrackInfo, and HTTP or format errors keep the returned html in lastBadHtml.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331042$16 implements Downloader.ResultListener {

	final Audio331042 outer;
	final AudioItem item;

	Audio331042$16(Audio331042 audio331042, AudioItem audioitem) {
		outer = audio331042;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata track) {
		outer.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Other error codes leave lastBadHtml as it was.
		if (statusCode == Downloader.ERROR_HTTP || statusCode == Downloader.ERROR_FORMAT) {
			outer.lastBadHtml = html;
		}
	}
	
}
