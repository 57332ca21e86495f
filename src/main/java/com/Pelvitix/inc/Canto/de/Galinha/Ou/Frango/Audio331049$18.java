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

  	Audio331049.access$5300(this$0);

    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audio331049.access$4900(this$0);
    this$0.showingInfoDialog = true;
    this$0.showDialog(2);

	}

}
