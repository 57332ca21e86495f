/*
 * Shows track info for one item: closes dialog 3, resets the activity's track fields, fills them
 * from the item and the received TrackInfo, scrolls the view to the top, then opens dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331051$17
  implements TrackInfoListener
{
  final Audio331051 activity;
  final AudioItem item;
  
  Audio331051$17(Audio331051 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio331051.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null TrackInfo leaves artist, album and year as empty strings, giving the same fields as
    // Audio331051$18.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared whether or not TrackInfo arrived.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio331051.scrollTrackInfoToTop(this.activity);
    // Set only after every field is filled and scrollTrackInfoToTop has run, just before showing
    // dialog 2.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
