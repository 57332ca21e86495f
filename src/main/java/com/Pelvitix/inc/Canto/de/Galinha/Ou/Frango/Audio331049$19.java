package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio331049$19 implements Runnable {

	final Audio331049 this$0;
	
	
	Audio331049$19(Audio331049 audio) {
		
    super();
    this.this$0 = audio;
    
  }

  @Override
  public final void run() {
		
  	this$0.removeDialog(3);
  	
  	Toast.makeText(this$0, R.string.unable_to_get_track_info, 
  			Toast.LENGTH_LONG).show();

		
	}

}
