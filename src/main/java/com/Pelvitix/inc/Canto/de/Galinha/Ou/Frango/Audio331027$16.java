/*
 * Receives the result of a Downloader request for one AudioItem on behalf of an Audio331027
 * activity. Metadata goes to the activity's static handleTrackMetadata, and messages from format
 * or HTTP errors are kept in its lastBadHtml field.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class AudioItemResultListener implements com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Downloader.ResultListener {
    private final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027 activity;
    private final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioItem item;
    AudioItemResultListener(final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027 audio331027, final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioItem audioItem) {
        super();
        activity = audio331027;
        item = audioItem;
    }
    @Override
    public final void onResult(final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.TrackMetadata result) {
        // The activity and item are passed along because handleTrackMetadata is static.
        com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.handleTrackMetadata(activity, item, result);
    }
    @Override
    public final void onError(final String message, final int code) {
        // Any other code is ignored and leaves lastBadHtml unchanged.
        switch (code) {
            // Both codes share one branch, so the latest such message overwrites any earlier one.
            case Downloader.ERROR_FORMAT:
            case Downloader.ERROR_HTTP:
                activity.lastBadHtml = message;
                break;
        }
    }
}
