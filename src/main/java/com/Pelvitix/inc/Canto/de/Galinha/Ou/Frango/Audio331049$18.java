/*
 * Shows dialog 2 for the captured item with only its title and description, blanking artist,
 * album, year and shoutcast fields after removing dialog 3.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331049$18 implements Runnable {

	final Audio331049 owner;
	final AudioItem item;

	Audio331049$18(Audio331049 audio, AudioItem audioItem) {

    super();
    this.owner = audio;
    this.item = audioItem;

  }

	@Override
	public final void run() {

  	owner.removeDialog(3);

  	Audio331049.resetTrackInfo(owner);

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio331049.scrollTrackInfoToTop(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);

	}

}
