package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Passes the metadata, together with the captured item, back to the outer Audio331031.
 */
final class Audio331031$16 implements Downloader.ResultListener {
  final Audio331031 this$0;
  
  final AudioItem val$audio_item;
  
  Audio331031$16(Audio331031 paramAudio331031, AudioItem paramAudioItem) {
    this.this$0 = paramAudio331031;
    this.val$audio_item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only the error codes -3 and -1 keep the received text
    if (paramInt == -3 || paramInt == -1)
      this.this$0.lastBadHtml = paramString; 
  }
  
  @Override
  public final void onResult(TrackMetadata paramTrackMetadata) {
    Audio331031.access$3100(this.this$0, this.val$audio_item, paramTrackMetadata);
  }
}
