package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Shows the item's title and description with every other track field blank.
 */
final class Audio331028$18 implements Runnable {
    final Audio331028 this$0;
    final AudioItem val$item;

    Audio331028$18(Audio331028 audio331028, AudioItem audioItem) {
        this.this$0 = audio331028;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio331028.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio331028.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
