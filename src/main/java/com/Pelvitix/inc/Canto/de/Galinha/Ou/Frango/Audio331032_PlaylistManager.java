/*
 * Loads, expands and saves the app's current playlist as an IntentService. Intents are handled on
 * its worker thread one at a time, and each outcome is reported by broadcast. The playlist from a
 * successful load or expand is kept in a static field for getCurrentPlaylist. Each step's
 * PlaylistStatus is also written to private shared preferences, so other components can poll it
 * through readStatus and the is… helpers. A CANCEL intent is acted on in onStartCommand on the
 * main thread as soon as it arrives, not behind queued work. It sets flags on the service and on
 * the live loader or expander, and the handlers check those flags after each step. EXPAND needs a
 * playlist that is already current, and SAVE writes whichever playlist is current when its intent
 * runs.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.PlaylistExpander;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.PlaylistLoader;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331032_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the status; setStatus writes it and
	 * readStatus reads it, so both must use this name.
	 */
	static final String PLAYLIST_MANAGER_PREFERENCES = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager";
	static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Request actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.action.LOAD";
	static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.action.EXPAND";
	static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.action.SAVE";
	static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts, each sent with the default category; receivers must filter on these exact
	 * strings.
	 */
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.ERROR";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys used both in request intents and in result broadcasts; the *_RES_ID extras are
	 * string-array resource ids resolved against this service's own resources.
	 */
	static final String EXTRA_FILENAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default age limit for a LOAD without EXTRA_MAX_AGE_MILLISECS: 24 × 3600 × 1000 = 86,400,000
	 * ms.
	 */
	static final long MILLISECS_DAY = 86400000L;

	/**
	 * Written on the worker thread and read by onDestroy and onStartCommand on the main thread,
	 * hence volatile; broadcasts carry this in-memory copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND in this service
	 * instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load or save, so a cancel reaches the loader currently in use.
	 */
	private volatile PlaylistLoader loader=null;

	/**
	 * Stays set after an EXPAND finishes, so a later LOAD also checks whether this expander was
	 * cancelled.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Static so the playlist outlives the service instance; set by a successful load or expand and
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio331032_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio331032_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the load finished without cancel or failure and within maxAge of the
	 * loader's timestamp. A cancel or failure returns without setting a status, so LOADING stays
	 * in place.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new PlaylistLoader();
		PlaylistLoader thisLoader = loader;
		if (thisLoader != null) {
			try {
				long initialTs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled()) {
					return null;
				}
				if (loader.hasFailed()) {
					return null;
				}
				// Age of the stored data. For example, a start time of 1,000,000 and a timestamp
				// of 900,000 give 100,000 ms, which passes a one-day limit. A future timestamp
				// gives a negative diff and counts as stale, and a maxAge of 0 or less turns the
				// check off.
				long diff = initialTs - loader.timestamp;
				if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
					// mili secs since last update is greater that the max.
					setStatus(PlaylistStatus.STALE);

					return null;
				}
				// FRESH is reached only after every check has passed and the playlist has been
				// read.
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio331032_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED with the file name on success. A null playlist, a null or empty
	 * name, or an IOException instead sets ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(Playlist currentPlaylist, String fileName) {
		if (currentPlaylist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing this in the field lets a CANCEL reach it, but onDestroy leaves it alone
			// while the status is SAVING.
			loader=new PlaylistLoader(currentPlaylist);
			if (loader==null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}

		}
	}

	/**
	 * commit writes synchronously, so the new status is on disk before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * The broadcast carries the current status name, so setStatus must be called first to report
	 * the right cause; the name and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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
	 * These checks read the persisted status and need no reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; // is loading too
	}
	
	/**
	 * True while a write may be under way, including an EXPAND that can be followed by a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a running or pending loader unless a save is under way, so stopping does not
	 * interrupt a write; a busy expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status!=PlaylistStatus.SAVING) {
		
		if (loader!=null && (loader.isRunning() || loader.isPending())) {
			loader.state=LoaderState.CANCELLED;
		}
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_DAY); // 86400000
																							// =
																							// 1
																							// day
																							// (in
																							// mili
																							// secs)

				Playlist loadedPlaylist = null;
				// A null or empty name goes straight to ERROR_LOADING without creating a loader.
				if (fileName != null && !"".equals(fileName)) {
					loadedPlaylist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and currentPlaylist stays unchanged.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so receivers can read the new
							// playlist through getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

						sendBroadcast(broadcastIntent);

					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expands the playlist that is already current; if there is none, the request ends
				// with ERROR_EXPANDING and no extras.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // caller's string array resource id containing the file names
					// All four extras must be supplied, because a missing one reads as 0, which is
					// not a valid resource id, so getStringArray throws
					// Resources.NotFoundException.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name still passes this test, so with the flag set, savePlaylist runs
					// later and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) // cancelled before expanding
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = this.getResources();
							if (res != null) {
								expander = new PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId); // file names
									String[] titles = res.getStringArray(titlesResId);
									String[] description = res.getStringArray(descriptionResId);
									String[] tracktypes = res.getStringArray(trackTypesResId);

									// Metadata not passed to the constructor is copied here before
									// expand, so the built playlist keeps it.
									expander.creator = playlist.creator;
									expander.info = playlist.info;
									expander.annotation = playlist.annotation;
									expander.image = playlist.image;
									expandedPlaylist = expander.expand(files, titles,description, tracktypes)
											.build();
								}
							}
						}
					}

					// Checked before the result, so a cancel during expansion discards it and
					// currentPlaylist keeps the unexpanded playlist.
					if (expander!=null && expander.isCancelled()) // cancelled while
					// expanding
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist under the id sent in the extra.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);

						}
						// The save runs in the same intent after EXPANDED has been broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				// Writes whichever playlist is current when this queued intent runs, which may
				// come from an earlier LOAD or EXPAND in the queue.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}

		}

	}

	/**
	 * Runs on the main thread for each start, so a CANCEL takes effect while the worker thread is
	 * still busy. The intent is still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) { // a CANCEL intent sets the flag that is checked after each processing step
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
				cancelled=true;
				if (loader!=null) {
					loader.state=LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags,startId);
	}

}
