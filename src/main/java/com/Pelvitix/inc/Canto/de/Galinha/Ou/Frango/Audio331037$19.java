package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the Context.
 */
final class Audio331037$19 implements Runnable
{
    final Audio331037 activity;
    
    Audio331037$19( final Audio331037 activity )
    {
        this.activity = activity;
    }

    
	@Override
    public final void run()
    {
        this.activity.removeDialog( 3 );
        Toast.makeText( this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
