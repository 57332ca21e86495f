/*
 * Forwards a downloader's metadata result for one audio item to the activity; on an error, it
 * keeps the returned text in the activity's lastBadHtml only for format or HTTP errors.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331041$16 implements Downloader.ResultListener {

	final Audio331041 activity;
	final AudioItem item;

	Audio331041$16(Audio331041 audio, AudioItem audioitem) {
		this.activity = audio;
		this.item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		activity.handleTrackMetadata(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only these codes keep the response
		if (i != Downloader.ERROR_FORMAT && i != Downloader.ERROR_HTTP) {
			return;
		}
		activity.lastBadHtml = s;
	}
}
