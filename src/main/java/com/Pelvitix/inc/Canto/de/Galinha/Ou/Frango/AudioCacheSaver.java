/*
 * IntentService counterpart of AudioCacheLoader: it writes the map in the writeTo layout so that
 * readFrom can load it back, then broadcasts the outcome together with the filename. Opening the
 * FileOutputStream replaces any earlier file, and the stream is closed in finally even when
 * writing fails.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>Writes the AudioCacheMap of the extra AUDIO_CACHE to the file named by the extra FILENAME in
 * the app's files folder, and answers with the AudioCacheSaver broadcast SAVED or ERROR (extra
 * FILENAME).</p>
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		String result = "SAVED";
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(new File(getFilesDir(), filename))));
			try {
				cache.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Only IOException is caught; the broadcast action ends in SAVED or ERROR depending on
			// it.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
