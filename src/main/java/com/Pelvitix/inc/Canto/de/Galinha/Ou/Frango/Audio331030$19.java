/*
 * Runnable that removes dialog 3 and shows a long toast saying that the track info could not be
 * obtained.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio331030 activity;

    UnableToGetInfoTask(final Audio331030 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(
            activity, 
            R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG)
        .show();
    }
}
