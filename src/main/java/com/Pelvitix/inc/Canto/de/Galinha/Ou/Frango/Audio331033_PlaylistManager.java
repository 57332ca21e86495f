/*
 * Loads, expands and saves playlists as a background service that handles one queued intent at a
 * time. The result is kept in a static field that other classes read through getCurrentPlaylist.
 * Each step records a PlaylistStatus both in memory and in shared preferences, so activities can
 * poll it through readStatus and the is... helpers. Outcomes go out as broadcasts carrying the
 * filename or the playlist id. Loading passes through a PlaylistLoader and a freshness check,
 * while expanding builds a new playlist from four string-array resources and can chain into a
 * save. A CANCEL intent is caught in onStartCommand before the queue reaches it, and it sets flags
 * that the running handler checks afterwards.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331033_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance and is shared with whatever calls
	 * getCurrentPlaylist or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; // The currently-loaded or expanded playlist
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker thread.
	 */
	private volatile PlaylistStatus status; // Status of the current/last batch load/expand function

	// Set when a cancel action arrives.
	private volatile boolean cancelled;

	/**
	 * Replaced on every load and save, so a cancel only reaches the loader created most recently.
	 */
	private volatile Playlist.PlaylistLoader storage; // Handles loading and saving playlists
	private volatile Playlist.PlaylistExpander expander; // Handles expanding playlists

	/**
	 * Starts as UNKNOWN in memory only; the value already saved in preferences is left as it was
	 * until the first setStatus.
	 */
	public Audio331033_PlaylistManager() {
		super("Audio331033_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Attempts to load an existing playlist
	private Playlist loadPlaylist(String filename, long max_age_millis) {
		// Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
		// cancelled while load runs.
		storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (storage != null) {
			try {
				// Taken before load, so the age is measured from when loading started.
				long current_time = System.currentTimeMillis();
				storage.load(this, filename);
				// Returns null without changing status, so a failed load leaves LOADING in place
				// and a cancelled one is reported by the caller's cancel check.
				if (storage.isCancelled() || storage.hasFailed()) {
					return playlist; // Loading was cancelled or an error occured.
				}

				// Only load playlists that are newer than max_age
				long age = current_time - storage.timestamp;
				if (max_age_millis > 0 && (age < 0 || age > max_age_millis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = storage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// This is here so other classes can check the playlist's status
	// as their onResume and onCreate methods are called.
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;

		SharedPreferences sp =
			cw.getSharedPreferences(
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager",
				Context.MODE_PRIVATE
			);

		if (sp != null) {
			if (sp.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				stat = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return stat;
	}

	// Sets the current playlist to the given playlist.
	// Use only when the playlist is NOT being loaded from storage!
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is passed on to broadcastError, which then leaves the FILENAME extra
		// out.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}

		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Only reached after save returned normally, so PLAYLIST_SAVED always follows a SAVED
			// status.
			Intent intent = new Intent();
			intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
				filename
			);
			this.sendBroadcast(intent);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Stores the status in memory and in the shared preferences.
	private void setStatus(PlaylistStatus stat) {
		status = stat;

		SharedPreferences prefs =
			this.getSharedPreferences(
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager",
				Context.MODE_PRIVATE
			);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", stat.name());
				// commit writes synchronously, so the saved status is visible to readStatus before
				// any broadcast sent after this call.
				e.commit();
			}
		}
	}

	// Broadcasts the current status as an error.
	private void broadcastError(String filename, String playlist_id) {
		// Sends the status field, so callers must call setStatus with the error first, as every
		// call site here does.
		Intent intent = new Intent();
		intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (filename != null) {
			intent.putExtra(
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlist_id != null) {
			intent.putExtra(
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID",
				playlist_id
			);
		}

		this.sendBroadcast(intent);
	}

	// This is here so playlist expansion can be easily determined elsewhere.
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	// This too is here so playlist loading & expanding can be easily determined elsewhere.
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = readStatus(cw);
		return(stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = readStatus(cw);
		return(stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Leaves the loader running while it is SAVING, so a save in progress is not cut off when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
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

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME"
				);
				// Defaults to 86400000 ms (24 hours) when the sender gives no maximum age.
				final long max_age = intent.getLongExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L
				);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loaded_playlist = loadPlaylist(filename, max_age);
				// Checked after loading, so a CANCEL that arrived during the load turns even a
				// successful load into CANCELLED_LOADING.
				if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null
				 || !expander.isCancelled())) {
					if (loaded_playlist != null) {
						if (loaded_playlist != null) {
							Intent resp_intent = new Intent();
							resp_intent.setAction(
								"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_LOADED"
							);
							resp_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = loaded_playlist;
							resp_intent.putExtra(
								"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
								filename
							);
							this.sendBroadcast(resp_intent);
						}
					}
					else {
						// The STATUS extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
						// throwing.
						Intent resp_intent = new Intent();
						resp_intent.setAction(
							"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						);
						resp_intent.addCategory(Intent.CATEGORY_DEFAULT);
						resp_intent.putExtra(
							"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS",
							status.name()
						);
						resp_intent.putExtra(
							"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
							filename
						);
						this.sendBroadcast(resp_intent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever a prior LOAD or setCurrentPlaylist left here, so one
				// of them must come first.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlist_id = playlist.id;
				// Each resource id defaults to 0 when its extra is missing, so senders must supply
				// all four.
				final int files_res = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_res = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptions_res = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int track_types_res = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
				// Only the empty string blocks saving. A null filename with the flag set still
				// gives true, and savePlaylist then reports ERROR_SAVING.
				final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false
				));

				Playlist expanded_playlist = null;

				// Catches a cancel that arrived before expansion began, so no expander is created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(files_res);
							String[] titles = resources.getStringArray(titles_res);
							String[] descriptions = resources.getStringArray(descriptions_res);
							String[] track_types = resources.getStringArray(track_types_res);
							// These fields are copied separately because the expander's
							// constructor takes only the id and the name.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.source = playlist.source;
							expanded_playlist = expander
								.expand(files, titles, descriptions, track_types)
								.build();
						}
					}
				}
				// Expansion was cancelled while it was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
				if (expanded_playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded_playlist != null) {
						Intent resp_intent = new Intent();
						resp_intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resp_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers calling
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = expanded_playlist;
						resp_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
						this.sendBroadcast(resp_intent);
					}
					// The save runs after PLAYLIST_EXPANDED is sent, so receivers see EXPANDED
					// first and then SAVING and SAVED or an error.
					if (save_after_expanding) {
						savePlaylist(expanded_playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here first also covers the
				// null-input error path, which goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME"
				));
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	// Handles the cancel action as soon as it arrives, before queued intents are processed.
	@Override
	public int onStartCommand(Intent intent, int flags, int start) {
		if (intent != null) {
			final String action = intent.getAction();

			// Runs on the main thread as soon as the intent arrives, so it can reach a load or
			// expand already running on the worker thread.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.action.CANCEL".equals(action)) {
				// Only ever set to true, so from here on this instance reports every later LOAD as
				// cancelled and refuses every EXPAND.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super below and queued, and onHandleIntent
				// ignores it when it arrives.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, start);
	}
}
