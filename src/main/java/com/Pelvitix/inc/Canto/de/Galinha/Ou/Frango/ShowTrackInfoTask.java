package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Same as TrackInfoCallback with no track info: only title and description are filled, the rest
 * blank, then dialog 2 is shown.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio331026 audio;
    final AudioItem item;

    ShowTrackInfoTask( Audio331026 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog( 3 );
        Audio331026.resetTrackInfo( audio );
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio331026.scrollTrackInfoToTop( audio );
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
