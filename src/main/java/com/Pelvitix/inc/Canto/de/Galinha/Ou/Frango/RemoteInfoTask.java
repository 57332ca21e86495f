/*
 * Runs a MediaMetadataRetriever off the main thread and hands the TrackInfo to the listener in
 * onPostExecute, on the main thread. The retriever is released in every case, after TrackInfo has
 * copied its tags.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from the file path or URL given to execute and hands them to the
 * listener; null when the track can't be read.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A URL needs the header map; a path is opened by the retriever in this process, which
			// can read the app's own files.
			String source = sources[0];
			if (source.startsWith("http://") || source.startsWith("https://")) {
				retriever.setDataSource(source, new HashMap<String, String>());
			} else {
				retriever.setDataSource(source);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	/**
	 * AsyncTask skips this for a cancelled task, so the listener then hears nothing.
	 */
	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}

	/** Frees the retriever, also for AssetInfoTask. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// already freed
		}
	}
}
