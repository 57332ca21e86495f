/*
 * Receives a Downloader result for one audio item: a result goes to the owner's showTrackInfo with
 * that item, and a format or HTTP error stores its message in the owner's lastBadHtml.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331050$16 implements Downloader.ResultListener {
    final Audio331050 owner;
    final AudioItem item;

    Audio331050$16(Audio331050 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        if (errorCode == Downloader.ERROR_FORMAT || errorCode == Downloader.ERROR_HTTP) {
            owner.lastBadHtml = errorMsg;
        }
    }
}
