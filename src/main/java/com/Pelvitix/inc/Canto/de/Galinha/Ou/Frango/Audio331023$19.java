/*
 * Removes dialog 3 on the owner and shows a toast saying track info is unavailable.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331023$19 implements Runnable {
	final Audio331023 owner;

	Audio331023$19(Audio331023 audio331023) {
		owner = audio331023;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
