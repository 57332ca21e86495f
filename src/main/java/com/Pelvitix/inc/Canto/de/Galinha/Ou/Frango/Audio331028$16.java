package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Passes the download result for the captured item to showTrackInfo.
 */
final class Audio331028$16 implements Downloader.ResultListener {
    final Audio331028 this$0;
    final AudioItem val$item;

    Audio331028$16(Audio331028 audio331028, AudioItem audioItem) {
        this.this$0 = audio331028;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        Audio331028.showTrackInfo(this.this$0, this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; all other errors are
        // ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = string;
            return;
        }
    }
}
