/*
 * Background task that fills a TrackInfo from a MediaMetadataRetriever reading the asset
 * descriptor's byte range, and delivers the result on the main thread through onPostExecute.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the AssetFileDescriptor given to execute, which it
 * closes, and hands them to the listener; null when the asset can't be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		// Only the first descriptor is used; its offset and length limit reading to the asset's
		// own bytes inside the packaged file.
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The finally block hands the retriever to RemoteInfoTask.release and closes the
			// descriptor on both the success path and the failure path.
			RemoteInfoTask.release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// nothing left to read from it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
