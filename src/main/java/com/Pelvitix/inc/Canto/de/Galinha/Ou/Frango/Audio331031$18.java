package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Shows only the item's title and description, clearing the other fields so nothing from an
 * earlier track stays.
 */
final class Audio331031$18 implements Runnable {
  final Audio331031 this$0;
  
  final AudioItem val$audio_item;
  
  Audio331031$18(Audio331031 paramAudio331031, AudioItem paramAudioItem) {
    this.this$0 = paramAudio331031;
    this.val$audio_item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio331031.access$5100(this.this$0);
    this.this$0.trackInfoTitle = this.val$audio_item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audio_item.description;
    Audio331031.access$4900(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
