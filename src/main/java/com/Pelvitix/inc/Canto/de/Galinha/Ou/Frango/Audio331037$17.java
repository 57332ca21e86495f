package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Fills the activity's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * The title and description come from the item, and artist, album and year come from trackInfo.
 */
final class Audio331037$17 implements TrackInfoListener {

// Instance references

	final Audio331037 activity;
	final AudioItem item;
	
// Constructor
	
	Audio331037$17( final Audio331037 activity, final AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}
	
// Event handler interface methods; see interface description for details

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo ) {
		this.activity.removeDialog( 3 );
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with those three fields blank.
		if ( trackInfo != null ) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared in both cases, because this path has no stream data.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		this.activity.scrollTrackInfoToTop();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog( 2 );
	}
}
