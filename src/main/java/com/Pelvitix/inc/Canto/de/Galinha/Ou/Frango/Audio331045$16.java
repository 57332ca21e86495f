/*
 * Passes a downloader result for one AudioItem back to its Audio331045: metadata goes to
 * handleTrackMetadata, and the HTML of a format or HTTP error is kept in lastBadHtml.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331045$16 implements Downloader.ResultListener {

    final Audio331045 outer;
    final AudioItem item;

    Audio331045$16(Audio331045 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        Audio331045.handleTrackMetadata(this.outer, this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Any other error code returns early, leaving any earlier lastBadHtml in place.
        if(code != Downloader.ERROR_FORMAT) {
            if(code != Downloader.ERROR_HTTP) {
                return;
            }
        }

        this.outer.lastBadHtml = html;
    }

}
