package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331033$17
  implements TrackInfoListener
{
  final Audio331033 this$0;
  final AudioItem val$item;

  Audio331033$17(Audio331033 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audio331033.access$5100(this$0);
    this$0.trackInfoTitle = this.val$item.title;
    // A null result still opens the dialog. Artist, album and year are blanked so values from an
    // earlier item do not show.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$item.description;
    Audio331033.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
