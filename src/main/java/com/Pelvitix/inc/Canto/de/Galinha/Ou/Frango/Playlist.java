/*
 * Holds a playlist's tracks and the cursor that playback follows, and builds or restores
 * playlists. Playlist keeps tracks in display order and maps list indexes to play positions
 * through playPosition and indexAt. Those consult a lazily made shuffled order only in SHUFFLE
 * mode. PlaylistExpander gathers tracks from resource arrays, fetching remote m3u and pls files,
 * and its build copies the shared fields into a new Playlist under LOCK. PlaylistLoader writes a
 * playlist as JSON and reads one back, also creating it under LOCK, and readers on other threads
 * call prepare first.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>A screen's list of tracks with its current index and its repeat and shuffle modes. Tracks
 * keep the order of the resource arrays (the order shown); in {@link ShuffleMode#SHUFFLE} the
 * current index moves through a separate shuffled play order made by {@link #shuffle()}.</p>
 *
 * <p>A playlist is made by a {@link PlaylistExpander} (from the screen's resource arrays) or read
 * back by a {@link PlaylistLoader} (from the file the playlist manager saved).</p>
 */
public class Playlist extends PlaylistFields {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** How an expander treats remote playlist files: AUTOMATIC fetches and replaces them. */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the current index moves on: a user's Next (MANUAL) or the end of a track. */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/**
	 * Released by {@link PlaylistExpander#build()} and {@link PlaylistLoader#readPlaylist}, which
	 * run on the playlist manager's worker thread, and taken by {@link #prepare()}.
	 */
	private static final Object LOCK = new Object();
	private static final Random RANDOM = new Random();

	/** The playlist's path, e.g. "Audio331022/playlist_…": same id, same playlist. */
	public String id;
	/** Asset sub-folder of the tracks: asset path = folder + "/" + item.uri. */
	public String folder;
	/** Player state last copied from the service; saved by name with the screen's state. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * No method here changes this list after construction, so indexes stay stable while the play
	 * order changes.
	 */
	private final List<AudioItem> items;
	/**
	 * Play order in SHUFFLE mode: order[n] is the index of the n-th track to play. Made by
	 * {@link #shuffle()}, or when SHUFFLE mode first needs it (the mode may be set as a field).
	 */
	private int[] order;

	/**
	 * currentIndex starts at 0 for a non-empty list and -1 for an empty one. build and fromJson
	 * then overwrite it and check its range again.
	 */
	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.folder = folderOf(id);
		// Copied, so later additions to the expander's track list don't reach the playlist.
		this.items = new ArrayList<AudioItem>(items);
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size() {
		return items.size();
	}

	/**
	 * @return The track at index, or {@link AudioItem#empty()} for an index out of range
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : AudioItem.empty();
	}

	/**
	 * @return The index of the current track, -1 when there is none (an empty list, or the end
	 *         reached with RepeatMode.OFF)
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * @return The current track, or {@link AudioItem#empty()} when the current index is -1
	 */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * There is no range check. An out-of-range index acts as no current track in getCurrentItem,
	 * advance and previous. The shuffled order is not remade, so the new track keeps its old place
	 * in it.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/**
	 * @return Index of the first track that {@link AudioItem#isSameAs} item, or -1
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return Index of the first track whose uri equals uri, or -1
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Tracks with a null uri are skipped, so indexOfUri(null) always gives -1.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	/**
	 * @return The uri of the track at index (the cache key of a remote track), or null
	 */
	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * <p>Moves the current index to the next track in play order (the list order, or the
	 * shuffled order in SHUFFLE mode). After the last track RepeatMode.OFF gives -1 (no current
	 * track) and ALL_TRACKS wraps to the first. ONE_TRACK keeps the current track when it ended
	 * ({@link AdvanceReason#TRACK_ENDED}); a MANUAL advance under ONE_TRACK moves on and wraps like
	 * ALL_TRACKS. From -1 every mode starts again at the first track.</p>
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// When a track ended under ONE_TRACK, a valid current index stays put. From -1 the code
		// falls through and starts at the first track.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL
		        && isValidIndex(currentIndex)) {
			return;
		}
		// Example in SEQUENTIAL with 3 tracks at index 2: pos becomes 3, which is past the end, so
		// OFF gives -1 and ALL_TRACKS gives 0. From -1, playPosition gives -1, so pos 0 is the
		// first track.
		int pos = playPosition(currentIndex) + 1;
		if (pos >= items.size()) {
			pos = (repeatMode == RepeatMode.OFF) ? -1 : 0;
		}
		// In SHUFFLE the position is mapped back through the order, so the next track is
		// order[pos], not pos.
		currentIndex = (pos == -1) ? -1 : indexAt(pos);
	}

	/**
	 * <p>Moves the current index to the previous track in play order. At the first track
	 * RepeatMode.OFF stays there, ONE_TRACK and ALL_TRACKS wrap to the last. From -1 (the end
	 * reached) it goes to the last track.</p>
	 */
	public void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		int pos = playPosition(currentIndex) - 1;
		if (!isValidIndex(currentIndex)) {
			pos = items.size() - 1;
		} else if (pos < 0) {
			// Example under OFF at position 0: pos is -1, so it stays at 0. Under ONE_TRACK or
			// ALL_TRACKS it becomes size - 1.
			pos = (repeatMode == RepeatMode.OFF) ? 0 : items.size() - 1;
		}
		currentIndex = indexAt(pos);
	}

