/*
 * When track info for one item arrives, removes dialog 3, fills the outer screen's track-info
 * fields from the item and the info, scrolls the track info to the top, then shows dialog 2.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331045$17 implements TrackInfoListener {

    final Audio331045 outer;
    final AudioItem item;
    
    Audio331045$17(Audio331045 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio331045.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With no info, artist, album and year become empty strings; title and description always
        // come from the item, and the shoutcast field is always cleared.
        if(info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio331045.scrollTrackInfoToTop(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
    
}
