package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

/**
 * Drops dialog 3 and reports that track info could not be fetched.
 */
final class Audio331028$19 implements Runnable {
    final Audio331028 this$0;

    Audio331028$19(Audio331028 audio331028) {
        this.this$0 = audio331028;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
