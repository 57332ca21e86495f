package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331040$16 implements Downloader.ResultListener
{
	Audio331040$16(Audio331040 father, AudioItem audio)
	{
		this.this$ = father;
		this.audio = audio;
	}
	@Override
	final public void onResult(final TrackMetadata metadata)
	{
		this.this$.showTrackInfo(this.audio, metadata);
	}
	@Override
	final public void onError(final String html, final int status)
	{
		// Only these statuses keep the returned text
		switch (status)
		{
		// Only statuses -3 and -1 store the returned text in lastBadHtml; any other failure leaves
		// it unchanged.
		case -3:
		case -1:
			this.this$.lastBadHtml = html;
		}
	}
	private final Audio331040 this$;
	private final AudioItem audio;
}
