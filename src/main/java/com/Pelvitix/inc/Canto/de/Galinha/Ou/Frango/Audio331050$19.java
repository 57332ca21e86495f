package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331050$19 implements Runnable {
    final Audio331050 this$0;

    Audio331050$19(Audio331050 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows the failure text for Toast.LENGTH_LONG, whose value is 1.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
