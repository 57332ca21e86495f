package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class AudioItemTrackInfoListener implements com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.TrackInfoListener {
    private final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027 activity;
    private final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioItem item;
    AudioItemTrackInfoListener(final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027 audio331027, final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioItem audioItem) {
        super();
        activity = audio331027;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.TrackInfo info) {
        activity.removeDialog(3);
        com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.resetTrackInfo(activity);
        activity.trackTitle = item.title;
        if (info != null) {
            activity.artist = info.artist;
            activity.album = info.album;
            activity.genre = info.genre;
        }
        else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.publisher = "";
        activity.trackUrl = item.url;
        com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.applyTrackFields(activity);
        activity.infoLoaded = true;
        com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.releaseTrackResources(activity);
        activity.showDialog(2);
    }
}
