/*
 * Shows the track-info dialog for an item that has only its own title and description, with every
 * looked-up field blank.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331032$18 implements Runnable {
  Audio331032$18(Audio331032 value, AudioItem item) {
    this.activity = value;
    this.item = item;
  }
  
  public final void run() {
    // close the "please wait" dialog
    activity.removeDialog(3);
    
    // The fields are cleared explicitly after the reset, so the dialog always shows empty artist,
    // album, year and shoutcast values.
    Audio331032.resetTrackInfo(activity);
    
    activity.trackInfoTitle = item.title;
    
    activity.trackInfoArtist = "";
    
    activity.trackInfoAlbum = "";
    
    activity.trackInfoYear = "";
    
    activity.trackInfoShoutcast = "";
    
    activity.trackInfoDescription = item.description;
    
    Audio331032.scrollTrackInfoToTop(activity);
    
    activity.showingTrackInfo = true;
    
    // show the track info dialog
    activity.showDialog(2);
  }
  
  final Audio331032 activity;
  
  final AudioItem item;
}
