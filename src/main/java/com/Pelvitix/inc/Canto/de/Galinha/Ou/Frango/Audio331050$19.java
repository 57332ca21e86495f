/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331050$19 implements Runnable {
    final Audio331050 owner;

    Audio331050$19(Audio331050 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
