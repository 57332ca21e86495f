package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331049$17 implements TrackInfoListener {

	final Audio331049 this$0;
	final AudioItem val$item;
	
	Audio331049$17(Audio331049 audio, AudioItem audioItem) {
		
    super();
    this.this$0 = audio;
    this.val$item = audioItem;
    
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
		
  	// Dialog 3 is removed before dialog 2 opens with the details.
  	this$0.removeDialog(3);

  	Audio331049.access$5100(this$0);

  	this$0.trackInfoTitle = this.val$item.title;
  	
  	// Without track info, artist, album and year are blanked so that values from a previous item
  	// never show.
  	if ( null!=trackInfo ) {
  		
    	this$0.trackInfoArtist = trackInfo.artist;
    	this$0.trackInfoAlbum = trackInfo.album;
    	this$0.trackInfoYear = trackInfo.year;
    	
  	}
  	else {
  		
    	// nullify content detail fields
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	
  	}
  	
  	// The comment is always cleared. Title and description always come from the item.
  	this$0.trackInfoShoutcast = "";
  	this$0.trackInfoDescription = this.val$item.description;
  	Audio331049.access$4900(this$0);
  	this$0.showingTrackInfo = true;
  	this$0.showDialog(2);
  	
	}

}
