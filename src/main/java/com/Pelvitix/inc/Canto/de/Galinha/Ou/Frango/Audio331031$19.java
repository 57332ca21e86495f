/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331031$19 implements Runnable {
  final Audio331031 owner;
  
  Audio331031$19(Audio331031 paramAudio331031) {
    this.owner = paramAudio331031;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
