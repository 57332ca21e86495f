package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

// Displays error if track info cannot be fetched.
/**
 * Closes dialog 3 and reports the failed track-info lookup in a long toast. One copy serves the
 * screens whose helper sets name it (Audio331027, Audio331034, Audio331046).
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final AndromoActivity owner;
	
	TrackInfoErrorRunnable(AndromoActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 2 is never shown on this path. A long toast is the only report of the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
