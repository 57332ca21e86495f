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
* PlaylistManager is an IntentService that performs loads, saves, and expands
* a playlist in a background thread.  It uses
* {@link Playlist.PlaylistLoader} to load and save and
* {@link Playlist.PlaylistExpander} to expand the current playlist, using
* the string-array resources named in the intent, into a full,
* user-displayable playlist.
*
* The current playlist is accessible via the getCurrentPlaylist method.  To
* set it, use the setCurrentPlaylist method.
*
* On success, the PlaylistManager broadcasts one of three intents:
*
* When the current playlist is loaded, the 
* {@link #ACTION_PLAYLIST_LOADED} action is broadcast and
* contains the name of the loaded file in the {@link #EXTRA_FILENAME}
* extra.
*
* When the current playlist is expanded, the 
* {@link #ACTION_PLAYLIST_EXPANDED} action is broadcast and
* contains the playlist ID in the {@link #EXTRA_PLAYLIST_ID}
* extra.
*
* When the current playlist is saved, the 
* {@link #ACTION_PLAYLIST_SAVED} action is broadcast and
* contains the name of the file where the playlist was saved in the 
* {@link #EXTRA_FILENAME} extra.
*
* In any of these three circumstances, if the indicated action fail for
* any reason, the 
* {@link #ACTION_ERROR} action is broadcast and contains
* the filename in the {@link #EXTRA_FILENAME} extra or the playlist ID in the
* {@link #EXTRA_PLAYLIST_ID} extra, if that information is 
* available.  In any case, the {@link #EXTRA_STATUS} extra
* will indicate the current PlaylistManager status (one of the enumerated
* PlaylistStatus values).
*
* If PlaylistManager fails to load a playlist for any reason, it broadcasts
* the {@link #ACTION_PLAYLIST_NOT_LOADED} action, and the
* resulting  PlaylistStatus will be available in the 
* {@link #EXTRA_STATUS} extra.
*/
public class Audio331035_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the last status under the key "STATUS".
	 * setStatus and readStatus must both use this name.
	 */
	private static final String PREFS_NAME =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager";

	private static final String ACTION_LOAD =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives each service instance and is shared by the worker thread
	 * and every caller of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	* Loads the playlist stored in the given file.
	*
	* @param	id		Name of the file to load from.
	* @param	maxAge	Maximum age in milliseconds of the stored
	*					playlist; ignored if not positive.
	* @return	The loaded playlist, or null if loading was cancelled,
	*			failed, or the stored playlist is too old.
	*/
	private Playlist loadPlaylist(String id, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from the start of this request. With timestamp 1,000 and start
				// 86,401,500, age is 86,400,500, which exceeds the default maxAge of 86,400,000,
				// so the result is STALE.
				long start = System.currentTimeMillis();
				playlistLoader.load(this, id);
				// If the loader was cancelled or reports an error without throwing, no status is
				// set here and null is returned.
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.hasFailed()) {
					long age = start -
							playlistLoader.timestamp;
					// A negative age, meaning timestamp is later than start, also counts as
					// stale. When maxAge is zero or negative, any age is accepted.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	* Return the stored status.
	*
	* @param	wrapper	Context used to read the stored status.
	* @return	The stored PlaylistStatus value.
	*/
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				wrapper.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
		if (prefs != null && prefs.contains("STATUS")) {
			String paramString = PlaylistStatus.UNKNOWN.name();
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					paramString));
		}
		return ret;
	}

	/**
	* Sets the current playlist.
	*
	* @param	playlist	The playlist to set as current.
	*/
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	* Saves the provided playlist to the file whose name is provided.
	*
	* @param	playlist	The Playlist to save
	* @param	filename	The filename where the playlist object 
	* 						should be saved
	*/
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename counts as a save error. The error broadcast then carries no
		// playlist ID.
		if (playlist == null || filename == null ||  "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onStartCommand and onDestroy reach the loader that
			// is saving.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that read the stored
					// status see the final state.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(
							Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	* Set the current status.
	*
	* @param	st	The new status.
	*/
	private void setStatus(PlaylistStatus st) {
		// The status is kept in memory for broadcasts and persisted for the static is* queries.
		// commit() writes synchronously on the calling thread.
		status = st;
		SharedPreferences prefs = 
				getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", st.name());
				editor.commit();
			}
		}
	}

	/**
	* Broadcast an error intent that includes the current status and either
	* the provided filename or the provided playlistId.
	*
	* @param	filename	File where a playlist should have been
	*						saved or loaded.
	* @param	playlistId	Id of a playlist that failed to expand.
	*/
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so EXTRA_STATUS always reflects the failure
		// being reported.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
				
	/**
	* Determine if the PlaylistManager is currently expanding a playlist.
	*
	* @param	wrapper		Reference to an object that extends
	*						ContextWrapper, such as a Service,
	*						Activity, or Application.
	* @return	true if the stored status is EXPANDING
	*/
	static boolean isExpanding(ContextWrapper wrapper) {
		// Reads the persisted value, so the answer reflects the last recorded status even when no
		// service instance is running.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	* Determine if the PlaylistManager is currently either expanding or
	* loading a playlist.
	*
	* @param	wrapper		Context used to read the stored status.
	* @return	true if the stored status is LOADING or EXPANDING
	*/
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = 
					readStatus(wrapper);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}

	/**
	* Determine if the PlaylistManager is currently expanding or saving
	* a playlist.
	*
	* @param	wrapper		Context used to read the stored status.
	* @return	true if the stored status is SAVING or EXPANDING
	*/
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = 
					readStatus(wrapper);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}

	/**
	* Constructor.
	*/
	public Audio331035_PlaylistManager() {
		// This name labels the IntentService worker thread.
		super("Audio331035_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
 	}
	
	@Override
	public void onDestroy() {
		// A saving loader is left to finish. Only a loader that is loading or cancelling is marked
		// CANCELLED. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && 
				(playlistLoader.isRunning() || 
				playlistLoader.isPending())) {
				playlistLoader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && 
			(playlistBuilder.isRunning() || 
			playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE, 86400000L);
				Playlist playlist = null;
				if (filename == null ||  "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// The cancelled flag is only ever set to true, so once a cancel arrives, later
					// intents handled by the same instance are also reported as cancelled.
					if (cancelled || 
						(playlistLoader != null && 
						playlistLoader.isCancelled()) || 
						(playlistBuilder != null && 
						playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.
							CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						broadcastIntent.
							putExtra(EXTRA_STATUS, 
							status.name());
						broadcastIntent.
							putExtra(EXTRA_FILENAME, 
							filename);
						sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful load, so a failed
						// load keeps the previous one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
							EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken as a snapshot so that a concurrent setCurrentPlaylist does not change the
				// source partway through expansion.
				Playlist fromPlaylist = currentPlaylist;
				String filename = null;
				boolean expanded = false, saved = false;
				boolean error = false;
				if (fromPlaylist != null) {
					final String fromPlaylistId = 
						fromPlaylist.id;
					// Missing resource extras default to 0. getStringArray throws
					// Resources.NotFoundException for an ID that names no string-array.
					final int filesResource = 
						intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					final int titlesResource = 
						intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					final int descResource = 
						intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResource = 
						intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(
						EXTRA_FILENAME);
					// A save needs the flag set and a filename that is not empty. A null filename
					// passes this test but is then rejected by savePlaylist as ERROR_SAVING.
					saved = !"".equals(filename) && 
						intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, 
						false);
					// A cancel received before this point skips building entirely.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.
							CANCELLED_EXPANDING);
						broadcastError(null, 
							fromPlaylist.id);
						error = true;
					} else if (fromPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = 
							  new Playlist.PlaylistExpander(
							  fromPlaylist.id, 
							  fromPlaylist.name);
							if (playlistBuilder != null) {
								String[] files = 
							  resources.getStringArray(
								filesResource);
								String[] titles = 
							  resources.getStringArray(
								titlesResource);
								String[] 
							  descriptions = 
							  resources.
							  getStringArray(
								descResource);
								String[] types = 
							  resources.getStringArray(
								typesResource);
								// Header fields are copied from the source so that the expanded
								// playlist keeps them.
								playlistBuilder.title = 
								fromPlaylist.title;
								playlistBuilder.author = 
								fromPlaylist.author;
								playlistBuilder.subtitle = 
								fromPlaylist.subtitle;
								playlistBuilder.description = 
								fromPlaylist.description;
								playlist = 
								  playlistBuilder.expand(
								  files, 
								  titles, 
								  descriptions, 
								  types).build();
							}
						}
					}
					// A cancelled expander is reported as cancelled even if build() returned a
					// playlist.
					if (error) {
						// The cancellation has already been reported.
					} else if (playlistBuilder != null && 
						playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.
							CANCELLED_EXPANDING);
						broadcastError(null, 
							fromPlaylistId);
						error = true;
					} else if (playlist != null) {
						expanded = true;
						setStatus(PlaylistStatus.
							EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = 
								new Intent();
							broadcastIntent.
							  setAction(
							  ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.
							  addCategory(
							  Intent.
							  CATEGORY_DEFAULT);
							// Replaced only when expansion succeeds.
							currentPlaylist = playlist;
							broadcastIntent.
							  putExtra(
							  EXTRA_PLAYLIST_ID, 
							  playlist.id);
							sendBroadcast(
							broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.
							ERROR_EXPANDING);
						broadcastError(null, 
							fromPlaylistId);
						error = true;
					}
				} else {
					setStatus(PlaylistStatus.
						ERROR_EXPANDING);
					broadcastError(null, null);
					error = true;
				}
				// The save runs in this same worker call, after the EXPANDED broadcast, and moves
				// the status to SAVING and then to SAVED or ERROR_SAVING.
				if (expanded && saved && !error) {
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Persisted first so isSavingOrExpanding reports true during the save.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Saves whichever playlist is current when this intent is handled, not when it was
				// sent.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread as soon as the intent arrives, so a cancel reaches a
			// load or expansion already in progress instead of waiting in the queue behind it.
			// stopSelf() without a start ID stops the service even if intents are still queued.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }

}
