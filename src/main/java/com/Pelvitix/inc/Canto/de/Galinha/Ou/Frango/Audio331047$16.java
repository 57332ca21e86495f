/*
 * Forwards a download's results for one audio item back to the activity: metadata goes to
 * Audio331047.handleTrackMetadata, and only some error codes leave their message in
 * outer.lastErrorHtml.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331047$16 implements Downloader.ResultListener {
    final Audio331047 outer;
    final AudioItem item;

    Audio331047$16(Audio331047 activity, AudioItem audioItem)  {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        Audio331047.handleTrackMetadata(outer, item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -2, 0 and any unlisted code return without touching the activity; ERROR_FORMAT and
        // ERROR_HTTP fall out of the switch through their empty case and store the message.
        switch (code) {
            case -2:
            case 0:
            default:
                return;
            case Downloader.ERROR_FORMAT:
            case Downloader.ERROR_HTTP:
        }
        outer.lastErrorHtml = message;
    }
}
