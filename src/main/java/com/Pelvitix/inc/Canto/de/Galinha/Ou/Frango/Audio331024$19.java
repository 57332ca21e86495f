package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Audio331024$19 implements Runnable {
	final Audio331024 outer;

	Audio331024$19(Audio331024 audio331024) {
		this.outer = audio331024;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
