package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (Downloader, AssetInfoTask, RemoteInfoTask). A screen keeps the
 * running lookup in a field of this type so that closing the progress dialog or the screen can
 * cancel it with cancel(true); a cancelled lookup reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
