/*
 * Puts one AudioItem's track details into the owner and shows dialog 2 after removing dialog 3.
 * The title and description come from the item. Artist, album and year come from the TrackInfo, or
 * are empty strings when it is null, and the Shoutcast field is always cleared.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331033$17
  implements TrackInfoListener
{
  final Audio331033 owner;
  final AudioItem item;

  Audio331033$17(Audio331033 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    // Every field is reset and then set again, so no value from an earlier track remains.
    Audio331033.resetTrackInfo(owner);
    owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    Audio331033.scrollTrackInfoToTop(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
