/*
 * Runnable that gives the same track-info display Audio331045$17 gives for a null info: title and
 * description from the item, artist, album, year and shoutcast empty, and dialog 2 shown after
 * dialog 3 is removed.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331045$18 implements Runnable {

    final Audio331045 outer;
    final AudioItem item;

    Audio331045$18(Audio331045 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio331045.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio331045.scrollTrackInfoToTop(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}