	/**
	 * <p>Makes a new random play order that starts with the current track, so the current track
	 * stays current and every other track follows once. The list order is unchanged.</p>
	 */
	public void shuffle() {
		// Every index except the current one is shuffled. With currentIndex -1 all indexes are
		// shuffled, and the order has no fixed first track.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest, RANDOM);
		// The array always has one slot per track: the valid current index plus the rest, or all
		// indexes. That is why indexAt can address every position.
		order = new int[items.size()];
		int n = 0;
		if (isValidIndex(currentIndex)) {
			order[n++] = currentIndex;
		}
		for (int i : rest) {
			order[n++] = i;
		}
	}

	/**
	 * @return True if other is the same playlist (same id), though maybe another instance
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * <p>Called before {@link #isEqualTo} when a screen compares its playlist with the service's:
	 * playlists are filled on the playlist manager's worker thread, and this lock makes their
	 * contents visible to the calling thread.</p>
	 */
	public static void prepare() {
		// Visibility covers only writes made before the other thread released LOCK. Fields changed
		// later without the lock are not covered.
		synchronized (LOCK) {
			// nothing more: taking the lock is the point
		}
	}

	/**
	 * @return True only if o is this very instance (the service already holds this list)
	 */
	public boolean isEqualTo(Object o) {
		return o == this;
	}

