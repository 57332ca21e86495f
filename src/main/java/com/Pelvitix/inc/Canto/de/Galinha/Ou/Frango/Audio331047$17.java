/*
 * Fills the activity's track-info fields from a lookup result and shows dialog 2, first removing
 * dialog 3 and resetting the old track info.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331047$17 implements TrackInfoListener {
    final Audio331047 outer;
    final AudioItem item;

    Audio331047$17(Audio331047 activity, AudioItem audioItem)  {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio331047.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Title and description always come from the item; artist, album and year come from
        // trackInfo when it exists.
        if (trackInfo != null)  {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null result still shows the dialog, with these fields blanked so no earlier
            // track's values remain.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio331047.scrollTrackInfoToTop(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
