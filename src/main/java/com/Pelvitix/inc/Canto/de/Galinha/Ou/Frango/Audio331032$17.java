/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo lookup and then shows
 * the track-info dialog.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331032$17 implements TrackInfoListener {
  Audio331032$17(Audio331032 value, AudioItem item) {
    this.activity = value;
    this.item = item;
  }
  
  @Override public final void onTrackInfo(TrackInfo trackInfo) {
    // close the "please wait" dialog
    activity.removeDialog(3);
    
    Audio331032.resetTrackInfo(activity);
    
    // Title and description always come from the item, whether or not the lookup returned data.
    activity.trackInfoTitle = item.title;
    
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      
      activity.trackInfoAlbum = trackInfo.album;
      
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      
      activity.trackInfoAlbum = "";
      
      activity.trackInfoYear = "";
    }
    
    activity.trackInfoShoutcast = "";
    
    activity.trackInfoDescription = item.description;
    
    Audio331032.scrollTrackInfoToTop(activity);
    
    // The flag is set before showDialog, so the dialog builder sees that track info is being
    // shown.
    activity.showingTrackInfo = true;
    
    // show the track info dialog
    activity.showDialog(2);
  }
  
  final Audio331032 activity;
  
  final AudioItem item;
}
