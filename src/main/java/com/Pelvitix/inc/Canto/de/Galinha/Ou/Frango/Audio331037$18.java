package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Shows the track-info dialog for an item without any looked-up details: it removes dialog 3,
 * blanks artist, album, year and shoutcast, takes the title and description from the item, then
 * shows dialog 2.
 */
final class Audio331037$18 implements Runnable
{
    final Audio331037 activity;
    final AudioItem item;
    
    Audio331037$18( final Audio331037 activity, final AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }


	@Override
    public final void run()
    {
        activity.removeDialog( 3 );
        // The reset runs first, so any field not assigned below keeps its reset value.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.scrollTrackInfoToTop();
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
    }
}
