package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331040$17 implements TrackInfoListener
{
	Audio331040$17(Audio331040 father, AudioItem audio)
	{
		this.this$ = father;
		this.audio = audio;
	}
	@Override
	final public void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.this$.removeDialog(3);
		Audio331040.resetTrackInfo(this.this$);
		// Title and description always come from the audio item; only artist, album and year
		// depend on info.
		this.this$.trackTitle = this.audio.title;
		if (info != null)
		{
			this.this$.trackArtist = info.artist;
			this.this$.trackAlbum = info.album;
			this.this$.trackYear = info.year;
		}
		else
		{
			// A null info gives empty strings, never null.
			this.this$.trackArtist = "";
			this.this$.trackAlbum = "";
			this.this$.trackYear = "";
		}
		this.this$.trackShoutcast = "";
		this.this$.trackDescription = this.audio.description;
		Audio331040.bindTrackInfo(this.this$);
		this.this$.showingTrackInfo = true;
		this.this$.showDialog(2);
	}
	private final Audio331040 this$;
	private final AudioItem audio;
}
