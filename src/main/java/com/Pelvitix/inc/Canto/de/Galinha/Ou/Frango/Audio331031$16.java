/*
 * Receives the Downloader result for one AudioItem: metadata goes to the owning Audio331031
 * through handleTrackMetadata, and for two error codes the received text is stored in
 * owner.lastBadHtml.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331031$16 implements Downloader.ResultListener {
  final Audio331031 owner;
  
  final AudioItem item;
  
  Audio331031$16(Audio331031 paramAudio331031, AudioItem paramAudioItem) {
    this.owner = paramAudio331031;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only the error codes -3 and -1 keep the received text
    if (paramInt == Downloader.ERROR_FORMAT || paramInt == Downloader.ERROR_HTTP)
      this.owner.lastBadHtml = paramString; 
  }
  
  @Override
  public final void onResult(TrackMetadata paramTrackMetadata) {
    Audio331031.handleTrackMetadata(this.owner, this.item, paramTrackMetadata);
  }
}
