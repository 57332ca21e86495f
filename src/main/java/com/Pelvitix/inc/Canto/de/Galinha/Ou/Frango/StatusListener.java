/*
 * Receives the uri of the changed entry and its new CacheState; registered through
 * PlaylistLoadTask.setListener.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.CacheItem.CacheState;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
	void onStatusChanged(String uri, CacheState s);
}
