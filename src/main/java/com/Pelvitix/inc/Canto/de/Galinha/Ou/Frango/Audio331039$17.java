/*
 * Fills the activity's track info fields for one item, then removes dialog 3 and shows dialog 2.
 * Title and description always come from the item. Artist, album and year come from the result, or
 * are set to empty strings when it is null.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331039_17 implements TrackInfoListener{
    final Audio331039 activity;
    final AudioItem item;

    Audio331039_17(Audio331039 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
	    activity.removeDialog(3);
	
	    activity.resetTrackInfo();
        
        activity.trackInfoTitle = item.title;
        
        if(trackInfo!=null){
    		activity.trackInfoArtist = trackInfo.artist;
    		activity.trackInfoAlbum = trackInfo.album;
    		activity.trackInfoYear = trackInfo.year;
        }else{
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        
    	// The Shoutcast field is cleared on both branches.
    	activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;

	    activity.scrollTrackInfoToTop();
	    
		activity.showingTrackInfo = true;
	
		activity.showDialog(2);
	}
}
