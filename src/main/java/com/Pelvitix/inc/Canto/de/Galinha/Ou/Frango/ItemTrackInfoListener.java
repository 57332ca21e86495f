/*
 * Fills the Audio331046 track-info fields for one item when TrackInfo arrives, then removes dialog
 * 3 and shows dialog 2. Title and description come from the item; artist, album and year come from
 * the info, or are blanked when it is null, and shoutcast is always blank.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class ItemTrackInfoListener implements TrackInfoListener {
	
	final Audio331046 audio;
	final AudioItem item;
	
	ItemTrackInfoListener(Audio331046 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}	// ItemTrackInfoListener

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio331046.resetTrackInfo(audio);
		audio.infoTitle = item.title;
		if(info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio331046.scrollTrackInfoToTop(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}	// onTrackInfo
		
}	// ItemTrackInfoListener
