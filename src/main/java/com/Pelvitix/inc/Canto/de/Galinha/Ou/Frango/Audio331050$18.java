/*
 * Shows dialog 2 for one audio item with only its title and description, the same result $17 gives
 * for a null TrackInfo.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331050$18 implements Runnable {
    final Audio331050 owner;
    final AudioItem item;

    Audio331050$18(Audio331050 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the dialog from the item alone, with no lookup.
        owner.removeDialog(3);
        // resetTrackInfo runs before the fields are set, so only the title and description carry
        // values into the dialog.
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }
}
