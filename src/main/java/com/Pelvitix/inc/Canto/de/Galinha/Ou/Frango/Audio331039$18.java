/*
 * Shows track info for an item when no lookup result is available. It removes dialog 3, resets the
 * fields, and takes title and description from the item. It clears artist, album, year and
 * Shoutcast, scrolls to the top, marks info as showing and opens dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331039_18  implements Runnable{
        final Audio331039 activity;
        final AudioItem item;

        Audio331039_18(Audio331039 activity, AudioItem item){
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run(){
        			activity.removeDialog(3);

        			activity.resetTrackInfo();
        			
        	        activity.trackInfoTitle = item.title;
        	        activity.trackInfoArtist = "";
        	        activity.trackInfoAlbum = "";
        	    	activity.trackInfoYear = "";
        	    	activity.trackInfoShoutcast = "";
        	        
        	        activity.trackInfoDescription = item.description;
        	
        	        activity.scrollTrackInfoToTop();
        	        
        	        activity.showingTrackInfo = true;
        			activity.showDialog(2);
        }
}
