package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/* Shows the track info dialog without track metadata. */
final class Audio331035$18
	implements Runnable {
	final Audio331035 outer;
	final AudioItem item;

	Audio331035$18(Audio331035 arg0, AudioItem audioItem) {
		outer = arg0;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissTrackInfoDialog();
		// Unlike the track info listener, refreshDisplay here runs before the fields are reset and
		// infoLoaded is set.
		outer.refreshDisplay();
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.lyrics = "";
		outer.artwork = item.artwork;
		outer.updateTrackViews();
		outer.infoLoaded = true;
		outer.showDialog(2);
	}
}
