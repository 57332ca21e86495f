/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each handler records a PlaylistStatus both in a field
 * and in private shared preferences under the key STATUS, so the static helpers such as readStatus
 * and isExpanding can query progress from any ContextWrapper. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist
 * must come before them. A cancel intent is caught in onStartCommand on the main thread, which
 * flags the loader and expander that the worker checks.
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

public class Audio331048_PlaylistManager extends IntentService {
  
  //-- constants
  
  // action string fragment, also the shared prefs name
  private static final String PACKAGE_NAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager";

  /**
   * Sent by broadcastError with EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
   */
  private static final String ACTION_BROADCAST_ERROR = 
    PACKAGE_NAME + ".broadcast.ERROR";

  /**
   * Sent by savePlaylist after a successful save, carrying the filename.
   */
  private static final String ACTION_BROADCAST_SAVED = 
    PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
  
  /**
   * Sent after a fresh load, carrying the filename; currentPlaylist is already replaced when
   * receivers get it.
   */
  private static final String ACTION_BROADCAST_LOADED = 
    PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";

  /**
   * Sent when loadPlaylist returns null without a cancel; EXTRA_STATUS then holds NOT_FOUND,
   * STALE, ERROR_LOADING, or still LOADING when the loader reports failure.
   */
  private static final String ACTION_BROADCAST_FAILED_TO_LOAD = 
    PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Sent after a successful expansion, carrying the new playlist's id.
   */
  private static final String ACTION_BROADCAST_EXPANDED = 
    PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
  
  private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
  
  private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
  
  private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";

  /**
   * Intercepted in onStartCommand so it acts while a queued request is still running.
   */
  private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";


  // extras passed by callers of the service and sent back in broadcasts
  private static final String EXTRA_PREFIX =
      "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.";
  
  private static final String EXTRA_PLAYLIST_ID = 
    EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String EXTRA_FILENAME = 
    EXTRA_PREFIX + "FILENAME";
  
  /**
   * Resource ids of string arrays read by the expand action; a missing extra yields 0.
   */
  private static final String EXTRA_FILES_RES_ID = 
    EXTRA_PREFIX + "FILES_RES_ID";
  
  private static final String EXTRA_TITLES_RES_ID = 
    EXTRA_PREFIX + "TITLES_RES_ID";
  
  private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  
  private static final String EXTRA_TRACK_TYPES_RES_ID = 
    EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  
  /**
   * Honoured by the expand action together with EXTRA_FILENAME.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * Age limit for a loaded file; zero or negative turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_MILLIS = 
    EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  

  //-- members

  private volatile PlaylistStatus status;

  
  /**
   * Written on the main thread by onStartCommand and read by the worker thread, hence volatile.
   */
  private volatile boolean cancelled;

  
  /**
   * Replaced by each load and save, and reachable from onStartCommand and onDestroy so they can
   * mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;

  
  /**
   * Created by each expand request and kept in a field so a cancel can reach it.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  
  /**
   * Static, so the playlist outlives a service instance and is shared with callers of the static
   * accessors.
   */
  private static Playlist currentPlaylist;
  
  
  // default constructor
  public Audio331048_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio331048_PlaylistManager");
    
