/*
 * An immutable holder of one parsed stream status, with all values fixed at construction.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * A live stream's status as its server's "/7.html" page gives it. status is 1 while a source
 * feeds the stream, 0 otherwise. The screens compare with empty() by reference.
 */
final class TrackMetadata {
	/**
	 * equals is not overridden, so another instance built with zeros and "" is never empty(),
	 * whether compared with == or equals. Code that means "no data" must return empty() itself.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that stands for "no stream data". */
	static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song now playing, "" when the server names none. */
	String getSongTitle() {
		return songTitle;
	}
}
