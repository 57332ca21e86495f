/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the outer
 * activity.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331035$19
	implements Runnable {
	final Audio331035 outer;

	Audio331035$19(Audio331035 arg0) {
		outer = arg0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				       Toast.LENGTH_LONG).show();
	}
}
