package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

// shows the track info dialog with only the item's own title and description
final class Audio331043$18 implements Runnable {
	final Audio331043 outer;
	final AudioItem item;
	Audio331043$18(Audio331043 outer1, AudioItem item1)
	{
		outer = outer1;
		item = item1;
	}

	@Override
	public final void run()
	{
		// Gives the same result as the null-info case of the track info listener.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.scrollTrackInfoToTop();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
