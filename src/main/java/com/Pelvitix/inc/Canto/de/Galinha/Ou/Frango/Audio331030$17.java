package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class TrackInfoLoadListener implements
    TrackInfoListener {
    final Audio331030 activity;
    final AudioItem item;

    TrackInfoLoadListener(final Audio331030 activity, 
        final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * The fields are filled before the backup, so it uses this item's values. With no track
     * info, artist, album and year are cleared to "".
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackTitle 
            = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast 
            = "";
        activity.trackDescription 
            = item.description;
        activity.scrollTrackInfoToTop();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
