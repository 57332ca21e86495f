package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Title and description always come from item. When trackInfo is null, artist, album and year
 * are blanked. Dialog 3 is removed before dialog 2 is shown.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio331026 audio;
    final AudioItem item;

    TrackInfoCallback( Audio331026 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo ) {
        audio.removeDialog( 3 );
        Audio331026.resetTrackInfo( audio );
        
        audio.trackInfoTitle = item.title;
        if( trackInfo != null ) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio331026.scrollTrackInfoToTop( audio );
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
