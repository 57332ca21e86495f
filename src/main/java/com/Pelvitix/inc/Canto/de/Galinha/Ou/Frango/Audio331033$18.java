/*
 * Shows track details for one AudioItem using only its title and description, leaving artist,
 * album, year and Shoutcast empty. It takes the same steps as Audio331033$17 does for a null
 * TrackInfo.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331033$18
  implements Runnable
{
  final Audio331033 owner;
  final AudioItem item;

  Audio331033$18(Audio331033 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio331033.resetTrackInfo(owner);
    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    Audio331033.scrollTrackInfoToTop(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
