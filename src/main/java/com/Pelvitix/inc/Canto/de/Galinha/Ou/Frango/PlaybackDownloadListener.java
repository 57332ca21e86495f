package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

// Download listener for a track.
final class PlaybackDownloadListener implements Downloader.ResultListener {
	private final Audio331034 owner;
	private final AudioItem item;
	
	PlaybackDownloadListener(Audio331034 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio331034.handleTrackMetadata(owner, item, metadata);
	}
	
	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the URL in lastBadHtml. Every other status is ignored.
		if (status == Downloader.ERROR_FORMAT || status == Downloader.ERROR_HTTP) {
			owner.lastBadHtml = url;
		}
	}
}
