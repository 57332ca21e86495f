package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331036$18 implements Runnable {

	final AudioItem val$item;
	final Audio331036 activity;

	Audio331036$18(Audio331036 activity, AudioItem item) {
		this.activity = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// This matches the track-info callback when info is missing: artist, album, year and
		// shoutcast are cleared, and title and description come from the item.
		this.activity.removeDialog(3);
		Audio331036.access$5100(this.activity);
		this.activity.trackTitle = this.val$item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.val$item.description;
		Audio331036.access$4900(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
