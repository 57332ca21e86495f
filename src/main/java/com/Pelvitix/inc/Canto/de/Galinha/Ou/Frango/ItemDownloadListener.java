/*
 * Downloader callback tied to one Audio331046 and AudioItem: on success the metadata goes to
 * Audio331046.handleTrackMetadata for that item, while format or HTTP errors store their message
 * in audio.lastBadHtml and other errors are ignored.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class ItemDownloadListener implements Downloader.ResultListener {
	
	final Audio331046 audio;
	final AudioItem item;
	
	ItemDownloadListener(Audio331046 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}	// ItemDownloadListener
	
	@Override
	public final void onResult(TrackMetadata metadata)
	{ Audio331046.handleTrackMetadata(audio, item, metadata); }

	@Override
	public final void onError(String message, int resultCode)
	{
		if(resultCode == Downloader.ERROR_FORMAT || resultCode == Downloader.ERROR_HTTP)
			audio.lastBadHtml = message;
	}	// onError

}	// ItemDownloadListener
