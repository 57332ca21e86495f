/*
 * Removes dialog 3 on the owner, then shows a long toast reporting that track info could not be
 * fetched.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331040$19 implements Runnable
{
	Audio331040$19(Audio331040 father)
	{
		this.owner = father;
	}
	@Override
	final public void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	private final Audio331040 owner;
}
