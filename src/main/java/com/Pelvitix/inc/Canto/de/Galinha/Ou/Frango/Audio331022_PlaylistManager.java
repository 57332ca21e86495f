package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>This class uses an {@link android.app.IntentService} to perform loading, expanding, and
 * saving of playlists off the UI thread.  It communicates back with clients via broadcast
 * Intents, as well as through SharedPreferences when required.  The class also maintains the
 * current playlist, though the playlist should be read by clients again once they get the
 * loaded broadcast message.</p>
 */
public class Audio331022_PlaylistManager extends IntentService {

	/**
	 * Status is kept in private SharedPreferences so callers can query it through the static
	 * readers without binding to the service.
	 */
	private static final String SHARED_PREFS_NAME =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	// Data field name for whether to save the playlist after expanding it
	static final String EXTRA_SAVE_AFTER_EXPANDING =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Data field name for playlist filename
	static final String EXTRA_FILENAME =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";

	// Data field name for playlist max age we're willing to accept (ms)
	static final String EXTRA_MAX_AGE_MILLISECS =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Data field name for playlist resource ID of file list
	static final String EXTRA_FILES_RES_ID =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID";

	// Data field name for playlist resource ID of title list
	static final String EXTRA_TITLES_RES_ID =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID";

	// Data field name for playlist resource ID of track description list
	static final String EXTRA_DESCRIPTIONS_RES_ID =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Data field name for playlist resource ID of track type list
	static final String EXTRA_TRACK_TYPES_RES_ID =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Data field name for reporting playlist IDs
	public static final String EXTRA_PLAYLIST_ID =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";

	// Data field name for reporting playlist status codes
	public static final String EXTRA_STATUS =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";

	// Intent action for loading playlist
	private static final String ACTION_LOAD =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.action.LOAD";

	// Intent action for saving playlist
	private static final String ACTION_SAVE =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.action.SAVE";

	// Intent action for expanding playlist
	private static final String ACTION_EXPAND =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.action.EXPAND";

	// Intent action for cancelling current operations
	private static final String ACTION_CANCEL =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.action.CANCEL";

	// Intent broadcast for when the playlist saving completed.
	/* package */static final String BROADCAST_PLAYLIST_SAVED =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Intent broadcast for when the playlist loading completes and returns a loaded file
	/* package */static final String BROADCAST_PLAYLIST_LOADED =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Intent broadcast for when the playlist loading completes and can't find or load a file
	/* package */static final String BROADCAST_PLAYLIST_NOT_LOADED =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Intent broadcast for when playlist expanding completes.
	/* package */static final String BROADCAST_PLAYLIST_EXPANDED =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Intent broadcast for when an error occurs during any playlist operation.
	/* package */static final String BROADCAST_ERROR =
	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.ERROR";

	// State shared between the worker thread and the main thread
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is shared with the rest of the package.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * <p>Accessor to get the current playlist.</p>
	 * 
	 * @return Playlist, which may be null.
	 */
	/* package */static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * <p>Attempts to load a playlist from the given file.</p>
	 * 
	 * @param filename File to load
	 * @param maxAgeMilliseconds Maximum allowable age of playlist
	 * @return Loaded Playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Returns null for a stale, missing or unreadable file and sets STALE, NOT_FOUND or
		// ERROR_LOADING. A cancelled or failed load also returns null but leaves the status
		// unchanged.
		Playlist rv = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is read before the load, so time spent loading does not count towards the
				// age.
				long now = System.currentTimeMillis();

				// Try to load the info, skipping stale files
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long realAge = now - loader.timestamp;
					// A maxAgeMilliseconds of 0 or less turns the age check off. A negative age,
					// meaning a file dated in the future, counts as stale. Example: with the
					// default 86400000, a file modified two days ago is STALE.
					if (maxAgeMilliseconds > 0 && (realAge < 0 || realAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						rv = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return rv;
	}

	/**
	 * <p>Method to read the current status from another class.</p>
	 *
	 * @param container Object with a Context we can use to load the SharedPrefs
	 * @return PlaylistStatus enum corresponding to stored status or UNKNOWN
	 */
	/* package */static PlaylistStatus readStatus(ContextWrapper container) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;

		SharedPreferences settings =
		        container.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(SHARED_PREFS_KEY_STATUS)) {
			// The stored string must be a PlaylistStatus name, because valueOf throws
			// IllegalArgumentException otherwise.
			rv = PlaylistStatus.valueOf(settings.getString(SHARED_PREFS_KEY_STATUS,
			        PlaylistStatus.UNKNOWN.name()));
		}

