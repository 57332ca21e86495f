/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331029$19 implements Runnable{

    final Audio331029 ctx;
    
    Audio331029$19(final Audio331029 ctx) {
        this.ctx = ctx;
    }
    
    @Override
    public final void run() {
        ctx.removeDialog(3);
        Toast.makeText(ctx, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
