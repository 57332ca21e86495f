/*
 * Passes a download result for one AudioItem to the activity: metadata goes to handleTrackMetadata
 * with that item, and on a format or HTTP error the returned text is kept in lastBadHtml.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class TrackInfoDownloadListener
    implements Downloader.ResultListener {
    final Audio331030 activity;
    final AudioItem item;
    TrackInfoDownloadListener(final Audio331030 activity, 
        final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onResult(final TrackMetadata metadata) {
        activity.handleTrackMetadata(item, metadata);
    }
    @Override
    public final void onError(
        final String badHtml,
        final int statusCode) {
        // Any other status code leaves lastBadHtml unchanged.
        switch (statusCode) {
        case Downloader.ERROR_FORMAT:
        case Downloader.ERROR_HTTP:
            activity.lastBadHtml = badHtml;
            break;
        default:
            break;
        }
    }
    
    
}
