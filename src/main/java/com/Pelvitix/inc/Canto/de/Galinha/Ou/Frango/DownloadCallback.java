/*
 * Routes one item's download outcome: metadata goes to Audio331026.handleTrackMetadata with the
 * stored audio and item, a format or HTTP error stores its text in lastBadHtml, and other error
 * codes are ignored.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class DownloadCallback implements Downloader.ResultListener {
    final Audio331026 audio;
    final AudioItem item;

    DownloadCallback( Audio331026 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult( TrackMetadata trackMetadata ) {
        Audio331026.handleTrackMetadata( audio, item, trackMetadata );
    }

    @Override
    public final void onError( String result, int resultCode ) {
        if( resultCode == Downloader.ERROR_FORMAT || resultCode == Downloader.ERROR_HTTP ) {
            audio.lastBadHtml = result;
        }
    }
}
