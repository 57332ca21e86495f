package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio331040_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives one service instance. Only a successful LOAD or EXPAND
	 * replaces it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a CANCEL intent sets this, and it is never reset, so every later LOAD or EXPAND on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public Audio331040_PlaylistManager() {
		super("Audio331040_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a previously saved playlist from the given file.
	 * 
	 * @param fileName Name of the file to load the playlist from.
	 * @param maxPlaylistAgeMillis Maximum age of the saved playlist; a value
	 * 		of zero or less disables the age check.
	 * @return The loaded playlist, or <code>null</code> if loading was
	 * 		cancelled, the saved playlist is too old or loading failed.
	 */
	private Playlist loadPlaylist(final String fileName, 
			final long maxPlaylistAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		PlaylistStatus newStatus = ERROR_LOADING;
		Playlist newPlaylist = null;
		try {
			// Taken before loading, so age counts from the request. Example: with
			// maxPlaylistAgeMillis 86400000 and timestamp 90000000 ms before now, the result is
			// STALE.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// Returns before the final setStatus, so the status stays as the caller left it.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return newPlaylist;
			}

			final long playlistAge = now - playlistLoader.timestamp;
			// A negative age, where timestamp is later than now, is also treated as stale.
			if (maxPlaylistAgeMillis > 0 
					&& (playlistAge < 0 || playlistAge > maxPlaylistAgeMillis)) {
				// Sets STALE here because returning skips the final setStatus.
				setStatus(STALE);
				return null;
			}

			newPlaylist = playlistLoader.readPlaylist(this);
			newStatus = FRESH;
		}
		catch (FileNotFoundException e) {
			newStatus = NOT_FOUND;
		}
		catch (IOException e) {
			// Any other I/O failure keeps ERROR_LOADING.
			e.printStackTrace();
		}

		setStatus(newStatus);
		return newPlaylist;
	}

	/**
	 * Retrieves the current playlist management status from the
	 * shared preferences of a <code>ContextWrapper</code>.
	 * 
	 * @param contextWrapper The <code>ContextWrapper</code> containing the
	 * 		service that has been saving its current status in its
	 * 		shared preferences.
	 * @return The saved status, or <code>UNKNOWN</code> if none was saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus newStatus = UNKNOWN;
		// The preference file name and key must match the ones setStatus writes.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a current constant
			// name, for example after one is renamed.
			newStatus = PlaylistStatus.valueOf(
					prefs.getString("STATUS", 
							UNKNOWN.name()));
		}
		return newStatus;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * Saves the given playlist to the file named <code>fileName</code>.
	 */
	private void savePlaylist(Playlist aPlaylist, String fileName) {
		// A null file name is broadcast without the FILENAME extra.
		if (aPlaylist == null || fileName == null || "".equals(fileName)) {
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// While SAVING, onDestroy leaves the loader running so the write can finish.
		setStatus(SAVING);
		playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, fileName);
			setStatus(SAVED);
			Intent intent = new Intent();
			intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Let's save this in our shared preferences as well, so that we can call
		// readStatus
		final SharedPreferences prefs = getSharedPreferences(
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status at once.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error, including the following extras:
	 * <ul>
	 * 		<li><code>STATUS</code>
	 * 		<li><code>FILENAME</code>
	 * 		<li><code>PLAYLIST_ID</code></ul>
	 * 
	 * @param fileName Name of file used to load, expand or save playlist,
	 * 		to include as extra to broadcast.
	 * @param playlistId The playlist id used for expanding, to include as
	 * 		extra to broadcast.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before broadcastError, or
		// receivers get the previous status.
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Indicates whether this <code>PlaylistManager</code>, as contained in a
	 * <code>ContextWrapper</code>, is expanding a playlist or not.
	 * 
	 * @param contextWrapper ContextWrapper containing the specified
	 * 		<code>PlaylistManager</code>.
	 * @return <code>true</code> if the playlist manager is busy 
	 * 		expanding the current playlist, <code>false</code> otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus newStatus = readStatus(contextWrapper);
		return newStatus == EXPANDING;
	}

	/**
	 * Indicates whether this <code>PlaylistManager</code>, as contained in a
	 * <code>ContextWrapper</code>, is performing a playlist loading operation,
	 * possibly including the expanding phase, or not.
	 * 
	 * @param contextWrapper ContextWrapper containing the specified
	 * 		<code>PlaylistManager</code>.
	 * @return <code>true</code> if the playlist manager is busy loading or 
	 * 		expanding the current playlist, <code>false</code> otherwise.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus newStatus = readStatus(contextWrapper);
		return newStatus == LOADING || newStatus == EXPANDING;
	}

	/**
	 * Indicates whether this <code>PlaylistManager</code>, as contained in a
	 * <code>ContextWrapper</code>, is performing a playlist saving operation,
	 * possibly as part of the expanding phase, or not.
	 * 
	 * @param contextWrapper ContextWrapper containing the specified
	 * 		<code>PlaylistManager</code>.
	 * @return <code>true</code> if the playlist manager is busy saving or
	 * 		expanding the current playlist, <code>false</code> otherwise.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus newStatus = readStatus(contextWrapper);
		return newStatus == SAVING || newStatus == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Active loader operations are not cancelled while saving
		if (status != SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				// Interrupt the active operation
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.action.LOAD".equals(action)) {
			// Stored first, so isLoading reports true for the whole request, including the
			// empty-name check.
			setStatus(LOADING);
			final String fileName = intent.getStringExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			final long maxAgeMillis = intent.getLongExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
			// Checked after loading returns, so a cancel overrides whatever status loadPlaylist
			// stored.
			if (cancelled || (playlistLoader != null 
					&& playlistLoader.isCancelled())
					|| (playlistExpander != null 
					&& playlistExpander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (newPlaylist == null) {
				final Intent newIntent = new Intent();
				newIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
				// reported finished early.
				newIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", 
						status.name());
				newIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(newIntent);
			}
			if (newPlaylist != null) {
				if (newPlaylist != null) {
					final Intent newIntent = new Intent();
					newIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The cached playlist changes only on success; a failed load keeps the
					// previous one.
					currentPlaylist = newPlaylist;

					newIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", 
							fileName);
					sendBroadcast(newIntent);
				}
				return;
			}
		}
		else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(EXPANDING);
			// A local copy, so the whole expansion uses one playlist even if the static field is
			// replaced meanwhile.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist = null;
			final String playlistId = playlist.id;

			// Expansion info
			final int filesResId = intent.getIntExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			// Save after expanding?
			final String fileName = intent.getStringExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
			// Only an empty name turns saving off. A missing name still tries to save, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = intent.getBooleanExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) 
							&& !"".equals(fileName);
	
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				final Resources resources = getResources();
				if (resources == null) {
					// Can't reach this point unless a serious error occurred
				}
				else {
					// Start expansion phase
					playlistExpander = new Playlist.PlaylistExpander(
							playlist.id, playlist.name);
					if (playlistExpander != null) {
						final String[] playlistFiles = 
							resources.getStringArray(filesResId);
						final String[] trackTitles = 
							resources.getStringArray(titlesResId);
						final String[] trackDescriptions = 
							resources.getStringArray(descriptionsResId);
						final String[] trackTypes = 
							resources.getStringArray(trackTypesResId);

						// Transfer metadata to expander
						playlistExpander.source = playlist.source;
						playlistExpander.count = playlist.count;
						playlistExpander.location = playlist.location;
						playlistExpander.extra = playlist.extra;							
						newPlaylist = playlistExpander.expand(playlistFiles, trackTitles, 
								trackDescriptions, trackTypes).build();
					}
				}
			}
			if (playlistExpander != null) {
				// A cancel during expansion discards any built playlist and keeps the cached one.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
			}
			if (newPlaylist != null) {
				// EXPANDED and its broadcast come before the save, so receivers see the expansion
				// result before any save result.
				setStatus(EXPANDED);
				if (newPlaylist != null) {
					final Intent newIntent = new Intent();
					newIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Update cached playlist
					currentPlaylist = newPlaylist;

					// Include playlist id in broadcast
					newIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", 
							newPlaylist.id);
					sendBroadcast(newIntent);
				}
				if (saveAfterExpanding) {
					// Perform save operation
					savePlaylist(newPlaylist, fileName);
				}
			}
			else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.action.SAVE".equals(action)) {
			// A null currentPlaylist or a missing file name ends in ERROR_SAVING and an error
			// broadcast.
			setStatus(SAVING);
			final String fileName = intent.getStringExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fileName);
		}
		else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.action.CANCEL".equals(action)) {
			// onStartCommand takes care of this
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may still be busy on the worker
		// thread, so setting these flags interrupts a running load or expansion. The queued CANCEL
		// intent does nothing later.
		if (intent != null && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
