package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

// Displays error if track info cannot be fetched.
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio331034 owner;
	
	TrackInfoErrorRunnable(Audio331034 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 2 is never shown on this path. A long toast is the only report of the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
