/*
 * Track sources, each tied to the token used in the resources. fromToken maps a token back to its
 * source, and the two predicates split the remote sources into live streams and playlist files.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * <p>Where a track comes from: the type tokens of the screens' {@code R.array.Audio3310NN_track_types}
 * arrays. {@code m3u} and {@code pls} name a remote playlist file that the
 * {@link Playlist.PlaylistExpander} replaces by the tracks it lists; they never stay in a built
 * playlist.</p>
 */
public enum AudioSource {
	/** A file in assets/&lt;folder&gt;/; the item's uri is the file name inside the folder. */
	ASSET("asset"),
	/** A local file path. */
	FILE("file"),
	/** A remote file, which may be cached. */
	URL("url"),
	/** A remote live stream. */
	STREAM("stream"),
	/** A remote M3U playlist file. */
	M3U("m3u"),
	/** A remote PLS playlist file. */
	PLS("pls");

	/** The token used in the resource arrays and in the saved playlist file. */
	public final String token;

	AudioSource(String token) {
		this.token = token;
	}

	/**
	 * @return True for a live stream, which has no end and is never downloaded
	 */
	public boolean isLiveStream() {
		// Only STREAM: URL is remote as well, but it is a file with an end.
		return this == STREAM;
	}

	/**
	 * @return True for a remote playlist file that is expanded into tracks
	 */
	public boolean isPlaylistFile() {
		return this == M3U || this == PLS;
	}

	/**
	 * @param token Type token, as in the resource arrays (case and blanks ignored)
	 * @return The matching type, or null for an unknown token
	 */
	public static AudioSource fromToken(String token) {
		if (token != null) {
			for (AudioSource s : values()) {
				// The input is trimmed and compared ignoring case, so " Stream " matches STREAM;
				// the tokens are all distinct, so at most one constant matches.
				if (s.token.equalsIgnoreCase(token.trim())) {
					return s;
				}
			}
		}
		return null;
	}
}
