/*
 * Receives track info for one AudioItem and fills the Audio331044 track-info fields before showing
 * dialog 2. The title and description always come from the item, artist, album and year come from
 * the TrackInfo when one arrives, and the shoutcast field is always cleared.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331044$17
    implements TrackInfoListener
{

    Audio331044$17(Audio331044 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and resetTrackInfo is called before any field is written.
        outer.removeDialog(3);
        Audio331044.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo is allowed; the three fields then become empty strings.
        if(trackinfo != null)
        {
            Audio331044 artistTarget = outer;
            String artist = trackinfo.artist;
            artistTarget.trackInfoArtist = artist;
            Audio331044 albumTarget = outer;
            String album = trackinfo.album;
            albumTarget.trackInfoAlbum = album;
            Audio331044 yearTarget = outer;
            String year = trackinfo.year;
            yearTarget.trackInfoYear = year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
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
