package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * <p>The player service. This file holds only the playback state enum that
 * {@link Playlist#playbackState} needs; the service branch writes the class itself.</p>
 */
public class AudioService {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}
}
