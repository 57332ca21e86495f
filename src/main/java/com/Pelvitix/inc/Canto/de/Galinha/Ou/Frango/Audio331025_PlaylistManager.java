/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one at
 * a time, and reports each outcome by broadcast. onHandleIntent dispatches on the action to
 * loadPlaylist, the expand block or savePlaylist. Each step records progress through setStatus,
 * which keeps the value in the status field and in a private preferences file, so the static
 * helpers can read it from any context. A loaded or expanded playlist goes into the static
 * currentPlaylist, which later expand and save requests read. Cancels arrive through
 * onStartCommand on the main thread.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331025_PlaylistManager extends IntentService {

	/**
	 * These actions are handled in onHandleIntent, except ACTION_CANCEL, which takes effect in
	 * onStartCommand because queued intents wait until the current one finishes.
	 */
	public static final String ACTION_LOAD 
	= "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.action.LOAD";
	
	public static final String ACTION_EXPAND 
	= "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE 
	= "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL 
	= "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.action.CANCEL";
	
	public static final String SHARED_PREFS_FILE_NAME 
	= "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager";
	
	public static final String SHARED_PREFS_STATUS_KEY 
	= "STATUS";
	
	// Default is 24 hours
	public static final long DEFAULT_PLAYLIST_MAX_AGE = 
		24 * 60 * 60 * 1000;
	
	/**
	 * Static, so it outlives one service instance; it is set after a successful load or expand and
	 * read by expand, save and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; each field holds the loader or expander the worker created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand; the load path checks it after its work and the
	 * expand path before.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

    public Audio331025_PlaylistManager() 
    {
        super("Audio331025_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when the file loads and is young enough, measuring age from a time
     * taken before loading to the loader's timestamp. A maxFileAge of 0 or less accepts any age.
     * With the default 86,400,000 ms, a file stamped two hours earlier gives fileAge 7,200,000 and
     * is read as FRESH; one stamped 25 hours earlier, or later than now so fileAge is negative,
     * becomes STALE and null is returned.
     */
    private Playlist loadPlaylist( String fileName, long maxFileAge )
    {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if( loader != null )
    	{
    		try
    		{
    	    	long currentSysTime = System.currentTimeMillis();

    	    	loader.load( this, fileName );
    	    	// A cancelled or failed loader returns null without changing the status, so it
    	    	// stays as the caller set it.
    	    	if( !loader.isCancelled() && !loader.hasFailed() )
    	    	{
    		    	long fileAge = currentSysTime - loader.timestamp;
    		    	
    		    	// Make sure the file is not too stale
    		    	if( maxFileAge <= 0 || ( fileAge >= 0 && fileAge <= maxFileAge ) )
    		    	{
    		    		result = loader.readPlaylist( this );
    		    		setStatus( PlaylistStatus.FRESH );
    		    	}
    		    	else
    		    		setStatus( PlaylistStatus.STALE );
    	    	}
    		}
    		catch( FileNotFoundException e )
    		{
    			setStatus( PlaylistStatus.NOT_FOUND );
    		}
    		catch( IOException e )
    		{
    			e.printStackTrace();
    			setStatus( PlaylistStatus.ERROR_LOADING );
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Reads the persisted status, so callers outside the running service can query it; with no
     * stored value it returns UNKNOWN, and a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

    	SharedPreferences playlistMgrPrefs = context.getSharedPreferences( 
    			SHARED_PREFS_FILE_NAME, MODE_PRIVATE );
    	if( playlistMgrPrefs != null && playlistMgrPrefs.contains( 
    			SHARED_PREFS_STATUS_KEY ) )
    	{
    		result = PlaylistStatus.valueOf( playlistMgrPrefs.getString( 
    				SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
    	}
    	
    	return result;
    }
    
    static void setCurrentPlaylist( Playlist playlist )
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty name fails at once. On success PLAYLIST_SAVED carries the
     * file name and the method returns early; an IOException falls through to the same
     * ERROR_SAVING status and ERROR broadcast.
     */
    private void savePlaylist( Playlist playlist, String fileName )
    {
    	if( playlist == null || fileName == null || "".equals( fileName ) )
    	{
    		setStatus( PlaylistStatus.ERROR_SAVING );
    		broadcastError( fileName, null );
    	}
    	else
    	{
    		setStatus( PlaylistStatus.SAVING );
    		// Kept in the loader field so a cancel request can mark this save CANCELLED.
    		this.loader = new Playlist.PlaylistLoader( playlist );
    		if( loader != null )
    		{
    			try
    			{
    		    	loader.save( this, fileName );
    		    	setStatus( PlaylistStatus.SAVED );

    		    	// Inform others of the new saved playlist file
    				Intent bcast = new Intent();
    				bcast.setAction( 
    					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango." + 
    				    "Audio331025.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    				bcast.addCategory( Intent.CATEGORY_DEFAULT );
    				bcast.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
    						".Frango.PlaylistManager.extra.FILENAME", fileName );
    				sendBroadcast( bcast );
        		    	return;
    			}
    			catch( IOException e )
    			{
    				e.printStackTrace();
    			}
    		}
    		
    		setStatus( PlaylistStatus.ERROR_SAVING );
    		broadcastError( fileName, null );
    	}
    }
    
    /**
     * Sets the field first, then commits the name synchronously, so a static reader sees the new
     * value once this returns.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
    	this.status = newStatus;
    	SharedPreferences playlistMgrPrefs = getSharedPreferences( 
    			SHARED_PREFS_FILE_NAME, MODE_PRIVATE );
    	if( playlistMgrPrefs != null )
    	{
    		SharedPreferences.Editor prefsEdit = playlistMgrPrefs.edit();
    		if( prefsEdit != null )
    		{
    			prefsEdit.putString( SHARED_PREFS_STATUS_KEY, newStatus.name() );
    			prefsEdit.commit();
    		}
    	}
    }

    /**
     * The STATUS extra carries the in-memory status; fileName and playlistId are added only when
     * non-null.
     */
    private void broadcastError( String fileName, String playlistId )
    {
		Intent bcast = new Intent();
		bcast.setAction( 
			"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango." + 
		    "Audio331025.PlaylistManager.broadcast.ERROR" );
		bcast.addCategory( Intent.CATEGORY_DEFAULT );
		
		// Send the current status
		bcast.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
			".Frango.PlaylistManager.extra.STATUS", status.name() );
					
		if( fileName != null )
			bcast.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
					".Frango.PlaylistManager.extra.FILENAME", fileName );
		
		if( playlistId != null )
			bcast.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
					".Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId );
				sendBroadcast( bcast );
    }
    
    /**
     * These read only the persisted status, so an in-progress value stays until a later setStatus
     * replaces it.
     */
    static boolean isExpanding( ContextWrapper context )
    {
    	return readStatus( context ) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
    	PlaylistStatus status = readStatus( context );
    	return status == PlaylistStatus.LOADING || 
    		status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
    	PlaylistStatus status = readStatus( context );
    	return status == PlaylistStatus.SAVING || 
    		status == PlaylistStatus.EXPANDING;
    }
    
    @Override
	public void onCreate()
    {
    	super.onCreate();
    }
    
    @Override
	public void onDestroy()
    {
    	// While saving, the loader is left to finish; otherwise a pending or running loader is
    	// marked CANCELLED. A pending or running expander is cancelled whatever the status.
    	if( status != PlaylistStatus.SAVING )
    	{
	    	// Cancel the loader if necessary
	    	if( loader != null && ( loader.isRunning() || loader.isPending() ) )
	    		loader.state = 
	    			Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// Cancel the expander if necessary
    	if( expander != null && ( expander.isPending() || expander.isRunning() ) )
    		expander.cancel();
    	
    	super.onDestroy();
    }

    /**
     * Each branch sets an in-progress status first, so status readers see it for the whole
     * operation.
     */
    @Override
    protected void onHandleIntent( Intent intent ) 
    { 
    	if( intent != null )
    	{
	        final String action = intent.getAction();
	        if( ACTION_LOAD.equals( action ) )
	        {
	        	setStatus( PlaylistStatus.LOADING );
	        	String fileName 
	        	= intent.getStringExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
	        			".Frango.PlaylistManager.extra.FILENAME" );
	        	long maxFileAge 
	        	= intent.getLongExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
	        			".Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	        			DEFAULT_PLAYLIST_MAX_AGE );

		        if( fileName != null && !"".equals( fileName ) )
		        {
		        	Playlist playlist = loadPlaylist( fileName, maxFileAge );
	
			    	// Cancellation is checked before the result, so a playlist read just before a
			    	// cancel is dropped and reported as CANCELLED_LOADING.
			    	if( cancelled || ( loader != null && loader.isCancelled() ) || 
		        			( expander != null && expander.isCancelled() ) )
			    	{
			    		setStatus( PlaylistStatus.CANCELLED_LOADING );
			    		broadcastError( fileName, null );
			    	}
			    	else if( playlist != null )
			    	{
			    		if( playlist != null )
			    		{
				    		// Inform others that the playlist is loaded
				    		Intent bcast = new Intent();
				    		bcast.setAction( 
				    				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango." + 
				    				"Audio331025.PlaylistManager.broadcast." +
				    				"PLAYLIST_LOADED" );
				    		bcast.addCategory( Intent.CATEGORY_DEFAULT );
				    		currentPlaylist = playlist;
				    		
				    		bcast.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
			    				".Frango.PlaylistManager.extra.FILENAME", 
			    				fileName );
				    		sendBroadcast( bcast );
			    		}
			    	}
			    	else
			    	{
			    		// The playlist wasn't loaded
			    		Intent bcast = new Intent();
			    		// PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as STALE,
			    		// NOT_FOUND or ERROR_LOADING.
			    		bcast.setAction( 
				    		"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango." + 
				    		"Audio331025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			    		bcast.addCategory( Intent.CATEGORY_DEFAULT );
			    					
			    		// Send the current status
			    		bcast.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
					    		".Frango.PlaylistManager.extra.STATUS", status.name() );
					    		
			    		// Include the filename
			    		bcast.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
					    		".Frango.PlaylistManager.extra.FILENAME", fileName );
			    					
			    		sendBroadcast( bcast );
			    	}
		        }
		        else
		        {
		        	setStatus( PlaylistStatus.ERROR_LOADING );
		        	broadcastError( fileName, null );
		        }
	        }
	        else if( ACTION_EXPAND.equals( action ) )
	        {
	        	setStatus( PlaylistStatus.EXPANDING );

	        	Playlist playlist = null;
	        	String playlistId = null;
	        	// Local copy, so a replacement of the static field during the expand does not
	        	// change which playlist is expanded.
	        	final Playlist currentPlaylist = Audio331025_PlaylistManager.currentPlaylist;
	        	if( currentPlaylist != null )
	        	{
	        		playlistId = currentPlaylist.id;
		        	
		        	int filesResId = intent.getIntExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
	        				".Frango.PlaylistManager.extra.FILES_RES_ID", 0 );
		        	int titlesResId = intent.getIntExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
	        				".Frango.PlaylistManager.extra.TITLES_RES_ID", 0 );
		        	int descsResId = intent.getIntExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
	        				".Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
		        	int trackTypesResId = intent.getIntExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
	        				".Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
		        	
		        	String fileName = intent.getStringExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou" +
	        				".Frango.PlaylistManager.extra.FILENAME" );
		        	
		        	// Saving follows only when requested and the name is not empty; a null name
		        	// still passes this test, and savePlaylist then reports ERROR_SAVING.
		        	boolean saveAfterExpanding = 
		        		( !"".equals( fileName ) && intent.getBooleanExtra( 
		        		"com.Pelvitix.inc.Canto.de.Galinha.Ou" +
	        				".Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
		        	    
		        	if( cancelled )
		        	{
		        		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		        		broadcastError( null, currentPlaylist.id );
		        		return;
		        	}
		        	else if( currentPlaylist != null )
		        	{
			        	final Resources res = getResources();
			        	if( res != null )
			        	{
			        		expander = new Playlist.PlaylistExpander( 
			        				currentPlaylist.id, 
			        				currentPlaylist.name );
			        		if( expander != null )
				        	{
				        		// The four resource arrays supply the items, titles, descriptions
				        		// and track types, while the current playlist's metadata is copied
				        		// onto the expander before the build.
				        		String[] items = res.getStringArray( filesResId );
				        		String[] titles = res.getStringArray( titlesResId );
				        		String[] descs = res.getStringArray( descsResId );
				        		String[] trackTypes = res.getStringArray( trackTypesResId );

				        		// Copy parameters to expander object
				        		expander.description = currentPlaylist.description;
				        		expander.author = currentPlaylist.author;
				        		expander.category = currentPlaylist.category;
				        		expander.version = currentPlaylist.version;
				        		
				        		playlist = expander.expand( items, 
				        				titles, descs, trackTypes ).build();
				        	}
			        	}
		        	}
		        	
		        	if( expander != null && expander.isCancelled() )
		        	{
			    		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		        		broadcastError( null, playlistId );
		        	}
		        	else if( playlist != null )
		        	{
		        		setStatus( PlaylistStatus.EXPANDED );
		        		
			    		if( playlist != null )
			    		{
				    		// Inform others that the playlist is expanded
				    		Intent bcast = new Intent();
				    		bcast.setAction( 
				    				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango." + 
				    				"Audio331025.PlaylistManager.broadcast." +
				    				"PLAYLIST_EXPANDED" );
				    		bcast.addCategory( Intent.CATEGORY_DEFAULT );
				    		
				    		// Set before the broadcast, so a receiver calling getCurrentPlaylist
				    		// sees the expanded playlist.
				    		Audio331025_PlaylistManager.currentPlaylist = playlist;

				    		bcast.putExtra( 
				    				"com.Pelvitix.inc.Canto.de.Galinha.Ou" +
				    				".Frango.PlaylistManager.extra.PLAYLIST_ID", 
				    				playlist.id );
				    		sendBroadcast( bcast );
				    		
				    		// The save runs on this worker thread, moving the status from EXPANDED
				    		// to SAVING and then SAVED or ERROR_SAVING.
				    		if( saveAfterExpanding )
				    			savePlaylist( playlist, fileName );
			    		}
		        	}
		        	else
		        	{
		        		setStatus( PlaylistStatus.ERROR_EXPANDING );
		        		broadcastError( null, playlistId );
		        	}
	        	}
	        	else
	        	{
	        		setStatus( PlaylistStatus.ERROR_EXPANDING );
	        		broadcastError( null, null );
	        	}
	        }
	        else if( ACTION_SAVE.equals( action ) )
	        {
	        	// Saves the static current playlist, which stays null until a load, an expand or
	        	// setCurrentPlaylist sets it; a null playlist gives ERROR_SAVING.
	        	setStatus( PlaylistStatus.SAVING );
	        	savePlaylist( currentPlaylist, intent.getStringExtra( 
	        			"com.Pelvitix.inc.Canto.de.Galinha.Ou" +
        				".Frango.PlaylistManager.extra.FILENAME" ) );
	        }
	        else if( ACTION_CANCEL.equals( action ) )
	        {
	        	// Cancellation is handled in onStartCommand
	        }
    	}
    }

	/**
	 * Runs on the main thread as each start intent arrives, so a cancel reaches the work the
	 * worker thread is doing. It marks the loader and expander cancelled, stops the service, and
	 * still passes the intent to the queue, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			
			// Stop the loading or saving operation
			if( loader != null )
				loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			// Stop the expanding operation
			if( expander != null )
				expander.cancel();	        		
			
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId );
	} 
}
