/*
 * Passes downloaded track metadata for one audio item to Audio331024.handleTrackMetadata and, on
 * error, stores the received text in owner.lastBadHtml for format and HTTP errors.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331024$16 implements Downloader.ResultListener {

	Audio331024$16(Audio331024 audio331024, AudioItem audioitem) {
		owner = audio331024;
		ai = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		Audio331024.handleTrackMetadata(owner, ai, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// only error codes -3 and -1 keep the received text
		switch (i) {
		case Downloader.ERROR_FORMAT:
		case Downloader.ERROR_HTTP:
			owner.lastBadHtml = s;
			break;

		// Code -2 and every other code drop the text, leaving lastBadHtml unchanged.
		case -2:
		default:
			break;
		}
	}

	final Audio331024 owner;
	final AudioItem	ai;
}
