/*
 * Keeps one CacheItem record per uri. Readers such as getItem and isCached return a fresh empty
 * item for an unknown uri without storing it, while every setter goes through entry, which creates
 * and stores the item. setStatus is the only setter that notifies the StatusListener, and only
 * when the state really changes. One binary layout, written by writeTo and read by readFrom,
 * serves both the Parcel form and the file on disk, so the two methods must change together.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * <p>The in-memory audio cache: a map from the uri of a remote track to its {@link CacheItem},
 * and the folder the cached files go to. It is handed to {@link AudioCacheSaver} and back from
 * {@link AudioCacheLoader} as a Parcelable, and written to the cache file in the same form.</p>
 *
 * <p>The folder defaults to the app's cache folder on external storage (the folder
 * Context.getExternalCacheDir() names), which is known without a Context; a loaded map keeps the
 * folder it was saved with.</p>
 */
public class AudioCacheMap implements PlaylistLoadTask, Parcelable {
	/**
	 * A shared instance created with the default folder and no entries.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private String cacheDir;
	/**
	 * Not written by writeTo, so a map read back from a file or a parcel has no listener until
	 * setListener is called.
	 */
	private StatusListener listener;

	public AudioCacheMap() {
		cacheDir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango/cache/audio").getPath();
	}

	/**
	 * the entry of the uri, made when first written
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The empty item is not stored, so isKnown stays false for this uri.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return cacheDir;
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setStatusAt(String uri, int progress, CacheState s) {
		// Progress is stored first, so a listener that reads the map from onStatusChanged already
		// sees the new value.
		setProgress(uri, progress);
		setStatus(uri, s);
	}

	/**
	 * set the state of the item and tell the listener if it changed
	 */
	@Override
	public void setStatus(String uri, CacheState s) {
		CacheItem item = entry(uri);
		// Enum values are compared by identity; setting the same state again changes nothing and
		// sends no callback.
		if (item.state != s) {
			item.state = s;
			if (listener != null) {
				listener.onStatusChanged(uri, s);
			}
		}
	}

	@Override
	public void setLocalPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public void setCached(String uri, boolean is_cached) {
		entry(uri).cached = is_cached;
	}

	@Override
	public boolean isKnown(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	/**
	 * the file FileDownloader writes while downloading to the item's path
	 */
	@Override
	public String getTempPath(String uri) {
		// The suffix is appended to whatever getPath returns; for an unknown uri that is the empty
		// default path, giving the bare suffix.
		return getPath(uri) + FileDownloader.TEMP_SUFFIX;
	}

	/**
	 * a file in the cache folder named by a hash of the uri, keeping the extension of the uri's
	 * last path segment
	 */
	@Override
	public String generatePath(String uri) {
		String segment = Uri.parse(uri).getLastPathSegment();
		int dot = segment == null ? -1 : segment.lastIndexOf('.');
		String extension = dot < 0 ? "" : segment.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
		return new File(cacheDir, UUID.nameUUIDFromBytes(uri.getBytes()) + extension).getPath();
	}

	/**
	 * write the folder and the entries
	 */
	void writeTo(DataOutputStream out) throws IOException {
		// The layout is the folder, the entry count, then for each entry its uri, cached flag,
		// state name, path and progress; writeUTF throws on null, so every path and state must be
		// non-null.
		out.writeUTF(cacheDir);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
		}
	}

	/**
	 * read a map written by writeTo
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// The stored folder replaces the default set by the constructor.
		map.cacheDir = in.readUTF();
		// A zero or negative count reads no entries.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.entry(in.readUTF());
			item.cached = in.readBoolean();
			// valueOf throws IllegalArgumentException for a state name the enum lacks;
			// AudioCacheLoader catches this and reports ERROR.
			item.state = CacheState.valueOf(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// An IOException from writeTo, such as UTFDataFormatException for a string over 65535
			// encoded bytes, is rethrown unchecked because writeToParcel cannot throw checked
			// exceptions.
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				// Decodes the byte array written by writeToParcel with the same readFrom used for
				// the file.
				return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
