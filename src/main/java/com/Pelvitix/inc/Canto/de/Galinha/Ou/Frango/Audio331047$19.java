/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331047$19 implements Runnable {
    final Audio331047 outer;

    Audio331047$19(Audio331047 activity)  {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
