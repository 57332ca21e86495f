/*
 * Closes the wait dialog and shows a long toast saying the track info could not be fetched.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331032$19 implements Runnable {
  Audio331032$19(Audio331032 value) {
    this.activity = value;
  }
  
  public final void run() {
    // close the "please wait" dialog
    activity.removeDialog(3);
    
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  final Audio331032 activity;
}
