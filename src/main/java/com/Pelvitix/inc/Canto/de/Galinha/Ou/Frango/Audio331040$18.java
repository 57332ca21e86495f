package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331040$18 implements Runnable
{
	Audio331040$18(Audio331040 father, AudioItem audio)
	{
		this.owner = father;
		this.audio = audio;
	}
	@Override
	final public void run()
	{
		// Same fields as the info listener, but artist, album, year and shoutcast are always
		// empty.
		this.owner.removeDialog(3);
		Audio331040.resetTrackInfo(this.owner);
		this.owner.trackTitle = this.audio.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.audio.description;
		Audio331040.scrollTrackInfoToTop(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	private final Audio331040 owner;
	private final AudioItem audio;
}
