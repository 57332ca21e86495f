/*
 * IntentService that turns a filename extra into the AudioCacheMap saved by AudioCacheSaver and
 * returns it by broadcast; requests are handled one at a time on its worker thread. The broadcast
 * starts out as LOADED and is switched to ERROR only if reading throws. FILENAME is added in both
 * cases, so receivers can match the answer to their request.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * <p>Reads the AudioCacheMap from the file named by the extra FILENAME in the app's files folder
 * and answers with the AudioCacheLoader broadcast LOADED (extras FILENAME and AUDIO_CACHE) or
 * ERROR (extra FILENAME). A file not written yet loads as a new, empty cache.</p>
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		File file = new File(getFilesDir(), filename);
		Intent broadcast = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap cache = new AudioCacheMap();
			// A missing file keeps the new default map, so a first launch gets an empty cache with
			// the default folder rather than an error.
			if (file.exists()) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					cache = AudioCacheMap.readFrom(in);
				} finally {
					in.close();
				}
			}
			broadcast.putExtra(EXTRA + "AUDIO_CACHE", cache);
		} catch (IOException | IllegalArgumentException e) {
			/* unreadable, or a state this version does not know */
			broadcast.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
