/*
 * Closes dialog 3 and reports in a toast that the track info could not be obtained.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331028$19 implements Runnable {
    final Audio331028 owner;

    Audio331028$19(Audio331028 audio331028) {
        this.owner = audio331028;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
