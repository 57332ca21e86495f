/*
 * Decides whether the on-disk track cache and automatic downloads may be used. All three checks
 * reduce to one test of external storage, so they switch on and off together.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.os.Environment;

/**
 * The conditions for caching remote tracks. The cache lives on external storage (see
 * {@link AudioCacheMap}), so it is usable only while that storage is mounted.
 */
public final class CacheSettings {

	/**
	 * @return true when the external storage holding the cache is mounted read/write
	 */
	public static boolean isCacheAvailable() {
		// Storage mounted read-only fails this test, so it counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return true when cached files can be kept and checked on disk
	 */
	public static boolean isCacheEnabled() {
		return isCacheAvailable();
	}

	/**
	 * @return true when queued downloads may be started by the playlist screens
	 */
	public static boolean isAutoDownloadEnabled() {
		return isCacheAvailable();
	}
}
