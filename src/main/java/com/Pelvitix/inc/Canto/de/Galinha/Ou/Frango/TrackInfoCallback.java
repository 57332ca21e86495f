package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Title and URL always come from item. When trackInfo is null, artist, album and genre are
 * blanked. Dialog 3 is removed before dialog 2 is shown.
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
        Audio331026.access$5100( audio );
        
        audio.infoTitle = item.title;
        if( trackInfo != null ) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio331026.access$4900( audio );
        audio.showingTrackInfo = true;
        Audio331026.access$5300( audio );
        audio.showDialog( 2 );
    }
}
