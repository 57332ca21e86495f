/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

final class Audio331039_19  implements Runnable{
    final Audio331039 activity;

    Audio331039_19(Audio331039 activity){
        this.activity = activity;
    }

    @Override
    public final void run(){
    	activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
    }
}
