/*
 * Fills the owner's track-info fields when track info arrives for an item, removes dialog 3,
 * scrolls the info to the top and shows dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331031$17 implements TrackInfoListener {
  final Audio331031 owner;
  
  final AudioItem item;
  
  Audio331031$17(Audio331031 paramAudio331031, AudioItem paramAudioItem) {
    this.owner = paramAudio331031;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.owner.removeDialog(3);
    Audio331031.resetTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // Title and description always come from the item; artist, album and year come from the
    // received info, or are empty strings when it is null.
    if (paramTrackInfo != null) {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    } 
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio331031.scrollTrackInfoToTop(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
