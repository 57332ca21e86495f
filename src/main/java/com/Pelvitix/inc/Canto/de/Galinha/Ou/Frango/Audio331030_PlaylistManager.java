/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A LOAD intent reads a saved
 * playlist and rejects it when it is older than a maximum age. An EXPAND intent rebuilds the
 * current playlist from four string-array resources and can save it afterwards, and a SAVE intent
 * writes the current playlist to a file. Each job records a PlaylistStatus both in a field and in
 * private SharedPreferences, where the static helpers can read it from any context, and ends with
 * a broadcast of the outcome. A CANCEL intent is caught in onStartCommand on the main thread,
 * which flags the loader and expander so a running job can stop early.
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

public class Audio331030_PlaylistManager extends IntentService {
	/**
	 * Last status set by updateStatus; volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives each service instance; LOAD and EXPAND replace it only on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Loader of the current load or save job, kept so that a cancel or onDestroy can mark it
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistBuilder = null;
	
	/**
	 * Set only by a CANCEL intent and it stays set for the life of this service instance; once
	 * set, LOAD results are reported as CANCELLED_LOADING and EXPAND stops before building.
	 */
	private volatile boolean cancelled = false;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, the file is missing or unreadable, or
	 * the file is too old; a maxAge of 0 or less skips the age test. With maxAge 86,400,000 ms, a
	 * file stamped 90,000,000 ms before now is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStore = new Playlist.PlaylistLoader();
		
		Playlist loadedPlaylist = null;
		
		if (playlistStore != null) {
			try {
				// now is taken before loading, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				// Leaves status untouched; onHandleIntent then reports CANCELLED_LOADING if the
				// loader was cancelled, and otherwise NOT_LOADED with status still LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) return loadedPlaylist;
				
				if (maxAge > 0) {
					long age = now - playlistStore.timestamp;
					// A negative age means the timestamp lies after now, for example after a clock
					// change, and it is treated as stale like an old file.
					if (age < 0 || age > maxAge) {
						updateStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
						
						return loadedPlaylist;
					}
				}
				
				// readPlaylist runs only after the age test, so a stale file is never read into a
				// Playlist.
				loadedPlaylist = playlistStore.readPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Lets callers outside the service poll progress. Returns UNKNOWN when nothing was stored; a
	 * stored string that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences status_store = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (status_store != null && status_store.contains("STATUS")) {
			String str = status_store.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str);
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Broadcasts PLAYLIST_SAVED with the filename on success. Sets ERROR_SAVING and broadcasts an
	 * error when the playlist is null, the filename is null or empty, or save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			return;
		}
				
		updateStatus(PlaylistStatus.SAVING);
		
		// Replacing playlistStore makes a later cancel act on this save; onDestroy leaves the
		// loader alone while status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		
		if (playlistStore == null) return;
		
		try {
			playlistStore.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(EVENT_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(EXTRA_FILENAME, filename);
			
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	public Audio331030_PlaylistManager() {
		super("Audio331030_PlaylistManager");
	}
	
	/**
	 * The field serves broadcastError and onDestroy, and the STATUS preference serves readStatus;
	 * commit writes synchronously, so readStatus sees the new value before any broadcast that
	 * follows.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences status_store = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (status_store != null) {
			SharedPreferences.Editor editor = status_store.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so it must be called after updateStatus to report the right
	 * failure; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(EVENT_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
		        status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is marked CANCELLED only when status is not SAVING, so a save in progress is not
	 * flagged; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Each branch sets a starting status first, so readStatus reports progress while the job runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent != null ? intent.getAction() : null;

		if (intent == null) return;
		
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default max age is 24*60*60*1000 = 86,400,000 ms, one day; an explicit 0 or
			// negative value turns off the age test in loadPlaylist.
			long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxage);
			
			// A cancel from onStartCommand can arrive while loadPlaylist runs, so all three cancel
			// signals are checked before reporting; a cancelled run sends an error instead of a
			// loaded or not-loaded event.
			if (!cancelled &&
				(playlistStore == null || !playlistStore.isCancelled()) &&
				(playlistBuilder == null || !playlistBuilder.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(EVENT_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
					// LOADING when the loader failed without an exception.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(notLoadedIntent);
				}
			} else {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND works on the playlist left by an earlier LOAD or EXPAND; if there is none, it
			// fails at once with ERROR_EXPANDING.
			final Playlist oldPlaylist = getCurrentPlaylist();
			
			if (oldPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				return;
			}
			
			Playlist expandedPlaylist = null;
			
			final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename also passes the empty-string test; if the save flag is set,
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, oldPlaylist.id);
				expandedPlaylist = null;
				return;
			} else if (oldPlaylist != null) {
				final Resources res = getResources();
				
				if (res != null) {
					// The expanded playlist keeps the old id and name and copies description,
					// author, category and homepage; only the tracks come from the resources.
					playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					
					if (playlistBuilder != null) {
						// Each resource id comes from an intent extra with default 0, and the four
						// arrays go to expand together.
						final String[] stream_urls = res.getStringArray(files_res_id);
						final String[] stream_titles = res.getStringArray(titles_res_id);
						final String[] track_descriptions = res.getStringArray(descriptions_res_id);
						final String[] track_types = res.getStringArray(track_types_res_id);								
						
						playlistBuilder.description = oldPlaylist.description;
						playlistBuilder.author = oldPlaylist.author;
						playlistBuilder.category = oldPlaylist.category;
						playlistBuilder.homepage = oldPlaylist.homepage;
						
						Playlist newPlaylist = playlistBuilder.expand(stream_urls, stream_titles, track_descriptions, track_types).build();
						
						expandedPlaylist = newPlaylist;
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			} else {
				expandedPlaylist = null;
			}
			
			// A cancelled expander takes priority over any built result, so a playlist finished
			// after a cancel is dropped and the shared playlist stays as it was.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, oldPlaylist.id);
			} else if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);

				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(EVENT_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist(expandedPlaylist);
	                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
	                sendBroadcast(expandedIntent);
				}
				
				// Saving runs on the same worker thread after the EXPANDED broadcast and moves
				// status to SAVING, then SAVED or ERROR_SAVING.
				if (saveAfter) savePlaylist(expandedPlaylist, filename);
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, oldPlaylist.id);
            }
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist takes the shared playlist as it stands now; a null playlist gives
			// ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);
			
			savePlaylist(getCurrentPlaylist(),
			             intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while an earlier job is still running. The CANCEL intent still goes to super and
	 * later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Private preferences file holding the STATUS key that updateStatus and readStatus share.
	 */
	private static final String PLAYLIST_MANAGER_PREFS =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager";

	private static final String ACTION_LOAD =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT; receivers tell the outcomes apart by
	 * these names.
	 */
	private static final String EVENT_PLAYLIST_LOADED =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String EVENT_PLAYLIST_NOT_LOADED =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EVENT_PLAYLIST_EXPANDED =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EVENT_PLAYLIST_SAVED =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EVENT_ERROR =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions and events, so senders must use these
	 * exact strings.
	 */
	private static final String EXTRA_STATUS =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";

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
}
