/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the owner.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331049$19 implements Runnable {

	final Audio331049 owner;
	
	
	Audio331049$19(Audio331049 audio) {
		
    super();
    this.owner = audio;
    
  }

  @Override
  public final void run() {
		
  	owner.removeDialog(3);
  	
  	Toast.makeText(owner, R.string.unable_to_get_track_info, 
  			Toast.LENGTH_LONG).show();

		
	}

}
