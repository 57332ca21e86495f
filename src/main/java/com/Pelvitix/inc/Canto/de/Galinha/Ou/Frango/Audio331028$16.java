/*
 * Handles the downloader's outcome for one audio item. Metadata goes, with the item, to the
 * owner's showTrackInfo, and the error text for a format or HTTP failure is stored on the owner.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331028$16 implements Downloader.ResultListener {
    final Audio331028 owner;
    final AudioItem item;

    Audio331028$16(Audio331028 audio331028, AudioItem audioItem) {
        this.owner = audio331028;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        Audio331028.showTrackInfo(this.owner, this.item, trackMetadata);
    }

    @Override
    public final void onError(String string, int n) {
        // Other error codes are ignored, so lastBadHtml keeps its previous value.
        if (n == Downloader.ERROR_FORMAT || n == Downloader.ERROR_HTTP) {
            this.owner.lastBadHtml = string;
            return;
        }
    }
}
