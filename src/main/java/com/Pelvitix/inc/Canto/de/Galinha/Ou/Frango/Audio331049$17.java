/*
 * Fills the owner's track-info fields for the captured item from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331049$17 implements TrackInfoListener {

	final Audio331049 owner;
	final AudioItem item;
	
	Audio331049$17(Audio331049 audio, AudioItem audioItem) {
		
    super();
    this.owner = audio;
    this.item = audioItem;
    
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
		
  	owner.removeDialog(3);

  	Audio331049.resetTrackInfo(owner);

  	owner.trackInfoTitle = this.item.title;
  	
  	// A null result blanks artist, album and year, while title and description still come from the
  	// item.
  	if ( null!=trackInfo ) {
  		
    	owner.trackInfoArtist = trackInfo.artist;
    	owner.trackInfoAlbum = trackInfo.album;
    	owner.trackInfoYear = trackInfo.year;
    	
  	}
  	else {
  		
    	// nullify content detail fields
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	
  	}
  	
  	owner.trackInfoShoutcast = "";
  	owner.trackInfoDescription = this.item.description;
  	Audio331049.scrollTrackInfoToTop(owner);
  	owner.showingTrackInfo = true;
  	owner.showDialog(2);
  	
	}

}
