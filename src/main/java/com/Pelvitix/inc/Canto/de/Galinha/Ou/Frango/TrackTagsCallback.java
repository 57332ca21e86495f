/*
 * Connects a tag lookup to Audio331048. It remembers which AudioItem was asked for, and when the
 * TrackInfo arrives it copies the item's fields and the tags into the owner's track-info fields,
 * then opens the details dialog.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class TrackTagsCallback implements TrackInfoListener {
  final Audio331048 owner;
  final AudioItem item;
    
  TrackTagsCallback(Audio331048 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
    
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Closes dialog 3 before opening dialog 2 with the details. A null trackInfo leaves artist,
    // album and year blank. Title and description always come from the item.
    this.owner.removeDialog(3);
    Audio331048.resetTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
    	// Tags can be null inside a non-null TrackInfo, so these fields may be null here, unlike
    	// the "" set when trackInfo itself is null.
    	this.owner.trackInfoArtist = trackInfo.artist;
    	this.owner.trackInfoAlbum = trackInfo.album;
    	this.owner.trackInfoYear = trackInfo.year;
    } else {
    	this.owner.trackInfoArtist = "";
    	this.owner.trackInfoAlbum = "";
    	this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio331048.scrollTrackInfoToTop(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }

}