	/**
	 * @return True if other is this instance or holds the same tracks in the same play order
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int pos = 0; pos < size(); pos++) {
			// Walks each playlist along its own play order, so shuffled copies with different
			// orders differ. In SHUFFLE mode this may create either playlist's shuffled order if
			// it had none yet.
			if (!items.get(indexAt(pos)).isSameAs(other.items.get(other.indexAt(pos)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param context Context whose resources hold the arrays
	 * @param typesArr Track types array (R.array.Audio3310NN_track_types)
	 * @param filesArr Track files array (R.array.Audio3310NN_track_files)
	 * @return True if a track is a remote playlist file (m3u, pls) that needs expanding
	 */
	public static boolean isExpandable(Context context, int typesArr, int filesArr) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArr);
		String[] files = res.getStringArray(filesArr);
		for (int i = 0; i < files.length; i++) {
			// at gives "" for a missing type, so the file name decides, as in typeOf.
			if (typeOf(at(types, i), files[i]).isPlaylistFile()) {
				return true;
			}
		}
		return false;
	}

	/** Position of index in play order, -1 for an index out of range. */
	private int playPosition(int index) {
		// Outside SHUFFLE the play position is the index itself. An invalid index gives -1 in
		// every mode.
		if (!isValidIndex(index) || shuffleMode != ShuffleMode.SHUFFLE) {
			return isValidIndex(index) ? index : -1;
		}
		// The order holds every index exactly once, so a valid index is always found here.
		for (int pos = 0; pos < shuffledOrder().length; pos++) {
			if (order[pos] == index) {
				return pos;
			}
		}
		return -1;
	}

	/** Index of the track at position pos of the play order. */
	private int indexAt(int pos) {
		return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffledOrder()[pos] : pos;
	}

	private int[] shuffledOrder() {
		if (order == null) {
			shuffle();
		}
		return order;
	}

	/** The part of a playlist path before its first '/': "Audio331022/playlist_1" gives "Audio331022". */
	static String folderOf(String path) {
		if (path == null) {
			return null;
		}
		int slash = path.indexOf('/');
		// A path without '/' is its own folder, so "Audio331022" gives "Audio331022".
		return (slash >= 0) ? path.substring(0, slash) : path;
	}

	/**
	 * Type of a track from its token; a missing or unknown token is judged from the file: .m3u or
	 * .pls is that playlist type, http(s) is url, an absolute path is file, else asset.
	 */
	static AudioSource typeOf(String token, String file) {
		// A token that fromToken recognises wins over the file name. Only when it gives null is
		// the name inspected, lower-cased so that ".M3U" counts too.
		AudioSource type = AudioSource.fromToken(token);
		if (type == null) {
			String f = (file == null) ? "" : file.toLowerCase();
			if (f.endsWith(".m3u")) {
				type = AudioSource.M3U;
			} else if (f.endsWith(".pls")) {
				type = AudioSource.PLS;
			} else if (f.startsWith("http://") || f.startsWith("https://")) {
				type = AudioSource.URL;
			} else {
				// Example: "/sdcard/a.mp3" is FILE and "a.mp3" is ASSET. A ".m3u" name is M3U even
				// on a local path, because extensions are checked first.
				type = f.startsWith("/") ? AudioSource.FILE : AudioSource.ASSET;
			}
		}
		return type;
	}

	private static String at(String[] array, int i) {
		// A null array, an array that is too short or a null entry all give "", so the other
		// arrays may be shorter than files.
		return (array != null && i < array.length && array[i] != null) ? array[i] : "";
	}

	/** Copies every field of {@link PlaylistFields} from one object to another. */
	private static void copyFields(PlaylistFields from, PlaylistFields to) {
		try {
			for (Field f : fieldList()) {
				// Each reference field is copied as a reference, so the two objects share the same
				// values rather than copies of them.
				f.set(to, f.get(from));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Field> fieldList() {
		List<Field> list = new ArrayList<Field>();
		// Only fields declared in PlaylistFields are taken. Fields such as id, folder and path are
		// declared elsewhere and are handled separately.
		for (Field f : PlaylistFields.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
				list.add(f);
			}
		}
		return list;
	}

	/**
	 * <p>Builds a playlist from the four parallel track arrays of a screen (files, titles,
	 * descriptions, types). Each m3u or pls entry is fetched over HTTP and replaced by the tracks
	 * it lists; a listed track is a {@code stream} when the file gives its length as -1 or its
	 * URL path has no file extension (a radio server's mount point), else a {@code url}. The
	 * expansion runs on the caller's thread and can be cancelled from another thread.</p>
	 */
	public static class PlaylistExpander extends PlaylistFields {

		/** Playlist id, e.g. "Audio331022/playlist_…"; its folder is the part before '/'. */
		public String path;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * These flags and connection are volatile because cancel and the status getters are called
		 * from a different thread than the one running expand.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		/**
		 * Matches lines such as "File1=…", "Title1=…" and "Length1=-1" in any letter case. Group 2
		 * is the entry number.
		 */
		private static final Pattern PLS_LINE =
		        Pattern.compile("(file|title|length)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

		/**
		 * Screen side: the screen then sets path, modes and className.
		 */
		public PlaylistExpander(Context context) {
		}

		/**
		 * Playlist manager side.
		 *
		 * @param id Id (path) of the playlist being expanded
		 * @param name Its name
		 */
		public PlaylistExpander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the screen's resource arrays, see {@link #expand}.
		 */
		public PlaylistExpander withResources(Context context, int filesArr, int titlesArr,
		        int descriptionsArr, int typesArr) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesArr), res.getStringArray(titlesArr),
			        res.getStringArray(descriptionsArr), res.getStringArray(typesArr));
		}

		/**
		 * Adds one track per entry of the arrays, fetching and replacing remote playlist files.
		 * A failed fetch stops the expansion and makes {@link #build()} return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
		        String[] types) {
			// started is never reset, so isPending stays false from here on, while running returns
			// to false in the finally.
			started = true;
			running = true;
			try {
				// The loop stops at the first failure or cancel and leaves tracks partly filled.
				// build then returns null instead of using them.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioSource type = typeOf(at(types, i), files[i]);
					if (type.isPlaylistFile()) {
						try {
							fetch(files[i], type, at(titles, i), at(descriptions, i));
						} catch (IOException e) {
							// After a cancel, an IOException is the expected result of the
							// disconnect and is not recorded as a failure.
							if (!cancelled) {
								e.printStackTrace();
								failed = true;
							}
						} catch (RuntimeException e) {
							// A cancel's disconnect can make a pending getResponseCode throw this.
							if (!cancelled) {
								throw e;
							}
						}
					} else {
						tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		/**
		 * @return The playlist, or null if the expansion failed or was cancelled
		 */
		public Playlist build() {
			// Checked before LOCK is taken, so a cancel that arrives after this point does not
			// stop the build.
			if (cancelled || failed) {
				return null;
			}
			synchronized (LOCK) {
				Playlist playlist = new Playlist(path, tracks);
				// Copies name, modes, currentIndex and the other shared fields set on the
				// expander, replacing the 0 or -1 the constructor gave currentIndex.
				copyFields(this, playlist);
				// Example: if the expander's currentIndex is 5 and it produced 3 tracks, the index
				// falls back to 0. With no tracks it becomes -1.
				if (!playlist.isValidIndex(playlist.currentIndex)) {
					playlist.currentIndex = playlist.isValidIndex(0) ? 0 : -1;
				}
				return playlist;
			}
		}

		/**
		 * Stops the expansion: a fetch in progress is disconnected.
		 */
		public void cancel() {
			cancelled = true;
			// The field is read once into a local, because fetch may set it to null between the
			// check and the call.
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** @return True while tracks are being added */
		public boolean isRunning() {
			return running;
		}

		/** @return True until the expansion starts */
		public boolean isPending() {
			return !started;
		}

		private void fetch(String address, AudioSource type, String title, String description)
		        throws IOException {
			URL base = new URL(address);
			HttpURLConnection c = (HttpURLConnection) base.openConnection();
			// Published before the request so that cancel can disconnect it. The check below
			// catches a cancel that arrived before this assignment.
			connection = c;
			try {
				if (cancelled) {
					throw new InterruptedIOException("cancelled");
				}
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + address);
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				// Each entry: { url, title, length }
				List<String[]> entries = new ArrayList<String[]>();
				Map<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
				String[] extinf = null;
				String line;
				// Reading ends at end of file or on cancel. A read that is blocked waiting relies
				// on the disconnect in cancel to end it.
				while ((line = in.readLine()) != null && !cancelled) {
					line = line.trim();
					if (type == AudioSource.PLS) {
						// FileN=url, TitleN=title, LengthN=seconds
						Matcher m = PLS_LINE.matcher(line);
						if (m.matches()) {
							Integer n = Integer.valueOf(m.group(2));
							String[] e = numbered.get(n);
							if (e == null) {
								e = new String[3];
								numbered.put(n, e);
							}
							// The key's first letter picks the slot (file 0, title 1, length 2),
							// the same layout the M3U entries use.
							e["ftl".indexOf(Character.toLowerCase(m.group(1).charAt(0)))] = m.group(3).trim();
						}
					} else if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:-1,Radio One" gives length "-1" and title "Radio One". The
						// entry waits for the next non-comment line, which becomes its url.
						extinf = new String[] { null,
						        (comma > 0) ? line.substring(comma + 1).trim() : "",
						        line.substring(8, (comma > 0) ? comma : line.length()).trim() };
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A url line without a preceding #EXTINF gets a null title and length.
						String[] e = (extinf != null) ? extinf : new String[3];
						e[0] = line;
						entries.add(e);
						extinf = null;
					}
				}
				// For PLS only the numbered map is filled, and the TreeMap yields its entries in
				// ascending number. For M3U only entries is filled.
				entries.addAll(numbered.values());
				for (String[] e : entries) {
					// A PLS number that had only Title or Length lines has no url and is dropped.
					if (e[0] == null || cancelled) {
						continue;
					}
					String url = new URL(base, e[0]).toString();
					boolean live = "-1".equals(e[2]) || !hasExtension(url);
					// An empty or missing entry title falls back to the title the resource arrays
					// gave the playlist entry.
					String t = (e[1] != null && e[1].length() > 0) ? e[1] : title;
					tracks.add(new AudioItem(url, t, description, live ? AudioSource.STREAM : AudioSource.URL));
				}
				if (cancelled) {
					throw new InterruptedIOException("cancelled");
				}
			} finally {
				// Cleared before the disconnect so that a later cancel does not reach a finished
				// connection.
				connection = null;
				c.disconnect();
			}
		}

		private static boolean hasExtension(String url) {
			String path;
			try {
				path = new URL(url).getPath();
			} catch (IOException e) {
				return false;
			}
			// Only the last path segment counts, and a leading dot does not: "/live" and
			// "/.hidden" have no extension, "/a/song.mp3" has one.
			String last = path.substring(path.lastIndexOf('/') + 1);
			return last.lastIndexOf('.') > 0;
		}
	}

	/**
	 * <p>Saves a playlist to, and loads one from, a JSON file in the app's files folder:
	 * <pre>
	 * { "id": "Audio331022/playlist_…", "folder": "Audio331022",
	 *   "name": …, "className": …, "repeatMode": "OFF", "shuffleMode": "SEQUENTIAL",
	 *   "currentIndex": 0, … (the other {@link PlaylistFields} that are set),
	 *   "tracks": [ { "uri": …, "type": "asset", "title": …, "description": …,
	 *                 "artist": …, "album": …, "year": … }, … ] }
	 * </pre>
	 * The work runs on the caller's thread; setting {@link #state} to
	 * {@link LoaderState#CANCELLED} from another thread stops it.</p>
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so the read loops see a CANCELLED set by another thread. setState then keeps
		 * CANCELLED for good.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Time of the file last loaded or saved (ms since the epoch). */
		public long timestamp;

		/**
		 * Given for saving or filled by load. readPlaylist hands it out only in state DONE.
		 */
		private Playlist playlist;

		/** For loading. */
		public PlaylistLoader() {
		}

		/** For saving playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; {@link #readPlaylist} then gives the playlist.
		 *
		 * @throws FileNotFoundException If there is no such file
		 * @throws IOException If it can't be read or isn't a playlist file
		 */
		public void load(Context context, String fileName) throws IOException {
			// A loader cancelled beforehand still checks the file, but it reads no text, builds no
			// playlist and never reaches DONE.
			setState(LoaderState.RUNNING);
			File file = new File(context.getFilesDir(), fileName);
			try {
				if (!file.isFile()) {
					throw new FileNotFoundException(file.getPath());
				}
				timestamp = file.lastModified();
				StringBuilder text = new StringBuilder();
				Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
				try {
					char[] buf = new char[8192];
					for (int n; (n = in.read(buf)) > 0 && !isCancelled();) {
						text.append(buf, 0, n);
					}
				} finally {
					in.close();
				}
				// After a cancel the text may be partial, so it is not parsed. The state stays
				// CANCELLED and readPlaylist gives null.
				if (!isCancelled()) {
					playlist = fromJson(new JSONObject(text.toString()));
				}
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				// A malformed file is reported as IOException, while FileNotFoundException from
				// above stays distinct as a subclass.
				throw new IOException("not a playlist file: " + file, e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * @return The playlist loaded, or null if none was (not loaded yet, failed or cancelled)
		 */
		public Playlist readPlaylist(Context context) {
			synchronized (LOCK) {
				// Reading under LOCK pairs with the creation under LOCK in fromJson, so the caller
				// sees the fields set there.
				return (state == LoaderState.DONE) ? playlist : null;
			}
		}

		/**
		 * Writes the playlist given to the constructor; the file is replaced only once complete.
		 *
		 * @throws IOException If there is no playlist, the write fails or it was cancelled
		 */
		public void save(Context context, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				if (playlist == null) {
					throw new IOException("no playlist to save");
				}
				File file = new File(context.getFilesDir(), fileName);
				File tmp = new File(file.getPath() + ".tmp");
				String text = toJson(playlist).toString(1);
				if (isCancelled()) {
					throw new InterruptedIOException("save cancelled");
				}
				Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
				try {
					out.write(text);
				} finally {
					out.close();
				}
				// The real file changes only through the rename of a fully written temp file. A
				// cancel or failed rename leaves the earlier file as it was.
				if (isCancelled() || !tmp.renameTo(file)) {
					tmp.delete();
					throw new IOException("can't write " + file);
				}
				timestamp = file.lastModified();
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		/** Sets the state unless it was cancelled, which stays. */
		private void setState(LoaderState newState) {
			// CANCELLED is final: neither load nor save can move a cancelled loader back to
			// RUNNING, DONE or FAILED.
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("folder", playlist.folder);
			try {
				for (Field f : fieldList()) {
					Object value = f.get(playlist);
					// putOpt skips null values, so unset string fields are absent from the file.
					// Enums are stored by name, and numbers and booleans as they are.
					json.putOpt(f.getName(), (value instanceof Enum) ? ((Enum<?>) value).name() : value);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject t = new JSONObject();
				t.put("uri", item.uri);
				// The type is written as its token, which typeOf reads back through fromToken on
				// load.
				t.put("type", item.type.token);
				t.put("title", item.title);
				t.put("description", item.description);
				t.put("artist", item.artist);
				t.put("album", item.album);
				t.put("year", item.year);
				tracks.put(t);
			}
			json.put("tracks", tracks);
			return json;
		}

		private Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			// A cancel stops adding tracks, and the playlist is built from those already read.
			// load keeps the state CANCELLED, so readPlaylist won't return it.
			for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
				        t.optString("description"), typeOf(t.optString("type"), t.getString("uri")));
				item.artist = t.optString("artist");
				item.album = t.optString("album");
				item.year = t.optString("year");
				items.add(item);
			}
			synchronized (LOCK) {
				Playlist p = new Playlist(json.optString("id", null), items);
				// A file without "folder" keeps the folder the constructor derived from "id".
				p.folder = json.optString("folder", p.folder);
				try {
					for (Field f : fieldList()) {
						// isNull is true for a missing key as well as for JSON null, so those
						// fields keep their defaults.
						if (json.isNull(f.getName())) {
							continue;
						}
						Class<?> c = f.getType();
						Object v = json.get(f.getName());
						if (c.isEnum()) {
							// An unknown enum name throws IllegalArgumentException and a
							// non-string value throws ClassCastException. Both are turned into
							// JSONException below.
							v = Enum.valueOf(c.asSubclass(Enum.class), (String) v);
						} else if (c == long.class) {
							// Numbers go through getLong or getInt, which convert whatever numeric
							// type the parser produced. Strings and booleans are set as stored.
							v = json.getLong(f.getName());
						} else if (c == int.class) {
							v = json.getInt(f.getName());
						}
						f.set(p, v);
					}
				} catch (IllegalAccessException | IllegalArgumentException | ClassCastException e) {
					throw new JSONException("bad field in playlist file: " + e);
				}
				// The saved index may not fit the tracks read, for example when a cancel cut the
				// list short. It falls back to 0, or to -1 for no tracks.
				if (!p.isValidIndex(p.currentIndex)) {
					p.currentIndex = p.isValidIndex(0) ? 0 : -1;
				}
				return p;
			}
		}
	}
}

