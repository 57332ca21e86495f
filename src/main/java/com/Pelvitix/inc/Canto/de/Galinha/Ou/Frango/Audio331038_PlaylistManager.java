/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that other classes read or replace through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll progress through
 * readStatus, isLoading, isExpanding and isSaving without binding to the service. Outcomes go out
 * as default-category broadcasts carrying the file name, the playlist id or the status name. A
 * cancel request is caught in onStartCommand on the main thread, ahead of the queue. It sets flags
 * and cancels the live loader or expander, and the worker checks these after loading or expanding.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.PlaylistExpander;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio331038_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file holding the status; readStatus and setStatus must both use it
     * so that polling callers see what the worker wrote.
     */
    private static final String PREFS_NAME_KEY = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // Actions
    public static final String ACTION_LOAD =
        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL =
        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
    	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
    	        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_ERROR =
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.ERROR";

    // Parameters
    public static final String EXTRA_FILENAME =
    	    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
    	    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RESID =
    	    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID =
        	    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID =
            	    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID =
            	    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        	    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
        	    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
        	    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives this service instance, which is destroyed once its queue
     * empties; load and expand replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist(){
  	    return currentPlaylist;
    }

    static final boolean isExpanding(ContextWrapper contextWrapper){
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static final boolean isLoading(ContextWrapper contextWrapper){
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	
    	// An expand also counts as loading, so a caller waiting for a load also waits while the
    	// playlist is being rebuilt.
    	if(playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)
    	    return true;
    	else
    	    return false;
    }
    
    static final boolean isSaving(ContextWrapper contextWrapper){
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	
    	// EXPANDING also counts as saving, because an expand can end with a save when
    	// EXTRA_SAVE_AFTER_EXPANDING is set.
    	if(playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)
    	    return true;
    	else
    	    return false;
    }
    
    /**
     * Reads the persisted status, so it reflects the last setStatus call even from an earlier
     * service instance; with no stored value the result is UNKNOWN.
     */
    static final PlaylistStatus readStatus(ContextWrapper contextWrapper){
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME_KEY, Context.MODE_PRIVATE);
    	
    	if(settings != null && settings.contains(STATUS_KEY))
    		playlistStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	
    	return playlistStatus;
    }

    static final void setCurrentPlaylist(Playlist playlist){
	    currentPlaylist = playlist;
    }

    public Audio331038_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio331038_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours. A value of zero or
                // less turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);

                // A null or empty name ends the request as ERROR_LOADING; for a null name the
                // error broadcast carries no filename extra.
                if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // The result counts only if no cancel arrived: the flag, the loader and any
                // expander left from an earlier expand in this instance are all checked.
                if(!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())){
                    if(playlist!=null){
                    	currentPlaylist = playlist;
                        if (playlist != null) {
                            // Notify the result
                            Intent b = new Intent();
                            b.setAction(BROADCAST_PLAYLIST_LOADED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            b.putExtra(EXTRA_FILENAME, fileName);
                        
                            sendBroadcast(b);
                        }
                    }
                    else{
                    	// Notify the result
                        Intent b = new Intent();
                        // A null playlist without a cancel means loadPlaylist set a reason such as
                        // NOT_FOUND, STALE or ERROR_LOADING, which is sent as EXTRA_STATUS.
                        b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        b.putExtra(EXTRA_STATUS, status.name());
                        b.putExtra(EXTRA_FILENAME, fileName);
                        
                        sendBroadcast(b);
                    }
                }else{
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
            	// The expand path rebuilds the current playlist from four string-array resources
            	// named in the intent, keeping the original's id, name and metadata.
            	setStatus(PlaylistStatus.EXPANDING);
                
            	Playlist playlist = null,
            	         originalPlaylist = currentPlaylist;
            	
            	String originalPlaylistId,
            	       fileName;
                int filesResId = 0,
                    titlesResId = 0,
                    descriptionsResId = 0,
                    trackTypesResId = 0;
                boolean toSave = false;
            	
            	if(originalPlaylist!=null){
            		originalPlaylistId = originalPlaylist.id;
                            		
                    // Each resource id defaults to 0 when its extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);

                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is queued only when the flag is set and the name is not empty. A null
                    // name passes this check, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    	toSave = true;
                        
                    // The cancel flag is checked before any resources are read, so a cancel that
                    // arrived earlier skips the whole expand.
                    if(cancelled){
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, originalPlaylist.id);
                    	return;
                    }
                    else{
                    	if(originalPlaylist!=null){
                    		Resources resources = getResources();
                            
                    		if(resources!=null){
                    			// Kept in a field so that onStartCommand and onDestroy can cancel
                    			// it while expand runs.
                    			expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            
                    			if(expander!=null){
                    				String [] files = resources.getStringArray(filesResId),
                                      titles = resources.getStringArray(titlesResId),
                                      descriptions = resources.getStringArray(descriptionsResId),
                                      trackTypes = resources.getStringArray(trackTypesResId);
                    			
                    				// These four fields are copied by hand because the constructor
                    				// takes only the id and the name.
                    				expander.description = originalPlaylist.description;
                    				expander.author = originalPlaylist.author;
                    				expander.category = originalPlaylist.category;
                    				expander.version = originalPlaylist.version;
                    				
                    				playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    			}
                    		}
                    	}
                    }
                    
                    // Expander cancellation takes priority, so a playlist built just before the
                    // cancel is discarded.
                    if(expander!=null && expander.isCancelled()){
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }else if(playlist!=null){
                    	setStatus(PlaylistStatus.EXPANDED);
                    	if(playlist!=null){
                            // Notify the result
                            Intent b = new Intent();
                            b.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The field is replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            
                            b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                            sendBroadcast(b);
                    	}
                    	
                    	// The save runs on the same worker thread, so the status moves from
                    	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    	if(toSave){
                    		savePlaylist(playlist, fileName);
                    	}
                    }else{
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, originalPlaylistId);
                    }
            	}else{
            		// With no current playlist there is nothing to expand; the error broadcast
            		// then carries only the status.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if(ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
       
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current; a null playlist or a missing name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if(ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the loader finished without cancel or failure and the data is
     * fresh enough. Example: with the default limit and a loader timestamp one hour old, age is
     * 3600000, which is within 86400000, so the result is FRESH. At 25 hours old the status is
     * STALE and null is returned. An age below zero also counts as stale unless the limit is 0 or
     * less.
     */
    private final Playlist loadPlaylist(String fileName, long maxAgeMillis){
    	// Kept in the field so a cancel can change this loader's state while load runs.
    	loader = new PlaylistLoader();
    	Playlist playlist = null;
    	
    	if(loader!=null)
         try{
             // The clock is read before load starts, so age is measured from the start of the
             // request.
             long timestamp = System.currentTimeMillis();

             loader.load(this, fileName);
             
             if(!loader.isCancelled() && !loader.hasFailed()){
                // If the loader has failed or was cancelled, no status is set here and the status
                // stays LOADING.
                long age = timestamp - loader.timestamp;
                
                if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)){
                	playlist = loader.readPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                }else
                	setStatus(PlaylistStatus.STALE);   
             }
                
         }catch(FileNotFoundException fnfe){
             setStatus(PlaylistStatus.NOT_FOUND);
         }catch(IOException ioe){
        	 ioe.printStackTrace();
        	 setStatus(PlaylistStatus.ERROR_LOADING);
         }
    	
    	return playlist;
    }
    
    /**
     * Only a non-null playlist with a non-empty name is written; every other path falls through to
     * the error report at the end.
     */
    private final void savePlaylist(Playlist playlist, String fileName){
    	if(playlist != null && fileName != null && !"".equals(fileName)){
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader field. onDestroy leaves the loader alone while the status is
        	// SAVING, so a save already in progress is not cut off by shutdown.
        	loader = new PlaylistLoader(playlist);
        	
        	if(loader==null)
        		return;
        	try {
        	        loader.save(this, fileName);
        	        setStatus(PlaylistStatus.SAVED);
        	        
                    // Notify the result
                    Intent b = new Intent();
                    b.setAction(BROADCAST_PLAYLIST_SAVED);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra(EXTRA_FILENAME, fileName);
                
                    sendBroadcast(b);
        	        
        	        return;
        	} catch (IOException e) {
        			e.printStackTrace();
        	}
        }
        
        // Reached on bad arguments or after an IOException; the error broadcast carries the file
        // name when there is one.
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
    }
    
    private final void setStatus(PlaylistStatus status){	
    	this.status = status;

    	// commit writes synchronously, so readStatus on another thread sees the new value as soon
    	// as this returns.
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME_KEY, Context.MODE_PRIVATE);
    	if(settings!=null){
        	SharedPreferences.Editor editor = settings.edit();
        	if(editor != null){
		        editor.putString(STATUS_KEY, status.name());
		        
		        editor.commit();
        	}
    	}
    }
    
    private final void broadcastError(String fileName, String originalPlaylistId){
    	// Notify the error
        Intent b = new Intent();
        b.setAction(BROADCAST_PLAYLIST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is the error reason, so callers must call setStatus before
        // broadcastError.
        b.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            b.putExtra(EXTRA_FILENAME, fileName);
        if(originalPlaylistId != null)
            b.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        
        sendBroadcast(b);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread even while the worker is busy, so these flags
			// reach work already in progress. The cancel intent is still queued afterwards and
			// does nothing in onHandleIntent.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader!=null)
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	if(expander!=null)
		    		expander.cancel();
		    	
				stopSelf();
			}	
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
    public void onDestroy(){
    	// A running or pending loader is cancelled on shutdown unless a save is in progress. A
    	// live expander is always cancelled.
    	if(status != PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if(expander!=null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    
    	super.onDestroy();
    }
}
