/*
 * Value object for a track, passed between the service and the screens as a Parcelable. A track is
 * identified by its uri plus its type, as isSameAs and areSame use them, so the same uri under a
 * different source counts as a different track. The parcel order is uri, title, description, type
 * name, artist, album, year, and createFromParcel reads the values back in that order.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>One track of a playlist. An asset track's uri is the file name inside the playlist's
 * {@link Playlist#folder}; a file track's uri is a local path; url and stream tracks have an
 * http(s) uri.</p>
 */
public class AudioItem implements Parcelable {

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public AudioSource type;

	/**
	 * @param uri File name (asset), path (file) or URL (url, stream)
	 * @param title Title shown in the list
	 * @param description Description shown under the title
	 * @param type Where the track comes from
	 */
	public AudioItem(String uri, String title, String description, AudioSource type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		// The tag fields start as empty strings, not null; the constructor has no parameters for
		// them.
		this.artist = "";
		this.album = "";
		this.year = "";
	}

	/**
	 * @return A blank item (a local file with no path), standing for "no track"
	 */
	public static AudioItem empty() {
		// FILE with an empty uri, so isRemote and isCacheable are both false for it.
		return new AudioItem("", "", "", AudioSource.FILE);
	}

	public boolean isAsset() {
		return type == AudioSource.ASSET;
	}

	/**
	 * @return True for a remote track (url or stream), neither an asset nor a local file. Callers
	 *         add {@code !type.isLiveStream()} before they download.
	 */
	public boolean isCacheable() {
		return type == AudioSource.URL || type == AudioSource.STREAM;
	}

	/**
	 * @return True if the uri is an http(s) address worth sharing
	 */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * @param other Item to compare with, may be null
	 * @return True if other is the same track: same uri and same type
	 */
	public boolean isSameAs(AudioItem other) {
		// A null uri never matches, not even another null uri.
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	/**
	 * @return True if both are the same track; false if either is null
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// A null type is written as a null string and read back as null; otherwise valueOf on the
		// written name restores the constant.
		out.writeString(type != null ? type.name() : null);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String type = in.readString();
			AudioItem item = new AudioItem(uri, title, description,
			        type != null ? AudioSource.valueOf(type) : null);
			// The tags are set after construction because the constructor sets them to empty
			// strings; the read order matches writeToParcel.
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
