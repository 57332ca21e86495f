/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * rebuilds the current playlist from string-array resources, SAVE writes the current playlist, and
 * CANCEL stops work in progress. The shared result is the static current playlist. Progress is
 * kept as a PlaylistStatus, both in a field and in private SharedPreferences under "STATUS", so
 * other components can poll it through readStatus and the is... helpers. Outcomes are sent as
 * broadcasts: loaded, not loaded, expanded, saved or error. EXPAND needs a current playlist set
 * beforehand, by a successful LOAD or by setCurrentPlaylist.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and saving playlists
 * in a background thread.
 */
public class Audio331042_PlaylistManager extends IntentService {
	/**
	 * Holds the value last passed to setStatus and is sent as the STATUS extra of error and
	 * not-loaded broadcasts; volatile because onDestroy and onStartCommand read it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread; onHandleIntent checks it after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Keeps the active loader reachable so onStartCommand and onDestroy can mark it cancelled from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist stays available after this service instance is destroyed and a new
	 * one handles the next intent.
	 */
	private static Playlist currentPlaylist = null;

	public Audio331042_PlaylistManager() {
		super("Audio331042_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as setStatus, or the status written there is not
		// found here.
		SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String strName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = Audio331042_PlaylistManager.readStatus(ctxWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = Audio331042_PlaylistManager.readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = Audio331042_PlaylistManager.readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the playlist only for a fresh file. Stale, missing and unreadable files give null
	 * with status STALE, NOT_FOUND or ERROR_LOADING; a cancelled or failed load gives null and
	 * leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load, so time spent loading the file does not count toward its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return null;
				}
				// Example: with the default maxAgeMillis of 86,400,000 and a file timestamp 25
				// hours before now, diff is 90,000,000, which exceeds the limit, so the status
				// becomes STALE.
				long diff = now - playlistFile.timestamp;
				// A zero or negative maxAgeMillis turns the age check off; a negative diff means
				// the timestamp is later than now and also counts as stale.
				if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					// The early return keeps a successful save from reaching the error status and
					// broadcast below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit, which writes before returning, so a readStatus call made right afterwards sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status first, as each call in
	 * this class does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is still saving is left running, so destroying the service does not cut a
		// save short.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
				// The default age limit is 24 hours: 60 * 60 * 24 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancel checks run after loading, so a CANCEL that arrives mid-load
					// yields CANCELLED_LOADING even when loadPlaylist returned a playlist.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled()))	{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only when a load succeeds;
								// failures leave the previous one in place.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING if load reported cancel or failure.
							broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A missing or empty filename fails at once, without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is read once into a local, so the expansion works on a single
				// playlist even if the static field is replaced meanwhile.
				Playlist playlist = null, oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = oldPlaylist.id;
				// An absent resource-id extra gives 0, and Resources.getStringArray throws
				// Resources.NotFoundException for that id.
				final int filesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
				// Saving after an expand needs the flag and a filename that is not empty; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename) &&
						intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (oldPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander takes the old playlist's id and name, and the title,
						// author, description and version are copied to it below, so the expanded
						// playlist keeps the same identity.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.title = oldPlaylist.title;
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.version = oldPlaylist.version;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel is checked before the result, so a playlist built after cancellation is
				// discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// The chained save replaces EXPANDED with SAVING and then SAVED or
					// ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// When there is no current playlist, savePlaylist ends with ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME"));
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier intent is still being handled on the worker thread.
		if (intent != null && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// super still queues the CANCEL intent, and onHandleIntent then does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
