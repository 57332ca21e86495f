/*
 * Receives the metadata download result for one AudioItem and hands it, with the owner and item,
 * to Audio331033.handleTrackMetadata. On a format or HTTP error it keeps the returned HTML in
 * owner.lastHtml; it ignores other error codes.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331033$16
  implements Downloader.ResultListener
{
  final Audio331033 owner;
  final AudioItem item;

  Audio331033$16(Audio331033 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata trackInfo)
  {
    Audio331033.handleTrackMetadata(owner, this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == Downloader.ERROR_FORMAT) || (code == Downloader.ERROR_HTTP))
      owner.lastHtml = html;
  }
}
