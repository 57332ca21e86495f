/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome with broadcasts in the default category. onHandleIntent dispatches on the action; expand
 * and save both work on the static currentPlaylist, so a successful load (or setCurrentPlaylist)
 * has to come first. Each phase records its PlaylistStatus through setStatus, both in the volatile
 * field and in shared preferences, so other components can check progress with the static
 * readStatus helpers without a service instance. A cancel request is handled in onStartCommand on
 * the main thread. It sets flags and cancels the loader or expander, and the worker checks these
 * after it loads and around the expand step.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331041_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file holding a single key, "STATUS", with the name of the last PlaylistStatus
	 * set.
	 */
	private static final String PREFS_NAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager";
	
	static final String ACTION_LOAD = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.action.CANCEL";
	
	static final String BORAD_PLAYLIST_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BORAD_PLAYLIST_NOT_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BORAD_PLAYLIST_EXPANDED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BORAD_PLAYLIST_SAVED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BORAD_ERROR = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.ERROR";
	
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
	 * 24 hours: 24 * 60 * 60 * 1000 = 86400000. Load uses this age limit when the intent carries
	 * no max-age extra.
	 */
	static final long MAX_PLAYLIST_AGE_DEFAULT_MILLISECS = 86400000L;
	
	/**
	 * Static, so it outlives the service instance that set it; expand and save read it, and load
	 * and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes this and the expander below, while onStartCommand
	 * and onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request, so once true it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio331041_PlaylistManager() {
		super("Audio331041_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load a Playlist from the given file. If maxAgeMillis is positive, a file older than that
	 * is rejected as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field rather than a local so that a cancel or onDestroy can reach the
		// running loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Taken before the load, so the age is measured against the moment loading began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load returns null without setting a status, so the status
			// stays at whatever the caller set (LOADING on the load path).
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// Example with maxAgeMillis 86400000: timestamp 1000 and now 90000000 give an age of
			// 89999000, which is over the limit, so the file is STALE. A timestamp later than now
			// gives a negative age and is STALE as well.
			long fileAgeMillis = now - loader.timestamp;
			// A zero or negative maxAgeMillis turns the age check off.
			if (maxAgeMillis > 0L) {
				if (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Return the status stored in the shared preferences, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Enum valueOf throws IllegalArgumentException if the stored string is not a
		// PlaylistStatus constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the Playlist to the given file and broadcast the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false for a null playlist, a null or empty filename, or an IOException from save.
		// Each of these ends in ERROR_SAVING and an error broadcast with no playlist id.
		boolean success = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				// SAVING is set before the loader is created, so onDestroy will not cancel this
				// loader while the file is written.
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					// Set only after save returns without throwing; the SAVED broadcast then
					// carries the filename.
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio331041_PlaylistManager.BORAD_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus aStatus) {
		// commit writes the preferences synchronously, so a readStatus after this returns sees the
		// new value.
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error with the current status and, when given, the filename and playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status extra comes from the field, so callers set the status first; every call site
		// here does.
		Intent intent = new Intent();
		intent.setAction(Audio331041_PlaylistManager.BORAD_ERROR);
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
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the stored status, not the field, so it reflects whichever service instance last wrote
	 * it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // Don't stop a file save
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// The cancel is done by setting the loader state directly; loadPlaylist then
					// sees isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra gives the 24-hour default; sending 0 or a negative value
				// disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_DEFAULT_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even when a playlist was read, so a cancelled load never
					// replaces currentPlaylist. The flag can come from onStartCommand while
					// loadPlaylist was running.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && 
							expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(BORAD_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on this success path.
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadIntent);
						}
					} else {
						// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader failed without an exception.
						Intent nlIntent = new Intent();
						nlIntent.setAction(BORAD_PLAYLIST_NOT_LOADED);
						nlIntent.addCategory(Intent.CATEGORY_DEFAULT);
						nlIntent.putExtra(EXTRA_STATUS, status.name());
						nlIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(nlIntent);
					}
				} else {
					// A null or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist old = currentPlaylist;
				if (old != null) {
					String oldId = old.id;
					// An absent resource id arrives as 0. getStringArray cannot resolve 0, so it
					// throws Resources.NotFoundException.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test. With the flag set,
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expanding starts stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old.id);
						return;
					} else if (old != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(old.id, old.name);
							if (expander != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descriptionResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								// Copies ordering, repeat, shuffle and position, so the expanded
								// playlist keeps the old one's playback settings.
								expander.orderBy = old.orderBy;
								expander.repeatMode = old.repeatMode;
								expander.shuffleMode = old.shuffleMode;
								expander.position = old.position;
								// The four arrays are passed in parallel; the expanded playlist
								// keeps the old id and name given to the constructor.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand wins over a built playlist, so currentPlaylist keeps
					// the old one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(BORAD_PLAYLIST_EXPANDED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(loadIntent);
						}
						// The save comes after the EXPANDED broadcast, so receivers hear of the
						// expansion before the save result.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					// Expanding needs a current playlist; without one, the error broadcast carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, but setting it here marks the save from the
				// moment the intent is handled.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is read by the worker, which may be in the middle of a load or expand
				// on its own thread.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running loader or expander.
				stopSelf();
			}
    	}
		// The super call also queues the cancel intent for onHandleIntent, which ignores that
		// action.
		return super.onStartCommand(intent, flags, startId);
    }
}
