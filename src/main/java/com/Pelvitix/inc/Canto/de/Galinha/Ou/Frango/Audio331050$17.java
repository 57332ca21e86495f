package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331050$17 implements TrackInfoListener {
    final Audio331050 this$0;
    final AudioItem val$item;

    Audio331050$17(Audio331050 activity, AudioItem audioItem) {
        this$0 = activity;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before showing dialog 2. A null trackInfo leaves artist, album and year
        // blank, while the title and description always come from the item.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.bindTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);

    }
}
