package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio331031$19 implements Runnable {
  final Audio331031 this$0;
  
  Audio331031$19(Audio331031 paramAudio331031) {
    this.this$0 = paramAudio331031;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
