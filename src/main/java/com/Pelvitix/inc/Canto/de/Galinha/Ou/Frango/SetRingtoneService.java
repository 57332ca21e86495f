/*
 * Handles each request on the IntentService worker thread, one at a time. copySound writes the
 * bytes to public storage, register turns the file into a MediaStore content uri, and that uri
 * becomes the system default. The steps must run in this order because each needs the previous
 * result. A failure in any step skips the rest and the RINGTONE_SET broadcast.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * the RingtoneManager types): copies its sound into the matching shared folder, registers the copy
 * with the MediaStore and sets it as the default of that type. Broadcasts RINGTONE_SET, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// Without the extra, the request is treated as TYPE_RINGTONE.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		try {
			// A missing AUDIO_ITEM extra leaves item null. The NullPointerException that follows
			// is a RuntimeException, so it too ends in ERROR.
			File file = copySound(item, intent.getStringExtra(AUDIO_FOLDER), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
			sendBroadcast(new Intent(RINGTONE_SET));
		}
		catch (IOException | RuntimeException e) {
			// A RuntimeException is mostly the SecurityException of a missing WRITE_SETTINGS grant.
			sendBroadcast(new Intent(ERROR));
		}
	}

	/** Copies the track's sound (asset, file or URL) into the shared folder of the type. */
	private File copySound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm goes to the ringtones folder. For example, 2
		// picks DIRECTORY_NOTIFICATIONS, 4 picks DIRECTORY_ALARMS, and 1 or 7 pick
		// DIRECTORY_RINGTONES.
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
				(type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, ((name != null) && (name.length() > 0)) ? name : "sound");
		// The stream is opened before the try, so when opening fails nothing needs closing and the
		// IOException goes straight to onHandleIntent.
		InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, item.uri)) :
				item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);

		try {
			// The result of mkdirs is not checked. A folder that could not be made shows up as the
			// FileNotFoundException from FileOutputStream.
			dir.mkdirs();
			OutputStream out = new FileOutputStream(file);

			// The nested finally blocks close out before in, and each stream is closed even when
			// the copy throws.
			try {
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}

		return file;
	}

	/** Registers the copy with the MediaStore as a sound of the type, replacing an earlier entry. */
	private Uri register(File file, String title, int type) throws IOException {
		String path = file.getAbsolutePath();
		// The MIME type comes from the file's extension; when that gives nothing, audio/mpeg is
		// assumed.
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		// Exactly one of the three flags is true for types 1, 2 and 4.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// Removing any row with the same path first stops repeated runs for the same file name
		// from adding duplicate rows.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = resolver.insert(table, values);

		// insert returns null when the provider refuses the row; this IOException turns that into
		// an ERROR broadcast.
		if (uri == null) {
			throw new IOException(path);
		}

		return uri;
	}
}
