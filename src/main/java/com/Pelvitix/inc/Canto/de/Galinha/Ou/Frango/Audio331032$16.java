/*
 * Receives the outcome of a Downloader request for one AudioItem on behalf of an Audio331032
 * activity.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331032$16 implements Downloader.ResultListener {
  Audio331032$16(Audio331032 value, AudioItem item) {
    this.activity = value;
    this.item = item;
  }
  
  /**
   * Hands the metadata, together with the captured activity and item, to the activity's static
   * handler.
   */
  @Override public final void onResult(TrackMetadata metadata) {
    Audio331032.handleTrackMetadata(activity, item, metadata);
  }
  
  @Override public final void onError(String sResult, int resultType) {
    switch (resultType) {
      // only result types -3 and -1 keep their message
      case Downloader.ERROR_FORMAT:
      case Downloader.ERROR_HTTP:
        activity.lastErrorHtml = sResult;
        
        break;
      // Any other result type is dropped, and lastErrorHtml keeps its earlier value.
      default:
        break;
    }
  }
  
  final Audio331032 activity;
  
  final AudioItem item;
}