/**
 * <p>The fields a {@link Playlist} shares with its {@link Playlist.PlaylistExpander}: the
 * expander's are copied into the playlist it builds, and all are saved in the playlist file.
 * Besides name, modes, owner and position, they are descriptive metadata that the playlist
 * managers carry from the playlist they expand to the expanded one.</p>
 */
abstract class PlaylistFields {
	public String name;
	/** Class name of the screen that owns the playlist. */
	public String className;
	/**
	 * These defaults hold whenever neither the expander nor the file sets a mode.
	 */
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	/** Index of the current track, -1 for none. */
	public int currentIndex;
	/** Playback position in the current track (ms). */
	public int currentPosition;

	/**
	 * Every public instance field here is copied by copyFields and saved by toJson under its own
	 * name. Renaming one changes its JSON key, so existing files lose that value.
	 */
	public String title, subtitle, description, author, creator, category, genre, version, year,
	        language, info, annotation, extra, source, sourceId, url, link, homepage, location,
	        orderBy, image, imageUrl, imageUri, artwork, coverArt, coverImage,
	        baseUrl1, baseUrl1Description, baseUrl2, baseUrl2Description;
	public long created, createdAt, modifiedAt, expiresAt, timestamp, maxAge, fileSize;
	public int position, count;
	public boolean flag, exhaustive, removeDuplicates;
}
