/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * outer object as the Context.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331042$19 implements Runnable {

	final Audio331042 outer;

	Audio331042$19(Audio331042 audio331042) {
		outer = audio331042;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
