/*
 * Runs playlist load, expand and save requests on the single IntentService worker thread, so
 * requests are handled one after another in arrival order, while cancel requests are caught
 * earlier on the main thread in onStartCommand. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand reads and save writes out. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through readStatus and the is* helpers. Results and failures go out as broadcasts carrying the
 * file name, playlist id or status name.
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
 * Service for managing the current {@link Playlist}.
 * Playlists can be loaded from a file, expanded from string-array resources
 * or saved back to a file. All operations happen asynchronously but one at a time
 */
public class Audio331043_PlaylistManager extends IntentService {

	/**
	 * Broadcast after a playlist is saved
	 */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
    	"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast after a playlist is expanded
	 */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
    	"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast after a playlist is loaded
	 */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
    	"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast when loading a playlist fails
	 */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
    	"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast when an operation fails or is cancelled
	 */
    private static final String ACTION_BROADCAST_ERROR =
    	"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Load a playlist from a file and
	 * broadcast {@link #ACTION_BROADCAST_PLAYLIST_LOADED}
	 */
    private static final String ACTION_LOAD =
    	"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.action.LOAD";
	
	/**
	 * Expand the current playlist and broadcast {@link #ACTION_BROADCAST_PLAYLIST_EXPANDED}
	 */
    private static final String ACTION_EXPAND =
    	"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.action.EXPAND";	

	/**
	 * Broadcast {@link #ACTION_BROADCAST_PLAYLIST_SAVED} if the playlist was
	 * sucessfully saved, otherwise {@link #ACTION_BROADCAST_ERROR}
	 */
    private static final String ACTION_SAVE =
    	"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.action.SAVE";
	/**
	 * Cancel the current operation
	 */
    private static final String ACTION_CANCEL =
    	"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.action.CANCEL";

	/**
	 * Key for saving the status in the shared preferences
	 */
    private static final String PREF_KEY_STATUS = "STATUS";
    
    /**
     * Name of the shared preferences file that holds the {@link PlaylistStatus}
     */
	private static final String PREF_FILE =
		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager";

	/**
	 * Extra key for the status in broadcasts
	 */
    private static final String STATUS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";

	/**
	 * Extra key for the string-array resource id of the track files
	 */
    private static final String FILES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra key for the string-array resource id of the track titles
	 */
    private static final String TITLES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra key for the string-array resource id of the track descriptions
	 */
    private static final String DESCRIPTIONS_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra key for the string-array resource id of the track types
	 */
    private static final String TRACK_TYPES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra key for the playlist file name
     */
    private static final String FILENAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";
    /**
     * Extra key telling whether the expanded playlist should be saved
     */
    private static final String SAVE_AFTER_EXPANDING = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra key for the maximum age of a loaded playlist
     */
    private static final String MAX_AGE_MILLISECS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used as a key in updating the Playlist ID in broadcasts
     */
    private static final String PLAYLIST_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Defined as 86400000 <small>(24 * 60 * 60 * 1000)</small>
     */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Shared by every instance of the service and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist; only a successful load or expand replaces it, and ACTION_SAVE writes out
	 * whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it, so it must be set before
	 * broadcastError or the NOT_LOADED broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread; nothing in this
	 * class clears it, so once set, every later load or expand in the same service instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds whichever loader ran last, for loading or for saving, so onStartCommand and onDestroy
	 * can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio331043_PlaylistManager() {
		super("Audio331043_PlaylistManager");	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	// Cancellation is handled here so it takes effect while another intent is being processed
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
		
			// A cancel request flags the service and any in-flight loader or expander, then calls
			// stopSelf; the intent is still passed to super below, so it is also queued and later
			// reaches onHandleIntent, where its branch does nothing.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				this.stopSelf();
			} 
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Stops pending or running work when the service goes away, except that the loader is left
		// alone while the status is SAVING.
		if(status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			// Load: the status starts as LOADING, then loadPlaylist moves it to FRESH, STALE,
			// NOT_FOUND or ERROR_LOADING, or leaves it LOADING when the loader was cancelled or
			// failed.
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME);
				// A missing extra means a one-day limit; a value of zero or less turns the age
				// check off in loadPlaylist.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					
					// Any cancellation takes precedence over the load result, even a successful
					// one, and currentPlaylist is then left unchanged.
					if(cancelled == true || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(loadedPlaylist != null) {
							if(loadedPlaylist != null) {
								Intent broadcast =
									new Intent();
								broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The status stays FRESH here; only the file name goes into the
								// broadcast.
								currentPlaylist = loadedPlaylist;
								broadcast.putExtra(FILENAME, filename);
								sendBroadcast(broadcast);				
							}
						} else {
							Intent broadcast =
								new Intent();
							// The STATUS extra tells the receiver why, e.g. STALE when the file
							// was older than maxAge or NOT_FOUND when it does not exist.
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(STATUS, status.name());
							broadcast.putExtra(FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				Resources resources = null;
				boolean saveAfterExpanding = false;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				String partialPlaylistId = null;
				
				// Expansion works on the playlist left by a previous load or expand; with none,
				// ERROR_EXPANDING is reported and nothing else happens.
				final Playlist partialPlaylist = currentPlaylist;
				if(partialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				partialPlaylistId = partialPlaylist.id;
				
				// Missing resource ids default to 0; each must name a string-array resource, since
				// getStringArray throws Resources.NotFoundException for an id it cannot resolve.
				filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(FILENAME);
				// A null file name still passes this test, so the flag is read; savePlaylist then
				// rejects the null name and reports ERROR_SAVING.
				if(!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylistId);
					return;
				} else if(partialPlaylist != null) {				
					resources = getResources();
					if(resources != null) {	
						// A new expander is created per request and kept in the field so a cancel
						// arriving meanwhile can reach it; it takes the id, the name and the
						// metadata copied below from the partial playlist.
						playlistExpander = new Playlist.PlaylistExpander(
							partialPlaylist.id,
							partialPlaylist.name);
						if(playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							playlistExpander.creator = partialPlaylist.creator;
							playlistExpander.info = partialPlaylist.info;
							playlistExpander.annotation = partialPlaylist.annotation;
							playlistExpander.image = partialPlaylist.image;
							
							// The four arrays are handed over as read; expand runs on this worker
							// thread and finishes before the cancellation check below.
							playlist = playlistExpander.expand(files,
								titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked before the result, so a cancel during expand reports CANCELLED_EXPANDING
				// even when a playlist was built.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylistId);
				} else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if(playlist != null) {
						Intent broadcast =
							new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the partial one, and the EXPANDED
						// broadcast goes out before any save, so receivers can get it while the
						// save is still running; the save then sends its own SAVED or error
						// broadcast.
						currentPlaylist = playlist;
						broadcast.putExtra(PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
						
						if(saveAfterExpanding) {						
							savePlaylist(playlist, filename);
						}
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, partialPlaylistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING for a null playlist or
				// file name.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status written by setStatus, so it works from any component with a context;
	 * without a stored value it returns UNKNOWN, and Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if(settings != null && settings.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving; an expand request with SAVE_AFTER_EXPANDING ends in
	 * savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
	 * null, with the reason recorded in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// add to the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// Example with maxAge one day (86400000 ms): a timestamp 3600000 ms before now
					// gives age 3600000, and the playlist is read as FRESH; a timestamp two days
					// old, or one later than now (negative age), marks it STALE and nothing is
					// read.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch(FileNotFoundException ex) {
				// FileNotFoundException is caught before IOException because it is a subclass; in
				// the other order a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}
		
	/**
	 * Writes the playlist through a fresh loader and broadcasts SAVED with the file name; a null
	 * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast =
						new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME, filename);
					sendBroadcast(broadcast);
					
					// Returning here keeps the success path from reaching the error report below.
					return;
				} catch(IOException ex) {
					ex.printStackTrace();
				} 
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * Updates the field first and then the preference, so in-process and cross-component readers
	 * both get the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String partialPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is the current field value, so callers set the error status before
		// calling this.
		broadcast.putExtra(STATUS, status.name());
		if(filename != null) 
			broadcast.putExtra(FILENAME, filename);
		if(partialPlaylistId != null)
			broadcast.putExtra(PLAYLIST_ID, partialPlaylistId);
		sendBroadcast(broadcast);
	}
}
