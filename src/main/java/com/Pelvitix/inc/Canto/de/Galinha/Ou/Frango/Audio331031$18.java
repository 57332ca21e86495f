/*
 * Shows dialog 2 for an item with only its title and description, leaving artist, album, year and
 * trackInfoShoutcast empty. It takes the same steps as the TrackInfoListener gets with null info.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331031$18 implements Runnable {
  final Audio331031 owner;
  
  final AudioItem item;
  
  Audio331031$18(Audio331031 paramAudio331031, AudioItem paramAudioItem) {
    this.owner = paramAudio331031;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio331031.resetTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio331031.scrollTrackInfoToTop(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
