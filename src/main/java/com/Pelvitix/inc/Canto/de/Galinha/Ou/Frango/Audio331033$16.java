package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331033$16
  implements StreamInfoTask.DownloadListener
{
  final Audio331033 this$0;
  final AudioItem val$item;

  Audio331033$16(Audio331033 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 trackInfo)
  {
    Audio331033.access$3100(this$0, this.val$item, trackInfo);
  }

  @Override
  public final void onFailed(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML. Any other failure leaves lastHtml unchanged.
    if ((code == -3) || (code == -1))
      this$0.lastHtml = html;
  }
}
