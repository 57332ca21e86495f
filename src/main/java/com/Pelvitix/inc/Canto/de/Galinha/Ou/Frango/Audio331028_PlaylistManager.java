/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome as a broadcast. Each step also writes a PlaylistStatus to a private SharedPreferences
 * file, which other components read through the static readStatus helpers. The loaded or expanded
 * playlist lives in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist. An expand or save request therefore works on whatever the last load, expand
 * or setter left there. A cancel intent is caught in onStartCommand on the main thread, which
 * flags the service and cancels the live loader or expander while the worker is still busy.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331028_PlaylistManager extends IntentService {
	/**
	 * The status stored here outlives the service instance, so readStatus still returns the last
	 * state after the service has stopped.
	 */
	private static final String SHARED_PREFS_FILE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager";
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read by the main-thread cancel paths; savePlaylist also
	 * replaces it with a loader built for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset here, so later load and expand requests on the
	 * same instance take their cancelled branches.
	 */
	private volatile boolean cancelled;


	public Audio331028_PlaylistManager() {
		// IntentService needs a name for its worker thread.
		super("Audio331028_PlaylistManager");
	}

	/**
	 * These helpers let callers test progress without binding to the service; each one reads the
	 * persisted status afresh.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string always comes from
	 * setStatus via name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A SAVING run uses the loader field for its write, so the loader is cancelled only when
		// no save is in progress; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
				&& (loader.isPending()
					|| loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
			&&(expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fname = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS /* 24 hours */);
				// A null or empty name fails at once with ERROR_LOADING; a null name is left off
				// the error broadcast.
				if (fname == null || "".equals(fname)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
					return;
				} else {
					// Load the playlist.
					final Playlist p = loadPlaylistFile(fname, maxAgeMillis);
					// Checked after loading because a cancel from onStartCommand can arrive while
					// loadPlaylistFile runs on this thread.
					if (cancelled
						|| loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
						return;
					} else if (p != null) {
						if (p != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so receivers of the loaded broadcast, which
							// carries only the file name, can fetch the playlist with
							// getCurrentPlaylist.
							currentPlaylist = p;
							loadedIntent.putExtra(Audio331028_PlaylistManager.EXTRA_FILENAME, fname);
							sendBroadcast(loadedIntent);
						}
					} else {
						// A null result carries its reason in EXTRA_STATUS (STALE, NOT_FOUND or
						// ERROR_LOADING); a loader that fails without throwing leaves LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fname);
						sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources r = null;
				// Taken once, so a concurrent setCurrentPlaylist cannot change the playlist
				// partway through expansion.
				final Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					final String pid = toExpand.id;
					Playlist expanded = null;
					// All four ids default to 0, which names no resource, so getStringArray throws
					// unless the caller supplies every one.
					final int trackFilesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fname = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off; a null name passes this test but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fname)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null
						&& (r = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
						if (expander != null) {
							final String[] fileNames = r.getStringArray(trackFilesResId);
							final String[] titles = r.getStringArray(trackTitlesResId);
							final String[] descriptions = r.getStringArray(trackDescriptionsResId);
							final String[] types = r.getStringArray(trackTypesResId);
							// The expanded playlist keeps the source's version, timestamp, size
							// and flag.
							expander.version = toExpand.version;
							expander.timestamp = toExpand.timestamp;
							expander.fileSize = toExpand.fileSize;
							expander.flag = toExpand.flag;		
							expanded = expander.expand(fileNames, titles, descriptions, types)
								.build();
						}
					}
					// Catches a cancel that arrived from the main thread during expand().
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, which carries only the playlist id.
							currentPlaylist = expanded;
							expandedIntent.putExtra(Audio331028_PlaylistManager.EXTRA_PLAYLIST_ID,
								expanded.id);
							sendBroadcast(expandedIntent);
						}
						// Saving starts after the expanded broadcast, so receivers see EXPANDED,
						// then SAVED or ERROR_SAVING, each with its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, fname);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist, the error broadcast carries neither a file name
					// nor an id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fname = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; a null playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, fname);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, which is how a
		// cancel reaches a job the worker is still running. The cancel intent is still handed to
		// super, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static, so every service instance and every caller in the process share one playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sends the status most recently set, so callers call setStatus before this; the file name and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fname, String pid) {
		final Intent errIntent = new Intent();
		errIntent.setAction(BROADCAST_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra(EXTRA_STATUS, status.name());
		if (fname != null) {
			errIntent.putExtra(EXTRA_FILENAME, fname);
		}
		if (pid != null) {
			errIntent.putExtra(EXTRA_PLAYLIST_ID, pid);
		}
		sendBroadcast(errIntent);
	}

	private Playlist loadPlaylistFile(final String fname, final long maxAgeMillis) {
		Playlist result = null;
		final ContextWrapper ctx = this;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the load. For example, with a one-day limit of
				// 86,400,000 ms, a timestamp 90,000,000 ms before loadStarted is over the limit
				// and is reported STALE. A timestamp in the future gives a negative age and is
				// also STALE. A limit of 0 or less turns the check off.
				final long loadStarted = System.currentTimeMillis();
				loader.load(ctx, fname);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = loadStarted - loader.timestamp;
					if (maxAgeMillis > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						// A stale playlist is never read; the caller receives null with status
						// STALE.
						return result;
					} else {
						result = loader.readPlaylist(ctx);
						setStatus(PlaylistStatus.FRESH);
					}
				} 
			} catch (final FileNotFoundException notFound) {
				// This catch comes before the IOException one because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, final String fname) {
		if (playlist == null || fname == null || "".equals(fname)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so onDestroy's SAVING check leaves this write alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fname);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}
		// SAVED is set only after save returns without an IOException.
		setStatus(PlaylistStatus.SAVED);
		
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Audio331028_PlaylistManager.EXTRA_FILENAME, fname);
		sendBroadcast(savedIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Writes the same file and key that readStatus reads.
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Actions matched in onHandleIntent and onStartCommand; the broadcast actions below are sent
	 * with CATEGORY_DEFAULT.
	 */
	private static final String ACTION_LOAD = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys shared by the incoming requests and the outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_STATUS = "STATUS";
	private static Playlist currentPlaylist;
}
