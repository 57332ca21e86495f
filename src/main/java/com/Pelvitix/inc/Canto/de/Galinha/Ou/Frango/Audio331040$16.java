/*
 * Passes a downloader's result to the owner, which shows track info for the captured audio item;
 * on errors, only format and HTTP statuses store the returned text in the owner's lastBadHtml.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331040$16 implements Downloader.ResultListener
{
	Audio331040$16(Audio331040 father, AudioItem audio)
	{
		this.owner = father;
		this.audio = audio;
	}
	@Override
	final public void onResult(final TrackMetadata metadata)
	{
		this.owner.showTrackInfo(this.audio, metadata);
	}
	@Override
	final public void onError(final String html, final int status)
	{
		// Only these statuses keep the returned text
		switch (status)
		{
		case Downloader.ERROR_FORMAT:
		case Downloader.ERROR_HTTP:
			// Any other status leaves lastBadHtml unchanged.
			this.owner.lastBadHtml = html;
		}
	}
	private final Audio331040 owner;
	private final AudioItem audio;
}
