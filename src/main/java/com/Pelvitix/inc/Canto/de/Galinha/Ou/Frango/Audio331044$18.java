/*
 * Shows dialog 2 for one AudioItem without any track info: the same steps as Audio331044$17, with
 * only the title and description filled from the item and artist, album, year and shoutcast set to
 * empty strings.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331044$18
    implements Runnable
{

    Audio331044$18(Audio331044 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio331044.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        Audio331044 descriptionTarget = outer;
        String description = item.description;
        descriptionTarget.trackInfoDescription = description;
        Audio331044.scrollTrackInfoToTop(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio331044 outer;
    final AudioItem item;
}
