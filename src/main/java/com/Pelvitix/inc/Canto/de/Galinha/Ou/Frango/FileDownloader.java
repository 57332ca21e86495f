/*
 * Handles download requests one at a time on the IntentService worker thread and reports progress
 * with broadcasts that carry the source uri and target path. Cancellation works through shared
 * state. onStartCommand runs on the main thread as a CANCEL intent arrives and marks the uri in
 * the synchronized set. The copy loop checks that set between buffers, and the mark is removed
 * when the queued CANCEL intent itself is handled.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * <p>Downloads the file at the extra FROM_URI to the extra TO_PATH, one intent after another, and
 * answers with the FileDownloader broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 * The file is written beside its path with {@link #TEMP_SUFFIX} and renamed when complete, so a
 * file at the path is always whole. A download whose content type is listed in the extra
 * UNACCEPTABLE_MIME_TYPES (an error page, say) is refused. The action CANCEL stops the download
 * of its FROM_URI.</p>
 */
public class FileDownloader extends IntentService {
	static final String TEMP_SUFFIX = ".tmp";
	private static final String ACTION_CANCEL = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.broadcast.";
	private static final String EXTRA = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.";

	/** uris whose download is to stop; a CANCEL intent marks its uri and, handled in turn, clears it */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * mark a cancelled uri at once, before the queue reaches the CANCEL intent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The mark must be set here, because onHandleIntent would see the CANCEL only after
			// the download it targets had finished.
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Removing the mark lets a later request for the same uri download again. A CANCEL for
			// a uri that is not downloading only adds its mark and then removes it.
			cancelled.remove(from);
			return;
		}
		String to = intent.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(to);
		// One DOWNLOADED intent serves both the already-present case and a finished download, and
		// it carries the caller's AUTOPLAY flag back.
		Intent done = result("DOWNLOADED", from, to);
		done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// Without OVERWRITE an existing file counts as done and no request is made. Because writes
		// go through a temp file and a rename, an existing file is a complete one.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			sendBroadcast(done);
			return;
		}
		sendBroadcast(result("DOWNLOADING", from, to));
		File temp = new File(to + TEMP_SUFFIX);
		try {
			URLConnection connection = new URL(from).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
				}
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lower-cased, so "Text/HTML; charset=UTF-8" matches
			// a listed "text/html".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException(type);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				// The cancel check comes after each read, so a cancel takes effect within one
				// buffer. The partial temp file is deleted, and CANCELLED is sent instead of
				// DOWNLOADED.
				for (int n; (n = in.read(buffer)) > 0;) {
					if (cancelled.contains(from)) {
						out.close();
						temp.delete();
						sendBroadcast(result("CANCELLED", from, to));
						return;
					}
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// If the rename fails, the catch below deletes the temp file and sends ERROR, so no
			// partial file is left at the path.
			if (!temp.renameTo(file)) {
				throw new IOException(to);
			}
			sendBroadcast(done);
		} catch (IOException e) {
			temp.delete();
			Intent error = result("ERROR", from, to);
			// The message combines the uri with the exception text, which is the HTTP status, the
			// refused content type or the target path.
			error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download_file, from, e.getMessage()));
			sendBroadcast(error);
		}
	}

	/**
	 * a FileDownloader broadcast about the download from one uri to one path
	 */
	private static Intent result(String name, String from, String to) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", from);
		intent.putExtra(EXTRA + "TO_PATH", to);
		return intent;
	}
}
