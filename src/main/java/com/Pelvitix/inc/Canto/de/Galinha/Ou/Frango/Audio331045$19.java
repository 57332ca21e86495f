/*
 * Runnable that removes dialog 3 on the outer screen and shows the unable_to_get_track_info string
 * as a toast.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331045$19 implements Runnable {

    final Audio331045 outer;
    
    Audio331045$19(Audio331045 audio) {
        super();
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

}
