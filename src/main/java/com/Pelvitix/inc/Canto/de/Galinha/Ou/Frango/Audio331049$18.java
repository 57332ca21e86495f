package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Opens the info dialog with only the item's title and description, and every other field blank.
 */
final class Audio331049$18 implements Runnable {

	final Audio331049 this$0;
	final AudioItem val$item;

	Audio331049$18(Audio331049 audio, AudioItem audioItem) {

    super();
    this.this$0 = audio;
    this.val$item = audioItem;

  }

	@Override
	public final void run() {

  	this$0.removeDialog(3);

  	Audio331049.access$5100(this$0);

    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio331049.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);

	}

}
