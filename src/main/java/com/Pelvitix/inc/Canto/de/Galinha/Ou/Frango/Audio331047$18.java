/*
 * Shows the track-info dialog from the item alone, with the same steps as Audio331047$17 but no
 * lookup result.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331047$18 implements Runnable {
    final Audio331047 outer;
    final AudioItem item;

    Audio331047$18(Audio331047 activity, AudioItem audioItem)  {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio331047.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always blank, so only the item's title and
        // description appear.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio331047.scrollTrackInfoToTop(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
