package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331033$18
  implements Runnable
{
  final Audio331033 this$0;
  final AudioItem val$item;

  Audio331033$18(Audio331033 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio331033.access$5100(this$0);
    this$0.trackInfoTitle = this.val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$item.description;
    Audio331033.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
