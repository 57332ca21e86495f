/*
 * Removes dialog 3 from the outer activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331043$19 implements Runnable {
	final Audio331043 outer;
	Audio331043$19(Audio331043 outer1)
	{
		outer = outer1;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
