/*
 * Handles the result of a Downloader request for one AudioItem. Metadata goes to the activity's
 * static handler, and some failures keep the returned text on the activity.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331036$16 implements Downloader.ResultListener {

	final AudioItem item;
	final Audio331036 activity;

	Audio331036$16(Audio331036 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio331036.handleTrackMetadata(this.activity, this.item, metadata);
	}

	@Override
	public final void onError(String result, int status) {
		switch (status) {
		case Downloader.ERROR_HTTP:
		case Downloader.ERROR_FORMAT:
			this.activity.lastBadHtml = result;
			break;
		// Other error statuses are ignored and leave lastBadHtml as it was.
		default:
			break;
		}
	}
}
