/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331051$19
  implements Runnable
{
  final Audio331051 activity;
  
  Audio331051$19(Audio331051 paramAudio)
  {
    this.activity = paramAudio;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The literal 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
