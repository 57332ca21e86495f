/*
 * Removes dialog 3 from audio and shows a long toast with the unable_to_get_track_info string.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio331026 audio;

    TrackInfoErrorTask( Audio331026 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog( 3 );
        Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
