package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Fills the outer track info fields and shows dialog 2. Null info leaves artist, album and year
 * empty rather than null.
 */
final class Audio331031$17 implements TrackInfoListener {
  final Audio331031 this$0;
  
  final AudioItem val$audio_item;
  
  Audio331031$17(Audio331031 paramAudio331031, AudioItem paramAudioItem) {
    this.this$0 = paramAudio331031;
    this.val$audio_item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    Audio331031.access$5100(this.this$0);
    this.this$0.trackInfoTitle = this.val$audio_item.title;
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    // Always cleared on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audio_item.description;
    Audio331031.access$4900(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
