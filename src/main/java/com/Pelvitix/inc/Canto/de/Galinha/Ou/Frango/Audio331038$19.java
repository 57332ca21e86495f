/*
 * Removes dialog 3 on the owner Audio331038 and shows a long toast with the
 * unable_to_get_track_info string instead.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331038$19 implements Runnable {
    final Audio331038 owner;

    Audio331038$19(final Audio331038 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        final Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
