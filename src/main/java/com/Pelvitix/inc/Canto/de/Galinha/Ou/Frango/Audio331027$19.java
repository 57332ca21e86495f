/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027 activity;
    TrackInfoErrorRunnable(final com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027 audio331027) {
        super();
        activity = audio331027;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
