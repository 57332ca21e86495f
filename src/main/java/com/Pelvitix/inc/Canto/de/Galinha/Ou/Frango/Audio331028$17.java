package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331028$17 implements TrackInfoListener {
    final Audio331028 this$0;
    final AudioItem val$item;

    Audio331028$17(Audio331028 audio331028, AudioItem audioItem) {
        this.this$0 = audio331028;
        this.val$item = audioItem;
    }

    /**
     * Null track info still shows the dialog, with blank artist, album and year. The title and
     * description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio331028.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The views and showingTrackInfo are set before the dialog is shown, so it reads the new
        // values.
        Audio331028.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
