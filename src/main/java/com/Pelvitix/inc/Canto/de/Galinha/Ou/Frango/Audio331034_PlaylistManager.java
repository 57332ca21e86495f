/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome through a broadcast. Each status
 * change is kept both in a volatile field and in shared preferences, so the static readStatus
 * helpers can answer from any ContextWrapper. Load and expand store their result in the static
 * currentPlaylist, which expand and save later read, so expand and save act on the playlist left
 * by an earlier load or expand. A CANCEL intent is acted on in onStartCommand on the main thread,
 * flagging the running loader or expander instead of waiting its turn in the queue.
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
 * A service to load and expand playlist and save them.
 */
public class Audio331034_PlaylistManager extends IntentService {
	
	/* Handle to current playlist.  */
	private static Playlist currentPlaylist;
	
	/* Loads or saves a playlist.  */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/* Expands a playlist.    */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/* If true, then a cancel intent has been received.  */
	private volatile boolean cancelled;
	
	/* Current status.  */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates the playlist manager intent service.
	 */
	public Audio331034_PlaylistManager() {
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("Audio331034_PlaylistManager");
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh enough; otherwise returns null with the reason left in status. The loader is kept in a
	 * field so onDestroy and a CANCEL intent can mark it cancelled mid-load.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// started.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// If neither of the two methods below are
				// true, then the load must have been successful.
				if (!(playlistLoader.isCancelled() ||
					  playlistLoader.hasFailed())) {
					// With the default limit of 86400000 ms, a timestamp two days old gives age
					// 172800000, which is over the limit, so the status is STALE and null is
					// returned. A timestamp ahead of now gives a negative age and is also stale,
					// while a limit of 0 or less skips the check.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 &&
						(age < 0 || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND without a stack trace; other I/O errors
				// become ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}	
		return playlist;
	}	
	
	/**
	 * Reads the status last written by updateStatus under the same preferences name, returning
	 * UNKNOWN when nothing has been stored. valueOf needs the stored string to be an exact
	 * constant name, which updateStatus provides by storing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		SharedPreferences sp = cw.getSharedPreferences(
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager", 0);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Shared by all instances through the static field; holds the result of the latest successful
	 * load or expand, or whatever setCurrentPlaylist stored.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist The update playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to the file, moving status through SAVING then SAVED, and broadcasts
	 * PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an IOException
	 * leaves error true, which sets ERROR_SAVING and sends the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = true;
		if (playlist != null && fileName != null && !("".equals(fileName))) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			error = false;
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(
						"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(
						"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", 
						fileName);
					sendBroadcast(savedIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}	
			}
		}
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value once this returns. The
	 * volatile field mirrors it for broadcasts.
	 */
	private void updateStatus(PlaylistStatus status) {
		// Set first so broadcasts built after this call, which read the field, report the new
		// status.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager", 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status as the reason; the file name and playlist id extras are added
	 * only when non-null, so receivers must check whether they are present.
	 */
	private void broadcastError(String playlistFilename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", 
				             status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra(
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", 
				playlistFilename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", 
				playlistID);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * These checks read the stored status rather than an instance field, so callers need only a
	 * ContextWrapper and not the running service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving so a write in progress is not marked cancelled;
		// otherwise a pending or running load, and any pending or running expansion, are cancelled
		// as the service goes away.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && 
			(playlistLoader.isPending() ||
			 playlistLoader.isRunning())) {
			playlistLoader.state = 
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && 
			(playlistExpander.isPending() ||
			 playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread one intent at a time, so load, expand and save never overlap
		// here; the cancelled flag and the loader and expander fields are how a CANCEL reaches
		// this work.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a CANCEL is dropped rather than published.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(
								"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored in the static field before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(
								"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", 
								fileName);
							sendBroadcast(loadedIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
							"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING
						// from loadPlaylist, or still LOADING when the loader reported failure
						// without throwing.
						notLoadedIntent.putExtra(
							"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", 
							status.name());
						notLoadedIntent.putExtra(
								"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", 
								fileName);
						sendBroadcast(notLoadedIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load or expand; with none, it
				// ends in ERROR_EXPANDING with neither file name nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is taken before expansion so error broadcasts name the playlist that
					// was being expanded.
					String playlistID = playlist.id;
					int entriesID = intent.
						getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",  0);
					int titlesID = intent.
						getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsID = intent.
						getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesID = intent.
						getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra(
							"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off; a null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(fileName))) 
						? intent.
						  getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
						: false;
					// A CANCEL received before the work starts ends the expansion here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = 
								new Playlist.PlaylistExpander(
										playlist.id,
										playlist.name);
							if (playlistExpander != null) {
								// The four arrays come from resource ids passed in the intent;
								// expand combines them with the id and name given to the
								// constructor and the title, link, description and image URL
								// copied onto the expander.
								String[] entries = resources.getStringArray(entriesID);
								String[] titles = resources.getStringArray(titlesID);
								String[] descriptions = resources.getStringArray(descriptionsID);
								String[] trackTypes = resources.getStringArray(trackTypesID);
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.title = playlist.title;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								playlist = 
						    		expander.expand(entries, 
					    							 	titles, 
					    							 	descriptions, 
				    								   	trackTypes).
									build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel during expand is checked before the result, so a cancelled
					// expansion is never published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						/* Emit a broadcast. */
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
								"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist with the expanded one, so a later SAVE
							// writes the expanded form.
							currentPlaylist = playlist;
							expandedIntent.
								putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID",
										 playlist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving comes after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}	
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, 
							  int flags, 
							  int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL can flag the loader and
		// expander while another intent is still being handled on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			/* If a cancel intent has been received. */
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.action.CANCEL".equals(action)) {
				/* If an expander or loader are active,
				 * cancel them.
				 */
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				/* Stop this service. */
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, still goes to the IntentService queue, where
		// onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
