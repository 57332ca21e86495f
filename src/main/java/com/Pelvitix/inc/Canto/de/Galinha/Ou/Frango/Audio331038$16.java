/*
 * Receives a Downloader result for one AudioItem and hands it to its Audio331038 owner: a result
 * is shown through showTrackInfo, a format or HTTP error stores the returned HTML in
 * owner.lastHtml, and any other error code is ignored.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331038$16 implements Downloader.ResultListener {
    final Audio331038 owner;
    final AudioItem item;

    Audio331038$16(final Audio331038 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int httpStatus) {
        switch (httpStatus) {
            case Downloader.ERROR_FORMAT:
                /* Intentional fall through */
            case Downloader.ERROR_HTTP:
                owner.lastHtml = html;
                break;
            default:
                return;
        }
    }
}
