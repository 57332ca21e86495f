/*
 * Declares the uri-keyed cache operations: lookups of an entry's state, paths and cached flag, and
 * setters that change them. A StatusListener hears about state changes.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.CacheItem.CacheState;

/**
 * <p>The audio cache: entries keyed by the uri of a remote track. Implemented by the in-memory
 * {@link AudioCacheMap} and by {@link AudioCacheService}, which forwards to its map.</p>
 */
public interface PlaylistLoadTask {
	CacheItem getItem(String uri);

	/**
	 * the folder of the cached files (not getCacheDir: AudioCacheService, a Context, already has
	 * File getCacheDir())
	 */
	String getCacheFolder();

	void setListener(StatusListener listener);

	/** set the playback position of the item */
	void setProgress(String uri, int progress);

	void setStatusAt(String uri, int progress, CacheState s);

	void setStatus(String uri, CacheState s);

	void setLocalPath(String uri, String path);

	void setCached(String uri, boolean is_cached);

	/**
	 * isKnown asks whether an entry exists at all, and isCached whether it holds a stored copy.
	 * The service test shows a new instance not knowing a uri until its saved cache is loaded.
	 */
	boolean isKnown(String uri);

	boolean isCached(String uri);

	CacheState getStatus(String uri);

	String getPath(String uri);

	String getTempPath(String uri);

	String generatePath(String uri);
}
