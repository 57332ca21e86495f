/*
 * Fills the owner's track fields when track info arrives and then shows the track dialog. Title
 * and description always come from the captured audio item, and shoutcast is always blank.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331040$17 implements TrackInfoListener
{
	Audio331040$17(Audio331040 father, AudioItem audio)
	{
		this.owner = father;
		this.audio = audio;
	}
	@Override
	final public void onTrackInfo(final TrackInfo info)
	{
		this.owner.removeDialog(3);
		Audio331040.resetTrackInfo(this.owner);
		this.owner.trackTitle = this.audio.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings.
		if (info != null)
		{
			this.owner.trackArtist = info.artist;
			this.owner.trackAlbum = info.album;
			this.owner.trackYear = info.year;
		}
		else
		{
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.audio.description;
		Audio331040.scrollTrackInfoToTop(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	private final Audio331040 owner;
	private final AudioItem audio;
}
