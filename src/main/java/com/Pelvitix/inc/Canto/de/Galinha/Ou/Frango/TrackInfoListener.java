/*
 * A one-method callback; RemoteInfoTask calls it from onPostExecute and TrackTagsCallback
 * implements it.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Receives, on the main thread, the tags that an AssetInfoTask or a RemoteInfoTask read: null
 * when the track could not be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
