/*
 * Runnable that fills the activity's track info from an AudioItem alone, with its title and
 * description, and with artist, album, year and shoutcast set to "", then shows dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class ShowItemInfoTask implements Runnable {
    final Audio331030 activity;
    final AudioItem item;

    ShowItemInfoTask(final Audio331030 activity, 
        final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // This one displays the AudioItem title, with no info from a search.
        activity.trackTitle 
            = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast 
            = "";
        activity.trackDescription 
            = item.description;
        activity.scrollTrackInfoToTop();
        // Setting the flag before showDialog(2) means it is already true when the dialog is
        // requested.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
   
}
