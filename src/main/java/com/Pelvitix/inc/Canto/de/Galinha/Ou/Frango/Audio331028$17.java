/*
 * Fills the owner's track-info fields for one item from a TrackInfo lookup, then closes dialog 3
 * and opens dialog 2 to show them.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331028$17 implements TrackInfoListener {
    final Audio331028 owner;
    final AudioItem item;

    Audio331028$17(Audio331028 audio331028, AudioItem audioItem) {
        this.owner = audio331028;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio331028.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo gives a blank artist, album and year, so the dialog still shows the
        // item's own title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the lookup returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views and showingTrackInfo are set before the dialog is shown, so it reads the new
        // values.
        Audio331028.scrollTrackInfoToTop(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
