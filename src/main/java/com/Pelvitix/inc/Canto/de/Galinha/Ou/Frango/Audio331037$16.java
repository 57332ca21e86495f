/*
 * Receives a Downloader result for one AudioItem: metadata goes to the activity's
 * handleTrackMetadata together with that item, while format and HTTP errors keep the returned html
 * in activity.lastBadHtml.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331037$16 implements Downloader.ResultListener {

// Instance references

	final Audio331037 activity;
	final AudioItem item;
	
// Constructor
	
	Audio331037$16( final Audio331037 activity, final AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}
	
// Event handler interface methods; see interface description for details

	@Override
	public final void onResult( final TrackMetadata metadata ) {
		this.activity.handleTrackMetadata( this.item, metadata );
	}
	
	@Override
	public final void onError( final String html, final int status ) {
		// Any other error status is ignored.
		switch ( status ) {
			case Downloader.ERROR_FORMAT:
			case Downloader.ERROR_HTTP: {
				this.activity.lastBadHtml = html;
				break;
			}
		}
	}
}
