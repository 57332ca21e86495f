/*
 * Relays a Downloader result for one AudioItem back to its Audio331044 activity: metadata goes to
 * Audio331044.handleTrackMetadata, and error text is kept only for HTTP or format errors.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331044$16 implements Downloader.ResultListener
{
    Audio331044$16(Audio331044 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        Audio331044.handleTrackMetadata(outer, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // For ERROR_HTTP and ERROR_FORMAT the message s overwrites lastBadHtml; any other error
        // code is ignored.
        switch(i)
        {
        default:
            return;

        case Downloader.ERROR_HTTP: 
        case Downloader.ERROR_FORMAT: 
            outer.lastBadHtml = s;
            break;
        }
    }

    final Audio331044 outer;
    final AudioItem item;
}
