/*
 * When run, removes the owner's dialog 3 and shows a toast saying the track info could not be
 * fetched.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
  final Audio331048 owner;
    
  TrackInfoFailedTask(Audio331048 audio) {
    this.owner = audio;
    
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
