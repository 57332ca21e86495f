/*
 * Receives the download result for one AudioItem and passes its metadata to the activity's track
 * info display. On HTTP or format errors it keeps the returned text in activity.lastBadHtml, and
 * it ignores other error codes.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331039_16  implements Downloader.ResultListener{
    final Audio331039 activity;
    final AudioItem item;

    Audio331039_16(Audio331039 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata){
	    activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String resultText, int errorCode){
		if (errorCode == Downloader.ERROR_HTTP || errorCode == Downloader.ERROR_FORMAT)
			activity.lastBadHtml = resultText;
	}
}