    // Only the field starts as UNKNOWN; shared preferences stay as they were until setStatus runs.
    this.status = PlaylistStatus.UNKNOWN;
    
  }
  
  
  //-- static accessors
  
  static Playlist getCurrentPlaylist() {
    
    return currentPlaylist;
    
  }
  
  
  static void setCurrentPlaylist(Playlist playlist) {
    
    currentPlaylist = playlist;
    
  }
  
  
  /**
   * Returns UNKNOWN when no status has been stored yet, otherwise parses the stored enum name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {

    SharedPreferences prefs = null;
    PlaylistStatus status = null;
    
    prefs = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
    if ( null==prefs || false==prefs.contains("STATUS") ) {
      return PlaylistStatus.UNKNOWN;
    }
    
    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    
    return status;
    
  }

  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    
    PlaylistStatus status = Audio331048_PlaylistManager.readStatus(context);
    boolean result = ( PlaylistStatus.LOADING==status || 
                       PlaylistStatus.EXPANDING==status );
    
    return result;
    
  }
  
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    
    PlaylistStatus status = Audio331048_PlaylistManager.readStatus(context);
    boolean result = ( PlaylistStatus.SAVING==status || 
                       PlaylistStatus.EXPANDING==status );
    
    return result;
    
  }
  
  
  static boolean isExpanding(ContextWrapper context) {
    
    PlaylistStatus status = Audio331048_PlaylistManager.readStatus(context);
    boolean result = PlaylistStatus.EXPANDING==status;
    
    return result;
    
  }
  
  
  //-- service implementation
  
  @Override
  public void onCreate() {
    
    super.onCreate();
    
  }
  
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    
    // This runs on the main thread before the intent is queued, so the flags below reach a request
    // that the worker is already handling.
    if ( null!=intent ) {
      
      String action = intent.getAction();
      
      if ( ACTION_CANCEL.equals(action) ) {
        // cancel loading/expanding
        this.cancelled = true;
        if ( null!=this.loader ) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( null!=this.expander ) {
          this.expander.cancel();
        }
        // The cancel intent is still passed to super and queued; onHandleIntent ignores it.
        this.stopSelf();
      
      }
      
    }
    
    return super.onStartCommand(intent, flags, startId);
    
  }
  
  
  // IntentService implementation:
  @Override
  protected void onHandleIntent(Intent intent) {
    
    if ( null!=intent ) {
      
      String action = intent.getAction();
      
      if ( ACTION_LOAD.equals(action) ) {
        // loading playlist
        this.setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 86400000 ms, which is one day.
        long maxAgeMilliseconds = 
          intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000);
        
        // A missing or empty filename fails fast with ERROR_LOADING.
        if ( null==filename || "".equals(filename) ) {
          // invalid
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
          return;
        }
        
        Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
        
        // Checked after loading because a cancel can arrive from the main thread while
        // loadPlaylist runs.
        if ( this.cancelled || 
             ( null!=this.loader && this.loader.isCancelled() ) || 
             ( null!=this.expander && this.expander.isCancelled() ) ) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
          return;
        }
        
        if ( null!=playlist ) {
          if ( null!=playlist ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist see the new playlist;
            // the status stays FRESH from loadPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.sendBroadcast(broadcastIntent);
          }
          
        }
        else {
          // broadcast that we failed to load
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_BROADCAST_FAILED_TO_LOAD);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          this.sendBroadcast(broadcastIntent);
        }
        // done
        return;
        
      }
      
      else if ( ACTION_EXPAND.equals(action) ) {
        // expanding playlist
        this.setStatus(PlaylistStatus.EXPANDING);
        // Stays null when resources are unavailable, which leads to ERROR_EXPANDING below.
        Playlist rb = null;
        
        Playlist playlist = Audio331048_PlaylistManager.getCurrentPlaylist();
        
        if ( null==playlist ) {
          // nothing to expand
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }
        
        // Captured before expansion so the error broadcasts below can name the playlist.
        String playlistId = playlist.id;
        
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, since "".equals(null) is false, but savePlaylist later
        // rejects it with ERROR_SAVING.
        boolean shouldSave = 
          ( !"".equals(filename) ) && 
          ( intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
        
        
        if ( this.cancelled ) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, playlist.id);
          return;
        }
        else {
  
          Resources resources = null;
          String[] files = null;
          String[] titles = null;
          String[] descriptions = null;
          String[] trackTypes = null;
          
          resources = this.getResources();
          
          if ( null!=resources ) {
  
            // The new expander carries over the id and name; the other metadata is copied below.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if ( null!=this.expander ) {
  
              files = resources.getStringArray(filesResId);
              titles = resources.getStringArray(titlesResId);
              descriptions = resources.getStringArray(descriptionsResId);
              trackTypes = resources.getStringArray(trackTypesResId);
  
              this.expander.author = playlist.author;
              this.expander.genre = playlist.genre;
              this.expander.description = playlist.description;
              this.expander.year = playlist.year;
              
              // The four arrays are passed to expand and the result is built into the new
              // playlist.
              rb = this.expander.expand(files, titles, descriptions, trackTypes).build();
              
            }
            
          }
          
        }
        
        // A null expander counts as not cancelled, so a missing expander ends in ERROR_EXPANDING
        // because rb is null.
        if ( null==this.expander || false==this.expander.isCancelled() ) {
          // the expansion was not cancelled...

          if ( null!=rb ) {
            // expanding successful
            this.setStatus(PlaylistStatus.EXPANDED);
            
            if ( null!=rb ) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the current playlist before the broadcast, as the load path does.
              currentPlaylist = rb;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, rb.id);
              this.sendBroadcast(broadcastIntent);
            }
            
            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, overwriting
            // EXPANDED.
            if ( shouldSave ) {
              // save
              this.savePlaylist(rb, filename);
            }
            
          }
          else {
            // expanding failed for some reason
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
          
        }
        else {
          // the expansion was cancelled
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, playlistId);
          return;
        }
        
        // done
        return;
      }
      
      else if ( ACTION_SAVE.equals(action) ) {
        // saving playlist
        this.setStatus(PlaylistStatus.SAVING);
        
        // Saves whatever is current; a null playlist leads to ERROR_SAVING in savePlaylist.
        Playlist playlist = Audio331048_PlaylistManager.getCurrentPlaylist();
        
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        this.savePlaylist(playlist, filename);
        
        // done
        return;
      }
      
      else if ( ACTION_CANCEL.equals(action) ) {
        // cancelling is handled in onStartCommand
        return;
      }

    }

  }

  
  @Override
  public void onDestroy() {
    
    // A loader that is saving is left alone; only a loader that is loading and still running or
    // pending gets marked cancelled.
    if ( ( PlaylistStatus.SAVING!=this.status ) && 
         ( null!=this.loader ) && 
         ( this.loader.isRunning() || this.loader.isPending() ) ) {
      // cancel loading
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ( null!=this.expander && 
         ( this.expander.isRunning() || this.expander.isPending() ) ) {
      // cancel expanding
      this.expander.cancel();
    }
    super.onDestroy();
    
  }

  
  //-- helpers
  
  private void savePlaylist(Playlist playlist, String filename) {
    
    // saving has no cancel
    if ( null==playlist || 
         null==filename || "".equals(filename) ) {
      // invalid
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
      return;
    }
    
    // saving
    this.setStatus(PlaylistStatus.SAVING);
    // Each save gets its own loader wrapping the playlist, replacing any earlier one in the field.
    this.loader = new Playlist.PlaylistLoader(playlist);
    
    if ( null==this.loader ) {
      return;
    }
    
    try {
      // On IOException control falls through to the ERROR_SAVING broadcast after the catch.
      this.loader.save(this, filename);
      this.setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      this.sendBroadcast(broadcastIntent);
      // done
      return;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    
    // if we got here, means we didn't save, so that is an error
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
    return;
    
  }

  
  /**
   * Reads this.status, so callers set the error status first; each caller in this class does so.
   */
  private void broadcastError(String filename, String playlistId) {
    
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if ( null!=filename ) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if ( null!=playlistId ) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.sendBroadcast(broadcastIntent);
    // done
    
  }
  
  
  
  // sets status as class member and to shared prefs
  private void setStatus(PlaylistStatus status) {
    
    // keep status as class member
    this.status = status;
    
    SharedPreferences prefs = null;
    SharedPreferences.Editor editor = null;
    
    // commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
    prefs = this.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
    
    if ( null!=prefs ) {
      editor = prefs.edit();
      
      if ( null!=editor ) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
    
  }
  
  
  /**
   * Returns the playlist only when the file loads and is fresh enough; cancel, failure, staleness,
   * a missing file and I/O errors all yield null, with the status showing why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    
    Playlist rb = null;
    
    this.loader = new Playlist.PlaylistLoader();
    
    if ( null!=this.loader ) {
      try {
        // The time before the load is taken as now for the age check.
        long start = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ( this.loader.isCancelled() || this.loader.hasFailed() ) {
          // cancelled or failed
          return rb;
        }
        // Age of the stored data, e.g. a timestamp 3600000 ms before start with the default limit
        // of 86400000 gives 3600000, which is fresh; a timestamp after start gives a negative age,
        // which counts as stale.
        long elapsed = start - this.loader.timestamp;
        if ( maxAgeMilliseconds > 0 && 
             ( elapsed < 0 || elapsed > maxAgeMilliseconds ) ) {
          // the file exists but is too old
          this.setStatus(PlaylistStatus.STALE);
          
        }
        else {
          // The playlist is only read once the age check passes.
          rb = this.loader.readPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);

        }
      }
      catch (FileNotFoundException e) {
        // fine, nothing there
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return rb;
    
  }


}
