package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331050$16 implements Downloader.ResultListener {
    final Audio331050 this$0;
    final AudioItem val$item;

    Audio331050$16(Audio331050 activity, AudioItem audioItem) {
        this$0 = activity;
        val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only error codes -1 and -3 keep the message in lastBadHtml. Every other code is dropped
        // silently.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = errorMsg;
        }
    }
}
