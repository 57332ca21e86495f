/*
 * Looks up a stream server's listener counts and current song in the background and hands the
 * result to a listener. doInBackground records the url and an error code in fields. onPostExecute
 * reads those fields to choose between onError followed by an empty result, or a plain onResult.
 * Every call of onPostExecute therefore ends in exactly one onResult.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the "/7.html" status page of a live stream's server, for the stream url given to
 * execute. The page's body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title
 * (the title may hold commas), for example "3,1,10,100,5,128,Artist - Song, Live".
 *
 * On the main thread the listener gets onResult with the parsed numbers. A page it can't use is
 * reported first with onError(url, code), url being the stream url the task was given (the screens
 * keep it as their "LastBad7Html" and skip the lookup for it next time), then with
 * onResult(TrackMetadata.empty()) so that the screen shows the item without stream data. Codes:
 * ERROR_HTTP (-1) the server can't be reached or answers other than 200; ERROR_FORMAT (-3) the
 * page is not a status line. A cancelled task reports nothing.
 */
final class Downloader extends TrackInfoTask<String, TrackMetadata> {
	static final int ERROR_HTTP = -1;
	static final int ERROR_FORMAT = -3;

	/** Receives the result of a Downloader on the main thread. */
	interface ResultListener {
		void onResult(TrackMetadata trackMetadata);

		void onError(String html, int code);
	}

	private final ResultListener listener;
	/**
	 * Set at the start of doInBackground and read in onPostExecute, so onError names the stream
	 * url, not the status page url.
	 */
	private String url;
	/**
	 * Meaningful only when the result is null; otherwise it stays 0.
	 */
	private int errorCode;

	Downloader(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// Shoutcast servers send the stream itself, not the page, to clients that are no browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any answer other than 200, redirects included, counts as ERROR_HTTP, and the body is
			// not read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_HTTP;
				return null;
			}
			TrackMetadata metadata = parse(read(connection.getInputStream()));
			if (metadata == null) {
				errorCode = ERROR_FORMAT;
			}
			return metadata;
		} catch (IOException e) {
			errorCode = ERROR_HTTP;
			return null;
		} finally {
			// Runs on every path, including the early return for a bad status.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			listener.onError(url, errorCode);
			metadata = TrackMetadata.empty();
		}
		listener.onResult(metadata);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The page's text without tags, split at the first six commas; null unless the first six
	 * parts are numbers.
	 */
	private static TrackMetadata parse(String page) {
		// Strips tags, even those spanning lines, then splits into at most seven parts, so commas
		// in the title stay in the last part. "3,1,10,100,5,128,Artist - Song, Live" gives six
		// numbers and the title "Artist - Song, Live".
		String[] parts = page.replaceAll("(?s)<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas means this is not a status line, and doInBackground turns the null
		// into ERROR_FORMAT.
		if (parts.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], parts[6].trim());
	}
}
