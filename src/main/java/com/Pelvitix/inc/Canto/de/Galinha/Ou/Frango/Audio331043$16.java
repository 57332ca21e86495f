package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Passes the metadata found for an AudioItem on to the activity and keeps
 * the message of errors -3 and -1.
 */
final class Audio331043$16 implements Downloader.ResultListener {
	final Audio331043 outer;
	final AudioItem item;

	Audio331043$16(Audio331043 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		outer.handleTrackMetadata(item, trackMetadata);
	}

	/**
	 * Only codes -3 and -1 keep the message in lastBadHtml; other codes leave the earlier value as
	 * it was.
	 */
	@Override
	public final void onError(String string, int i)
	{
		switch (i)
		{
			case Downloader.ERROR_FORMAT:
			case Downloader.ERROR_HTTP:
				outer.lastBadHtml = string;
				break;
		}
	}
}
