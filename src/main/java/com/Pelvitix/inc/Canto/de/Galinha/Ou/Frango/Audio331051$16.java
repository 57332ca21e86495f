/*
 * Forwards download results for one item to the activity: metadata goes to
 * Audio331051.handleTrackMetadata, and for format or HTTP errors the error text is kept in the
 * activity's lastBadHtml field.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331051$16
  implements Downloader.ResultListener
{
  final Audio331051 activity;
  final AudioItem item;
  
  Audio331051$16(Audio331051 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata paramTrackMetadata)
  {
    Audio331051.handleTrackMetadata(this.activity, this.item, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Any other error code is ignored.
    if ((paramInt == Downloader.ERROR_FORMAT) || (paramInt == Downloader.ERROR_HTTP)) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
