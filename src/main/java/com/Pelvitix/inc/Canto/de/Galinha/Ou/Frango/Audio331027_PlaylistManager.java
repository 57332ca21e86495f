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
 * Loads, expands and saves playlists in the background, receiving job requests through
 * {@link Intent}s.
 * @see Playlist.PlaylistExpander
 */
public class Audio331027_PlaylistManager extends IntentService {
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread; the main thread sets their states to cancel a
	 * running job.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only an ACTION_CANCEL start command sets this, and this class never resets it, so every
	 * later load or expand job on the same service instance ends as cancelled.
	 */
	volatile private boolean cancelled;
	private static Playlist loadedPlaylist;
	
	/**
	 * The status is mirrored into these private preferences, so other components can read the last
	 * job's outcome without binding to the service.
	 */
	static final String PREFS_PACKAGE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager",
		PREF_KEY_STATUS = "STATUS";
	
	static final String EXTRA_FILENAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS",
		EXTRA_MAX_AGE_MILLISECS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String ACTION_EXPAND = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.action.EXPAND",
		ACTION_LOAD = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.action.CANCEL";
	
	/** Returns the playlist currently held by the PlaylistManager. */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Instantiates a playlist loader and attempts to load the specified playlist file.
	 * @param fileName Name of the playlist file to load
	 * @param maxAgeMillisecs Maximum allowed age of the file, in ms (or {@code 0} or less for no time
	 * limit); if older or unreadable, won't load anything and return {@code null}
	 * @return The loaded {@link Playlist}, or {@code null} if the loading was cancelled, failed with an
	 * error or the file was too old
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// This is taken before loading, so the time spent reading the file doesn't add to
				// its age.
				long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
				// A cancelled or incomplete load sets no status here, so the status the caller
				// stored stays in place.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If timestamp is later than now, the age is negative, and the file is treated
					// as too old. With a maximum age of 86400000 and an age of 90000000, the
					// status is STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else updateStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/** Returns the status of the most recent PlaylistManager job. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_PACKAGE, Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_KEY_STATUS)) {
				String statusName = sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no constant,
				// for example after a constant is renamed.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	/** Sets the current playlist held by the PlaylistManager. */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Instantiates a playlist loader and wraps the specified playlist contents in order to save the
	 * file using the loader.
	 * @param playlist Playlist to save
	 * @param fileName Name of the file to save
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name is reported as a save error and broadcast,
		// instead of being passed to the loader.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;
		try {
			loader.save(this, fileName);
			updateStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field is read by broadcastError; the preferences copy is for other components calling
	 * readStatus.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_PACKAGE, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so the status is stored before any following
				// broadcast, and receivers calling readStatus see it.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This extra carries the status set just before the call, so callers must update the
		// status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	/** Convenience method to check if the most recent PlaylistManager job was expanding a playlist. */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method to check if the most recent PlaylistManager job was loading or expanding
	 * a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method to check if the most recent PlaylistManager job was saving or expanding
	 * a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio331027_PlaylistManager() {
		super("Audio331027_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Don't terminate the loader if in the middle of saving
		if (status != PlaylistStatus.SAVING) {
			// Only an active load or download is flagged; the loader checks the flag on the worker
			// thread.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles intents for playlist loading, expansion and saving.
	 * @param intent Intent command received; will be {@code null} if the service was restarted after
	 * losing its process. For loading and saving, it holds the playlist filename; for expanding, it
	 * holds the resource IDs of the string arrays describing the tracks to add to the currently
	 * loaded playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// This is null when the system restarts the service after its process died; such a start
		// does nothing.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day (86400000 ms)
				final long maxAgePlaylist = 86400000L;
				// A value of 0 or less disables the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgePlaylist);
				
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Try to load the specified playlist file
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// This is checked after loading because a cancel can arrive during the load. A
				// cancelled expander left from an earlier expand job on this instance also counts.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				// if the load was incomplete.
				if (playlist == null) {
					// Broadcast an intent to notify receivers of the load outcome
					Intent notFound = new Intent();
					notFound.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notFound.addCategory(Intent.CATEGORY_DEFAULT);
					notFound.putExtra(EXTRA_STATUS, status.name());
					notFound.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notFound);
				}
				else {
					if (playlist != null) {
						// Broadcast an intent to notify receivers of the load outcome
						Intent loaded = new Intent();
						loaded.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers calling
						// getCurrentPlaylist get the new one.
						loadedPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loaded);
					}
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the last loaded playlist; without one, it fails at
				// once with ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist, expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Get the resource IDs of the string arrays describing the tracks to add
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports it as a save
					// error.
					boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId),
									titles = res.getStringArray(titlesResId),
									descriptions = res.getStringArray(descriptionsResId),
									trackTypes = res.getStringArray(trackTypesResId);
								
								// Settings are copied from the loaded playlist, so the expanded
								// one keeps its title, description and duplicate rules.
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.removeDuplicates = playlist.removeDuplicates;
								expander.exhaustive = playlist.exhaustive;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// This is checked before the result, so a cancel during expansion is reported
					// even if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							
							if (expandedPlaylist != null) {
								// Broadcast an intent to notify receivers of the expansion outcome
								Intent expanded = new Intent();
								expanded.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist is replaced before the broadcast, so
								// receivers read the expanded one.
								loadedPlaylist = expandedPlaylist;
								expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(expanded);
							}

							// The save runs after the EXPANDED broadcast, so receivers learn of
							// the expansion before any save result.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no loaded playlist, it ends in
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// No further action needed here, cancelling is handled in onStartCommand
			}
		}
	}
	
	/** @see IntentService#onStartCommand(Intent, int, int) */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here on the main thread because onHandleIntent runs jobs one at
		// a time, so a queued cancel intent would only be handled after the job it is meant to
		// stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping an IntentService discards the intents still queued behind the current job.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
