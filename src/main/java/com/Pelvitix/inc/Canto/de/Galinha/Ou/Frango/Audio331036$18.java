/*
 * Runnable that opens dialog 2 for one AudioItem without fetched track info. It removes dialog 3,
 * resets the activity's track fields and fills only the title and description.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331036$18 implements Runnable {

	final AudioItem item;
	final Audio331036 activity;

	Audio331036$18(Audio331036 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio331036.resetTrackInfo(this.activity);
		this.activity.trackTitle = this.item.title;
		// These empty values match what the listener path sets when its info is null.
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio331036.scrollTrackInfoToTop(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