		return rv;
	}

	/**
	 * <p>Method to set the currently loaded playlist, from another part of the application.</p>
	 * 
	 * @param playlist Current playlist
	 */
	/* package */static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * <p>Attempts to save the given playlist.</p>
	 * 
	 * @param playlist Playlist to save
	 * @param filename File to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING
		// with an error broadcast.
		boolean ok = true;
		if (playlist == null) {
			ok = false;
		} else if (filename == null || "".equals(filename)) {
			ok = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in loader so onStartCommand can cancel it. onDestroy leaves it running while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is set before the broadcast, so receivers that call readStatus already see
				// it.
				setStatus(PlaylistStatus.SAVED);
				Intent successIntent = new Intent();
				successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(successIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				ok = false;
			}
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * <p>Sets the current internal status and also updates the locally-saved copy.</p>
	 *
	 * @param newStatus New status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences settings =
		        getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * <p>Broadcasts an error message to registered handlers.</p>
	 * 
	 * @param filename Filename associated with message, if any
	 * @param playlistID Playlist ID associated with message, if any
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers set the failure status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * <p>Read the status to see whether the playlist manager is still expanding a playlist.</p>
	 *
	 * @param container Container object with a reference to Context
	 * @return True if an expansion background operation is in progress
	 */
	/* package */static boolean isExpanding(ContextWrapper container) {
		return PlaylistStatus.EXPANDING == readStatus(container);
	}

	/**
	 * <p>Read the status to see whether the playlist manager has finished loading up
	 * or not.</p>
	 *
	 * @param container Container object with a reference to Context
	 * @return True if a loading or expanding background operation is in progress
	 */
	/* package */static boolean isLoading(ContextWrapper container) {
		PlaylistStatus ps = readStatus(container);
		// EXPANDING counts as both loading and saving, because an expansion may end with a save.
		return PlaylistStatus.LOADING == ps || PlaylistStatus.EXPANDING == ps;
	}

	/**
	 * <p>Read the status to see whether the playlist manager is in the middle of a save.</p>
	 *
	 * @param container Container object with a reference to Context
	 * @return True if a save or expansion background operation is in progress
	 */
	/* package */static boolean isSaving(ContextWrapper container) {
		PlaylistStatus ps = readStatus(container);
		return PlaylistStatus.SAVING == ps || PlaylistStatus.EXPANDING == ps;
	}

	/**
	 * <p>Constructor.</p>
	 */
	public Audio331022_PlaylistManager() {
		super("Audio331022_PlaylistManager");
	}

	/**
	 * <p>onCreate override.</p>
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * <p>onDestroy override.</p>
	 */
	@Override
	public void onDestroy() {
		// Stop background processing if it's going on!

		// A save in progress is allowed to finish; other loader work is cancelled.
		if (PlaylistStatus.SAVING != status) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// LOADING is stored before the filename check, so every load request leaves a status
		// behind.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is one day
			long maxAgeMilliseconds =
			        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
			// Cancellation is checked first, so a playlist that finished loading before a cancel
			// arrived is discarded.
			if (cancelled || (loader != null && loader.isCancelled())
			        || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent successIntent = new Intent();
					successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = newPlaylist;
					successIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(successIntent);
				}
			} else {
				Intent failIntent = new Intent();
				failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				failIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a
				// failed or cancelled loader.
				failIntent.putExtra(EXTRA_STATUS, status.name());
				failIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(failIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String expandedPlaylistID = null;
			Playlist newPlaylist = null;
			// Works on a snapshot; the expanded result replaces currentPlaylist only on success.
			Playlist playlist = currentPlaylist;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				expandedPlaylistID = playlist.id;
				boolean saveAfterExpanding = false;

				// Extract config info from extras bundle
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding =
					        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Verify that the config requested is also available
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// We have a playlist, resources, and the config
						expander =
						        new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] filenames = res.getStringArray(filesResID);
							String[] names = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.language = playlist.language;
							expander.version = playlist.version;
							newPlaylist = expander.expand(filenames, names, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expansion wins over any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistID);
				}

				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(successIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistID);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The playlist saved is whatever currentPlaylist holds when this intent is reached in
			// the queue.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing, cancels are handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancels are handled here because onStartCommand runs on the main thread at once.
		// onHandleIntent would only see the intent after the current work finishes. super still
		// queues the intent, which is then ignored.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels any expander still running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
