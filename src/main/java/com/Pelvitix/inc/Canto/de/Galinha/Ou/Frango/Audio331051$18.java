package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Fallback that fills the track fields with only title and path.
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
    Audio331051.access$5100(this.activity);
    // Here access$5300 runs before the fields are filled and before trackInfoReady is set.
    Audio331051.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Audio331051.access$4900(this.activity);
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
