/*
 * Handles one AudioItem's metadata download: a result goes with the owner and item to
 * Audio331048.showTrackInfo, and format or HTTP errors store the failed URL on the owner.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class TrackDownloadCallback implements Downloader.ResultListener {
  final Audio331048 owner;
  final AudioItem item;
    
  TrackDownloadCallback(Audio331048 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
    
  }
  
  @Override
  public final void onResult(TrackMetadata metadata) {
    Audio331048.showTrackInfo(this.owner, this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int code) {
    // Other error codes are ignored and leave lastFailedUrl unchanged.
    switch (code) {
    case Downloader.ERROR_FORMAT:
    case Downloader.ERROR_HTTP:
      this.owner.lastFailedUrl = url;
      break;
    }
    
  }
}
