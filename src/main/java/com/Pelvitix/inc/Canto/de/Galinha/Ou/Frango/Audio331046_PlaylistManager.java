package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads, expands and saves {@link Playlist}s off the main thread.
 * 
 * The status of the last operation is saved to Shared Preferences and can be retrieved
 * using {@link #readStatus(ContextWrapper)}.
 * 
 */
public class Audio331046_PlaylistManager extends IntentService {
	//
	// data members
	//
	/** the current playlist */
	private static Playlist currentPlaylist = null;
	
	/** the playlist loader is volatile since it can be cancelled from other threads */
	private volatile Playlist.PlaylistLoader loader;
	
	/** the playlist expander is volatile since it can be cancelled from other threads */
	private volatile Playlist.PlaylistExpander expander;
	
	/** volatile since onStartCommand() can set it while an intent is handled */
	private volatile boolean cancelled;
	
	/** status of the last operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//
	// static public data members
	//
	/** preference file that Audio331046_PlaylistManager writes to store the playlist status */
	static final String PREFERENCES_FILE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager";

    /** preference key of the status of the last operation */
    static final String STATUS = "STATUS";

    /** action to load a playlist */
    public final static String ACTION_LOAD = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.action.LOAD";

    /** action to expand the current playlist */
    public final static String ACTION_EXPAND = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.action.EXPAND";

    /** action to save the current playlist */
    public final static String ACTION_SAVE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.action.SAVE";

    /** action to cancel the current work */
    public final static String ACTION_CANCEL = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.action.CANCEL";

    /** broadcast sent when a playlist was loaded */
    public final static String ACTION_PLAYLIST_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** broadcast sent when a playlist was not loaded */
    public final static String ACTION_PLAYLIST_NOT_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** broadcast sent when a playlist was expanded */
    public final static String ACTION_PLAYLIST_EXPANDED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** broadcast sent when a playlist was saved */
    public final static String ACTION_PLAYLIST_SAVED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** broadcast sent on an error or cancel */
    public final static String ACTION_ERROR = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.ERROR";

    /** filename extra for an intent to load or save a playlist */
    public final static String EXTRA_FILENAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";

    /** maximum age in milliseconds of a cached playlist file extra for an intent */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** status extra of the error and not-loaded broadcasts */
    public final static String EXTRA_STATUS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";

    /** playlist id extra of the expanded and error broadcasts */
    public final static String EXTRA_PLAYLIST_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";
    
    /** save after expanding flag for an intent to expand a playlist */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** files string array resource id for an intent to expand a playlist */
    public final static String EXTRA_FILES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID";
    
    /** titles string array resource id for an intent to expand a playlist */
    public final static String EXTRA_TITLES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID";
    
    /** descriptions string array resource id for an intent to expand a playlist */
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** track types resource id for an intent to expand a playlist */
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
	
    //
    // constants
    //
	/** default maximum age of a playlist file */
	private static final long MAX_FILE_CACHE_AGE_MILLISECS = 86400000L; // 1 day
	
	
	//
	// methods
	//
	
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio331046_PlaylistManager() {
        // IntentService handles queued intents one at a time on a worker thread with this name, so
        // the onHandleIntent branches never overlap each other.
        super("Audio331046_PlaylistManager");
    }

	/**
	 * Gets the current playlist; if none exists, returns <i>null</i>.
	 * 
	 * @return current playlist instance or <i>null</i>
	 */
	static Playlist getCurrentPlaylist() { return Audio331046_PlaylistManager.currentPlaylist; }

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) { Audio331046_PlaylistManager.currentPlaylist = playlist; }

 	/**
	 * Gets the status of the last operation or <i>UNKNOWN</i>.
	 * 
	 * @param context the context
	 * @return status
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// This is returned when the preference file has no STATUS key, for example before any
    	// operation has run.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context
                .getSharedPreferences(Audio331046_PlaylistManager.PREFERENCES_FILE,
                        MODE_PRIVATE);
        // The status is stored by enum name. valueOf throws IllegalArgumentException if the stored
        // string is not a PlaylistStatus constant.
        if (preferences != null && preferences.contains(STATUS))
        	status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

	/**
	 * Gets whether we're expanding a playlist.
	 * 
	 * @param context the context
	 * @return whether expanding
	 */
    static boolean isExpanding(ContextWrapper context) {
    	// This reads the persisted status, so it reports the last status written even after the
    	// service has stopped.
    	return Audio331046_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
	 * Gets whether we're loading or expanding a playlist.
	 * 
	 * @param context the context
	 * @return whether was loading or expanding
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audio331046_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Gets whether we're saving or expanding a playlist.
	 * 
	 * @param context the context
	 * @return whether was saving or expanding
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audio331046_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override public void onCreate() {
        super.onCreate();
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override public void onDestroy() {
    	// cancel loading or expanding
        if (status != PlaylistStatus.SAVING && loader != null &&
    	        (loader.isPending() || loader.isRunning()))
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The loader test above skips SAVING so that a save in progress is not marked cancelled.
        // The expander is cancelled in any status while it is running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        	expander.cancel();

    	super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override protected void onHandleIntent(Intent intent) {
    	// A null intent has no action, so nothing runs and no status is written.
    	if (intent == null)
    		// problem
    		return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	final Intent localIntent;
        	Playlist playlist = null;
        	// assume we're loading
            setStatus(PlaylistStatus.LOADING);
            // A missing max-age extra means one day (86,400,000 ms). Zero or a negative value
            // turns the age check off in loadPlaylist.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            		Audio331046_PlaylistManager.MAX_FILE_CACHE_AGE_MILLISECS);
        	// A missing or empty filename fails at once. A null filename is left out of the error
        	// broadcast.
        	if (filename == null || "".equals(filename)) {
        		// error
        		setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
        	}
        	else {
	            // loadPlaylist writes STALE, FRESH, NOT_FOUND or ERROR_LOADING itself. If the
	            // loader is cancelled or fails while opening, the status stays LOADING.
	            playlist = loadPlaylist(filename, maxAgeMillisecs);
	            // notify
	            if (this.cancelled || this.loader != null && this.loader.isCancelled() || 
	            		this.expander != null && expander.isCancelled()) {
	        		// cancelled
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	// A cancel takes precedence over the result: even a loaded playlist is dropped
	            	// and currentPlaylist is left unchanged.
	            	broadcastError(filename, null);
	            }
	            else {
		            if (playlist != null) {
		            	// notify successful load
		            	if (playlist != null) {
			                // setup and send broadcast
			                localIntent = new Intent();
			                localIntent.setAction(ACTION_PLAYLIST_LOADED);
			                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // currentPlaylist is replaced only on success, and before the
			                // broadcast, so receivers calling getCurrentPlaylist see the new
			                // playlist.
			                currentPlaylist = playlist;
			                localIntent.putExtra(EXTRA_FILENAME, filename);
			                sendBroadcast(localIntent);
		            	}
		            }
		            else {
		            	// broadcast
		                localIntent = new Intent();
		                localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // This carries the status loadPlaylist left, for example STALE rather than
		                // NOT_FOUND, so receivers can tell an old cache from a missing file.
		                localIntent.putExtra(EXTRA_STATUS, status.name());
		                localIntent.putExtra(EXTRA_FILENAME, filename);
		                sendBroadcast(localIntent);
		            }
	            }
        	}
        }
        
        else if (ACTION_EXPAND.equals(action)) {
        	// assume we're expanding
            setStatus(PlaylistStatus.EXPANDING);
            // get expansion data
        	final Playlist currentPlaylist = Audio331046_PlaylistManager.currentPlaylist;
        	// With no current playlist nothing is expanded, and the error broadcast has neither a
        	// filename nor a playlist id.
        	if (currentPlaylist == null) {
        		// nothing to expand
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
            // The id is captured now so error broadcasts name the playlist that was being
            // expanded.
            final String currentPlaylistId = currentPlaylist.id;
            // Every resource id extra is required. 0 is not a valid resource id, so getStringArray
            // below throws Resources.NotFoundException for a missing extra.
            int filesStringArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesStringArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsStringArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesStringArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename is excluded here. A null filename passes this check and is
            // then rejected in savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && 
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // expand
            Playlist playlist = null;
            // The flag is set by ACTION_CANCEL in onStartCommand and is never cleared in this
            // class.
            if (this.cancelled) {
        		// cancelled
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, currentPlaylist.id);
            	return;
            }
            else if (currentPlaylist != null) {
	            // not cancelled
            	final Resources resources = getResources();
            	if (resources != null) {
	            	// The expander is kept in the volatile field so that onStartCommand and
	            	// onDestroy can cancel it from another thread.
	            	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	            	if (expander == null)
	            		playlist = null;
	            	else {
			            final String[] filesStringArray = resources.getStringArray(filesStringArrayResId);
			            final String[] titlesStringArray = resources.getStringArray(titlesStringArrayResId);
			            final String[] descriptionsStringArray = resources.getStringArray(descriptionsStringArrayResId);
			            final String[] trackTypesStringArray = resources.getStringArray(trackTypesStringArrayResId);
			            // A local copy means a later reassignment of the field cannot change which
			            // expander is configured and run.
			            final Playlist.PlaylistExpander localExpander = expander;
			            // Position, index and the repeat and shuffle modes are copied so the
			            // expanded playlist resumes where the current one was.
			            localExpander.currentIndex = currentPlaylist.currentIndex;
			            localExpander.repeatMode = currentPlaylist.repeatMode;
			            localExpander.currentPosition = currentPlaylist.currentPosition;
			            localExpander.shuffleMode = currentPlaylist.shuffleMode;
			            playlist = localExpander.expand(filesStringArray, 
			            		titlesStringArray, descriptionsStringArray, trackTypesStringArray).build();
	            	}
            	}
            }            
            // This is checked after expanding because a cancel can arrive while expand runs.
            // The result is then discarded and currentPlaylist is kept.
            if (this.expander != null && this.expander.isCancelled()) {
        		// cancelled
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, currentPlaylistId);
            	return;
            }
            if (playlist != null) {
	            // successful -- notify and optionally save the expanded playlist
	        	setStatus(PlaylistStatus.EXPANDED);
            	if (playlist != null) {
                	final Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is set before broadcasting so receivers read the expanded
                    // playlist.
                    Audio331046_PlaylistManager.currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    sendBroadcast(localIntent);
	            }
                // The save runs after the EXPANDED broadcast. It overwrites the status with
                // SAVING, then with SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                	this.savePlaylist(playlist, filename);
                }
            }
            else {
            	// problem
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, currentPlaylistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
        	// assume we're saving
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves whatever playlist is current when the intent is handled. A null playlist
            // ends in ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        }
        
        else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand()
        	
        }
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override public int onStartCommand(final Intent intent, int flags, int startId) {
    	// flag a cancel 
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// cancel current work and stop the service
    		this.cancelled = true;
    		// This runs on the main thread as the intent arrives, not on the worker queue, so it
    		// reaches a load or expansion the worker is still running.
    		if (this.loader != null)
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (this.expander != null)
    			this.expander.cancel();
    		// stopSelf() with no start id stops the service even if other intents are still
    		// queued.
    		this.stopSelf();
    	}
    	// The cancel intent is still passed on, and ACTION_CANCEL does nothing in onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
    
 	/**
	 * Loads the playlist from a file unless the file is older than the given maximum age.
	 * 
	 * @param filename relative pathname of file containing playlist
	 * @param maxAgeMillisecs maximum age of the file; not checked if not positive
	 * @return playlist or null if stale, cancelled or on error
	 */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    	Playlist playlist = null;
		// The loader is kept in the volatile field so a cancel from another thread can set its
		// state while open or load runs.
		this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
	        long now;
        	try {
        		// Age is measured from before load(). With the default limit of 86,400,000 ms, a
        		// file stamped 90,000,000 ms earlier is stale.
        		now = System.currentTimeMillis();
				this.loader.load(this, filename);
		        // A cancelled or failed open leaves the playlist null and the status unchanged.
		        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
		            long fileAge = now - this.loader.timestamp;
		            // A negative age (a timestamp in the future) also counts as stale when the
		            // limit is positive.
		            if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
		            	// file stale
			        	setStatus(PlaylistStatus.STALE);
			        	return null;
		            }
		            else {
						playlist = this.loader.readPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
		            }
		        }
			} catch (FileNotFoundException e) {
	        	// This catch must stay before IOException, because FileNotFoundException is a
	        	// subclass of it.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
 	/**
	 * Saves a Playlist to a file and broadcasts the result.
	 * 
	 * @param playlist
	 * @param filename relative pathname of file to contain playlist
	 */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	// validate args only here
    	if (playlist == null || filename == null || "".equals(filename)) {
	        // All argument checks for saving happen here, so both the save action and
	        // save-after-expanding end in ERROR_SAVING on bad input.
	        setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
	    	return;
    	}
        setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field. onDestroy does not cancel the loader while the status is
		// SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
        	try {
				this.loader.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);

		        // notify that the playlist was saved
		        final Intent localIntent = new Intent();
	            localIntent.setAction(ACTION_PLAYLIST_SAVED);
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            localIntent.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(localIntent);
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
	        // This is reached only when save threw an IOException.
	        setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }
    
    /**
     * Sets the status of the last operation and stores it in the preferences.
     * 
     * @param status a PlaylistStatus
     */
    private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status to fill EXTRA_STATUS.
		this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit() writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as this returns.
                editor.commit();
    		}
        }
    }
    
    /**
     * Broadcasts an error.
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId) {
    	/*
    	 * Notify.
    	 */
    	final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whichever status was set last, so callers must set the status before
        // broadcasting.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(localIntent);
    }
	
}
