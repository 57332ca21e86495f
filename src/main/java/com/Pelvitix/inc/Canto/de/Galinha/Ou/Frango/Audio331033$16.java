package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331033$16
  implements Downloader.ResultListener
{
  final Audio331033 this$0;
  final AudioItem val$item;

  Audio331033$16(Audio331033 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onResult(TrackMetadata trackInfo)
  {
    Audio331033.access$3100(this$0, this.val$item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML. Any other failure leaves lastHtml unchanged.
    if ((code == -3) || (code == -1))
      this$0.lastHtml = html;
  }
}
