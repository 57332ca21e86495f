package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * <p>Receives track metadata for an item; keeps the returned text when the response code is
 * -3 or -1.</p>
 */
final class Audio331023$16 implements Downloader.ResultListener {
	final Audio331023 owner;
	final AudioItem item;

	Audio331023$16(Audio331023 audio331023, AudioItem audioitem) {
		owner = audio331023;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		// Passes owner, item and metadata on to Audio331023.handleTrackMetadata.
		Audio331023.handleTrackMetadata(owner, item, trackmetadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Any other response code is ignored, and lastBadHtml keeps its previous value.
		if (responseCode == Downloader.ERROR_FORMAT || responseCode == Downloader.ERROR_HTTP) {
			owner.lastBadHtml = html;
		}
	}
}
