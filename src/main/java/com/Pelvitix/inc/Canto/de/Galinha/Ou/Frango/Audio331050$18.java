package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331050$18 implements Runnable {
    final Audio331050 this$0;
    final AudioItem val$item;

    Audio331050$18(Audio331050 activity, AudioItem audioItem) {
        this$0 = activity;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the dialog from the item alone, with no lookup.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.bindTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);

    }
}
