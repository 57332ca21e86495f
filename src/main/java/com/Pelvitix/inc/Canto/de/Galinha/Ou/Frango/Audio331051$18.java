/*
 * Follows the same steps as the null-TrackInfo case of Audio331051$17: closes dialog 3, resets the
 * track fields, sets title and description from the item with the rest empty, scrolls to the top
 * and opens dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Fallback that fills the track fields with only title and description.
 */
final class Audio331051$18
  implements Runnable
{
  final Audio331051 activity;
  final AudioItem item;
  
  Audio331051$18(Audio331051 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio331051.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio331051.scrollTrackInfoToTop(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
