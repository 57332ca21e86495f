package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Shows dialog 2 with only title and description, leaving no fetched details. Fields are blanked so a
 * previous item's data never shows.
 */
final class ShowItemInfoRunnable implements Runnable {
	
	final Audio331046 audio;
	final AudioItem item;
	
	ShowItemInfoRunnable(Audio331046 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}	// ShowItemInfoRunnable

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio331046.resetTrackInfo(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio331046.scrollTrackInfoToTop(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}	// run

}	// ShowItemInfoRunnable
