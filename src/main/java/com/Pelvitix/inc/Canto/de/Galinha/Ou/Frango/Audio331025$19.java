package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

/**
 * Internal class to encapsulate functionality necessary to indicate that
 * we couldn't download track info.
 */
final class Audio331025$19
		implements Runnable {

	/**
	 * Used when track info could not be fetched.
	 */
	final Audio331025 owner;

	Audio331025$19(Audio331025 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
