/*
 * Copies three tags out of a prepared retriever into final fields.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset track. A field is null when the track has no such tag.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	/** Reads the tags of the source the retriever was set to. */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
