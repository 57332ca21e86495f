/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331033$19
  implements Runnable
{
  final Audio331033 owner;

  Audio331033$19(Audio331033 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
