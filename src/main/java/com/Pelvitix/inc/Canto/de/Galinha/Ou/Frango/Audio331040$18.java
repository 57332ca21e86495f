package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331040$18 implements Runnable
{
	Audio331040$18(Audio331040 father, AudioItem audio)
	{
		this.this$ = father;
		this.audio = audio;
	}
	@Override
	final public void run()
	{
		// Same fields as the info listener, but artist, album, year and shoutcast are always
		// empty.
		this.this$.removeDialog(3);
		Audio331040.resetTrackInfo(this.this$);
		this.this$.trackTitle = this.audio.title;
		this.this$.trackArtist = "";
		this.this$.trackAlbum = "";
		this.this$.trackYear = "";
		this.this$.trackShoutcast = "";
		this.this$.trackDescription = this.audio.description;
		Audio331040.bindTrackInfo(this.this$);
		this.this$.showingTrackInfo = true;
		this.this$.showDialog(2);
	}
	private final Audio331040 this$;
	private final AudioItem audio;
}
