package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Shows dialog 2 with only the title and description of ai. All other track info fields are
 * cleared first, so values from an earlier track are not shown.
 */
final class Audio331024$18 implements Runnable {

	Audio331024$18(Audio331024 audio331024, AudioItem audioitem) {
		this$0 = audio331024;
		ai = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio331024.access$5100(this$0);
		this$0.trackInfoTitle = ai.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = ai.description;
		Audio331024.access$4900(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio331024 this$0;
	final AudioItem	ai;
}
