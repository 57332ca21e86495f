/*
 * Shows the track-info dialog for one item with only its title and description, clearing the
 * artist, album, year and shoutcast fields. The result is the same as the null-TrackInfo case in
 * Audio331028$17.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class Audio331028$18 implements Runnable {
    final Audio331028 owner;
    final AudioItem item;

    Audio331028$18(Audio331028 audio331028, AudioItem audioItem) {
        this.owner = audio331028;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio331028.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio331028.scrollTrackInfoToTop(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
