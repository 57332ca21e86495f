/*
 * Fills the activity's track fields from delivered TrackInfo for one AudioItem, then replaces
 * dialog 3 with dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331036$17 implements TrackInfoListener {

	final AudioItem item;
	final Audio331036 activity;

	Audio331036$17(Audio331036 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		Audio331036.resetTrackInfo(this.activity);
		this.activity.trackTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		// Shoutcast is always blanked here, while the title and description come from the
		// AudioItem rather than from info.
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio331036.scrollTrackInfoToTop(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
