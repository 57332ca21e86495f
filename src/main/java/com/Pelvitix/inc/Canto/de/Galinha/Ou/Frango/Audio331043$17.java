package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

// fills the track info dialog with the received track info
final class Audio331043$17 implements TrackInfoListener {
	final Audio331043 outer;
	final AudioItem item;

	Audio331043$17(Audio331043 outer1, AudioItem item1)
	{
		outer = outer1;
		item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		if (trackInfo != null)
		{
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
		}
		else
		{
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
		}
		// All fields are assigned before the scroll is reset and dialog 2 is shown.
		outer.scrollTrackInfoToTop();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
