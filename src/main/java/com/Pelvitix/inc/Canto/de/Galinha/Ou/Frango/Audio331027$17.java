/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo lookup, then removes
 * dialog 3 and shows dialog 2. Title and description come from the item, artist, album and year
 * come from the lookup, and the shoutcast field is always blanked.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class AudioItemTrackInfoListener implements com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.TrackInfoListener {
    private final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027 activity;
    private final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioItem item;
    AudioItemTrackInfoListener(final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027 audio331027, final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioItem audioItem) {
        super();
        activity = audio331027;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.TrackInfo info) {
        activity.removeDialog(3);
        com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null info still shows dialog 2, with the lookup fields set to empty strings, which
        // gives the same result as AudioItemTrackInfoFallback.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.scrollTrackInfoToTop(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
