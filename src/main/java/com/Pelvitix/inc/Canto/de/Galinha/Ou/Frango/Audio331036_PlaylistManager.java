/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * by broadcast. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions: LOAD goes through
 * loadPlaylist, EXPAND builds a playlist from four string-array resources plus the current
 * playlist's metadata, and SAVE (or EXPAND with the save flag) goes through savePlaylist. Each
 * step records a PlaylistStatus through saveStatus, both in a field and in private shared
 * preferences, so the static helpers can query progress from any ContextWrapper. The resulting
 * playlist lives in a static field read by getCurrentPlaylist, and CANCEL is acted on in
 * onStartCommand by flagging the running loader or expander.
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

public class Audio331036_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to saveStatus; broadcasts copy its name into the STATUS extra.
	 * It is volatile because the worker thread writes it and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL in onStartCommand and never reset here, so every later LOAD or EXPAND in
	 * this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, whether it is loading or saving, so the main thread can cancel
	 * it from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Static, so the playlist outlives this service instance and can be read by other components
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio331036_PlaylistManager( ) {
		// IntentService uses this string to name its worker thread.
		super( "Audio331036_PlaylistManager" );
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate( ) {
		super.onCreate( );
	}
	
	@Override
	public void onDestroy( ) {
		// stop any load or read still in progress, but let a save run to its end
		if ( status != PlaylistStatus.SAVING && this.loader != null &&
			( this.loader.isRunning() || this.loader.isPending() ) ) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( this.expander != null &&
			 ( this.expander.isRunning() || this.expander.isPending() ) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
	 * worker is still busy with an earlier intent. The CANCEL intent still goes to super and is
	 * queued, then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
	    if ( intent != null ) {
		    String action = intent.getAction();
		    if ( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.action.CANCEL".equals( action ) ) {
		    	cancelled = true;
				if ( this.loader != null ) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( this.expander != null ) {
					this.expander.cancel();
				}
		    	stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.action.LOAD".equals( action ) ) {
				this.saveStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME" );
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ( filename != null && ! "".equals( filename ) ) {
					Playlist playlist = this.loadPlaylist( filename, maxAge );
					// Any of the three cancel sources turns the result into CANCELLED_LOADING,
					// even when a playlist was read.
					if ( ! cancelled &&
						( loader == null || ! loader.isCancelled() ) &&
						( expander == null || ! expander.isCancelled() ) ) {
						// A null playlist leaves the status that loadPlaylist set, such as STALE
						// or NOT_FOUND, or LOADING when the loader failed without throwing; that
						// status rides in the NOT_LOADED broadcast.
						if ( playlist != null ) {
							if ( playlist != null ) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								notifyIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// The static playlist is replaced before sendBroadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								Audio331036_PlaylistManager.currentPlaylist = playlist;
								notifyIntent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename );
								this.sendBroadcast( notifyIntent );
							}
						}
						else {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							notifyIntent.addCategory( Intent.CATEGORY_DEFAULT );
							notifyIntent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", this.status.name() );
							notifyIntent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename );
							this.sendBroadcast( notifyIntent );
						}
					}
					else {
						this.saveStatus( PlaylistStatus.CANCELLED_LOADING );
						this.broadcastError( filename, null );
					}
				}
				else {
					this.saveStatus( PlaylistStatus.ERROR_LOADING );
					this.broadcastError( filename, null );
				}
			}
			else if ( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.action.EXPAND".equals( action ) ) {
				this.saveStatus( PlaylistStatus.EXPANDING );
				Playlist myPlaylist = null;
				// EXPAND needs a current playlist; without one it reports ERROR_EXPANDING with
				// neither filename nor id.
				Playlist current = Audio331036_PlaylistManager.getCurrentPlaylist();
				if ( current != null ) {
					String myPlaylistId = current.id;
					int filesResId = intent.getIntExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResId = intent.getIntExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResId = intent.getIntExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResId = intent.getIntExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String filename = intent.getStringExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME" );
					// A null filename passes this test, but savePlaylist rejects it and reports
					// ERROR_SAVING after the EXPANDED broadcast.
					boolean save = ( ! "".equals( filename ) &&
						intent.getBooleanExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
					// A cancel that has already arrived stops the expansion before any resources
					// are read.
					if ( this.cancelled ) {
						this.saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, current.id );
						return;
					}
					else {
						if ( current != null ) {
							Resources resources = this.getResources();
							if ( resources != null ) {
								// Storing the new expander in the field lets CANCEL or onDestroy
								// reach it while expand runs.
								expander = new Playlist.PlaylistExpander( current.id, current.name );
								if ( expander != null ) {
									String[ ] files = resources.getStringArray( filesResId );
									String[ ] titles = resources.getStringArray( titlesResId );
									String[ ] descriptions = resources.getStringArray( descriptionsResId );
									String[ ] trackTypesArray = resources.getStringArray( trackTypesResId );
									Playlist.PlaylistExpander playlistExpander = expander;
									// The id and name go to the constructor, and category, source,
									// genre and artwork are copied here, so the expanded playlist
									// keeps the current playlist's metadata.
									playlistExpander.category = current.category;
									playlistExpander.source = current.source;
									playlistExpander.genre = current.genre;
									playlistExpander.artwork = current.artwork;
									myPlaylist = playlistExpander.expand
									( files, titles, descriptions, trackTypesArray ).build();
								}
							}
						}
					}
					// The cancel check comes before the success check, so a cancelled expansion
					// reports as cancelled even if build returned a playlist.
					if ( expander != null && expander.isCancelled() ) {
						this.saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, myPlaylistId );
					}
					else if ( myPlaylist != null ) {
						this.saveStatus( PlaylistStatus.EXPANDED );
						if ( myPlaylist != null ) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							notifyIntent.addCategory( Intent.CATEGORY_DEFAULT );
							Audio331036_PlaylistManager.currentPlaylist = myPlaylist;
							notifyIntent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", myPlaylist.id );
							this.sendBroadcast( notifyIntent );
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if ( save) {
							this.savePlaylist( myPlaylist, filename );
						}
					}
					else {
						this.saveStatus( PlaylistStatus.ERROR_EXPANDING );
						this.broadcastError( null, myPlaylistId );
					}
				}
				else {
					this.saveStatus( PlaylistStatus.ERROR_EXPANDING );
					this.broadcastError( null, null );
				}
			}
			else if ( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.action.SAVE".equals( action ) ) {
				// Saves whatever playlist is current at the time; savePlaylist reports
				// ERROR_SAVING if that playlist or the filename is missing.
				this.saveStatus( PlaylistStatus.SAVING );
				this.savePlaylist
				( Audio331036_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME" ) );
			}
			else if ( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.action.CANCEL".equals( action ) ) {
				// handled in onStartCommand()
			}
		} // if ( intent != null )
	} // onHandleIntent(Intent)
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise the stored string is the
	 * name() that saveStatus wrote, and valueOf turns it back into the constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper wrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences
		( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) ) {
        	status = PlaylistStatus.valueOf
			( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		Audio331036_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The time is taken before load, and diff = now - loader.timestamp. With maxAge 86400000 and a
	 * file stamped 25 hours earlier, diff is 90000000, so the result is STALE and null without
	 * reading. A negative diff (a future stamp) also counts as stale, and a maxAge of 0 or less
	 * turns the check off. A cancelled or failed load returns null without setting a status.
	 */
	private Playlist loadPlaylist( String filename, long maxAge ) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if ( this.loader != null ) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load( this, filename );
				if ( ! this.loader.isCancelled() && ! this.loader.hasFailed() ) {
					long diff = ( now - loader.timestamp );
					if ( maxAge > 0 && ( diff < 0 || diff > maxAge ) ) {
						this.saveStatus( PlaylistStatus.STALE );
					}
					else {
						result = this.loader.readPlaylist( this );
						this.saveStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch ( FileNotFoundException fnf ) {
				this.saveStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe ) {
				ioe.printStackTrace();
				this.saveStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	/**
	 * The new loader wraps the playlist and replaces the loader field; the SAVING status lets
	 * onDestroy leave it running. Success broadcasts PLAYLIST_SAVED and returns early, while bad
	 * input or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist != null && filename != null && ! "".equals( filename ) ) {
			this.saveStatus( PlaylistStatus.SAVING );
			this.loader = new Playlist.PlaylistLoader( playlist );
			if ( this.loader == null ) {
				return;
			}
			try {
				this.loader.save( this, filename );
				this.saveStatus( PlaylistStatus.SAVED );
				Intent notifyIntent = new Intent();
				notifyIntent.setAction( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				notifyIntent.addCategory( Intent.CATEGORY_DEFAULT );
				notifyIntent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename );
				this.sendBroadcast( notifyIntent );
				return;
			}
			catch ( IOException ioe ) {
				ioe.printStackTrace();
			}
		}
		this.saveStatus( PlaylistStatus.ERROR_SAVING );
		this.broadcastError( filename, null );
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void saveStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences
		( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * treat both as optional.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.ERROR" );
		notifyIntent.addCategory( Intent.CATEGORY_DEFAULT );
		notifyIntent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", this.status.name() );
		if ( filename != null ) {
			notifyIntent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null ) {
			notifyIntent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		this.sendBroadcast( notifyIntent );
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding( 
		ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		boolean result = ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
		return result;
	}
}
