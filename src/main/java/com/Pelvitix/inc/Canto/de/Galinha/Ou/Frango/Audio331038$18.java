/*
 * Fills the owner's track-info fields with the item's title and description and blank artist,
 * album, year and shoutcast values, then removes dialog 3 and shows dialog 2, in the same steps as
 * Audio331038$17 when it gets no track info.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331038$18 implements Runnable {
    final Audio331038 owner;
    final AudioItem item;

    Audio331038$18(final Audio331038 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist  = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
