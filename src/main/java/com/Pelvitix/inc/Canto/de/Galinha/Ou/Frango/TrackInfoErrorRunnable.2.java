package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failed track-info lookup in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio331046 audio;
	
	TrackInfoErrorRunnable(Audio331046 _audio) {
		audio = _audio;
	}	// TrackInfoErrorRunnable

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	// run

}	// TrackInfoErrorRunnable
