/*
 * Mutable record whose public fields AudioCacheMap reads and writes directly; the defaults
 * describe an uncached entry with an empty path and no progress.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * <p>One entry of the audio cache: whether the file of a remote track is cached, where it lives,
 * the state shown in the playlist row and the playback position.</p>
 */
public class CacheItem {

	/**
	 * The states of an entry: the download states set by AudioCacheService and the playback
	 * states set by the playlist screens.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean cached = false;
	public CacheState state = CacheState.NONE;
	/**
	 * Empty rather than null, which AudioCacheMap.writeTo needs because writeUTF rejects null.
	 */
	public String path = "";
	public int progress = 0;

	/**
	 * @return a new entry that is not cached and has no state
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
