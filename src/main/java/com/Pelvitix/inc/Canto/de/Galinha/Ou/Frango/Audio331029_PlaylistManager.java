package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves a Playlist on a background thread.
 * The current status is kept in SharedPreferences under the key "STATUS".
 */
public class Audio331029_PlaylistManager extends IntentService {

    /** Name of the SharedPreferences file that holds the status. */
    private static final String PACKAGE_NAME
        = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager";
    /** SharedPreferences key of the status. */
    private static final String STATUS = "STATUS";
    /** Default maximum age of a saved playlist: 24 hours. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * All action strings share this prefix, and onHandleIntent matches them with equals(), so
     * senders must use these constants exactly.
     */
    private static final String ACTION_BASE 
        = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.action.";
    
    /**
     * Loads a Playlist from the file named in the intent-extra {@link #EXTRA_FILENAME}.
     * 
     * The intent-extra {@link #EXTRA_MAX_AGE_MILLISECS} gives the age after which a saved 
     * playlist is reported as "STALE" instead of being loaded. If there is no extra 
     * with this key in the Intent, the default is 24 hours.
     * 
     * On success {@link #BROADCAST_PLAYLIST_LOADED} is broadcast, otherwise 
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}.
     */
    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    
    /**
     * This action expands the current Playlist with the string-array resources given in 
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, 
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
     * 
     * If you want to automatically save the playlist after expanding it, provide 
     * a non-empty string in an intent-extra EXTRA_FILENAME and add 
     * EXTRA_SAVE_AFTER_EXPANDING with a value of true.
     * 
     * The status when finished expanding is either EXPANDED, ERROR_EXPANDING or 
     * CANCELLED_EXPANDING.
     */
    public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    /**
     * Saves the current Playlist to the file named in the intent-extra 
     * {@link #EXTRA_FILENAME EXTRA_FILENAME}, which must be non-null and non-empty.
     *
     * The Status when saving is either SAVING, SAVED or ERROR_SAVING.
     */
    public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    /**
     * Cancels an ongoing load or expansion and stops this Service.
     */
    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    // Keys used to get/put extras in an Intent sent to this Service
    private static final String EXTRA_BASE 
        = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.";
    /**
     * Int resource-id of the string-array of file locations used by 
     * {@link #ACTION_EXPAND ACTION_EXPAND}.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    /**
     * Int resource-id of the string-array of titles used by 
     * {@link #ACTION_EXPAND ACTION_EXPAND}.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    /**
     * Int resource-id of the string-array of descriptions used by 
     * {@link #ACTION_EXPAND ACTION_EXPAND}.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    /**
     * Int resource-id of the string-array of track types used by 
     * {@link #ACTION_EXPAND ACTION_EXPAND}.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * If this boolean extra is true, the Service saves the expanded playlist after 
     * expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     *  Maximum age in milliseconds of a saved Playlist before the status "STALE" is returned. 
     *  If this extra is not in the incoming Intent, 86400000 milliseconds is the default. 
     *  A value less than 1 disables the age check.
    */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    /** Put a filename string associated with this key in an Intent extra. */
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /** The ID of the Playlist, sent in broadcasts from this Service. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    /**
     * When an error happens, the Service broadcasts the Status, ie. its state, when it happened.
     */
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    
    /**
     * Receivers have to match these exact action strings. Every broadcast below also adds
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_BASE 
        = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.";
    /**
     * Broadcast when a Playlist was loaded. The broadcast Intent contains the filename 
     * in {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    /**
     * The Broadcast Intent that is sent if no Playlist could be loaded.
     * It carries the status in {@link #EXTRA_STATUS} and the filename in {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    /**
     * The Broadcast Intent that is sent if there is an error or a cancellation.
     * It carries the status in {@link #EXTRA_STATUS} and, where known, the filename 
     * and the Playlist ID.
     * 
     * The category for the broadcast is 'android.intent.category.DEFAULT'.
     */
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    /**
     * The Broadcast Intent that is sent after a Playlist was saved, with the filename 
     * in {@link #EXTRA_FILENAME}.
     * The category for the broadcast is 'android.intent.category.DEFAULT'.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    /**
     * The Broadcast Intent that is sent when an expansion of a Playlist completes successfully.
     * There is an intent-extra in the broadcast to pass the ID of the Expanded Playlist, 
     * using the key {@link #EXTRA_PLAYLIST_ID}.
     * 
     * The category for the broadcast is 'android.intent.category.DEFAULT'.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    
    /**
     * Static, so it outlives a single service instance for as long as the process lives. It is
     * replaced on a successful load or expansion, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Get the {@link Playlist} that is being managed by the Service.
     * @return The current {@link Playlist}, may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Loads a playlist from a file in the application's file directory and stores 
     * the resulting status.
     *   
     * @param filename - Name of the file to load.
     * @param maxAgeAllowedMillisecs - Return null with status STALE if this is greater 
     *         than 0 and the saved playlist is older than this many milliseconds.
     *     
     * @return Null if there is an error (including no file), the loading was cancelled, 
     *     or the playlist is too stale to use; otherwise the loaded Playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeAllowedMillisecs) {
        // Returns null whenever the loader is cancelled or fails without an exception. In that
        // case no status is written here either.
        Playlist result = null;
        PlaylistStatus status = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Current time, read before opening the file. The file age is measured against it.
                final long writeTimeMillisecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: now = 90,000,000 and saved = 1,000,000 gives an age of 89,000,000.
                    // That is above the default of 86,400,000, so the result is STALE.
                    final long fileAgeMillisecs = writeTimeMillisecs - this.loader.timestamp;
                    // A negative age (saved time later than now) also counts as stale. Neither
                    // case is checked when the limit is 0 or less.
                    if (maxAgeAllowedMillisecs > 0 
                        && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeAllowedMillisecs)) {
                        status = PlaylistStatus.STALE;
                    } else {
                        result = this.loader.readPlaylist(this);
                        status = PlaylistStatus.FRESH;
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // above the general one.
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            } 
            // The status stays unchanged if the loader was cancelled or failed.
            if (status != null) {
                this.setStatus(status);
            }
        }
        return result;
    }
    
    /**
     * Reads the persisted status, so any context in the app can query it even while the service is
     * not running. It returns UNKNOWN if nothing was stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PACKAGE_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // Stored values are enum names. Renaming a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException for a value saved under the old name.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * Replaces the shared playlist that later EXPAND and SAVE actions work on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylistArg) {
        currentPlaylist = currentPlaylistArg;
    }
    /**
     * This method should be called from a separate thread than mainthread.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the save and goes straight to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(intent);
                    // Returning here keeps the error tail below from running after a successful
                    // save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    
                }
            }
            
        } 
        // Error
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError reads this.status, so the status must be set before this call.
        this.broadcastError(filename, null);
    }
    /**
     * Keeps the in-memory field and the shared preferences in step. The field feeds the
     * broadcasts, and the preferences feed readStatus().
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PACKAGE_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit() writes synchronously. This runs on the worker thread, so readStatus()
                // sees the new value as soon as this returns.
                editor.commit();
            }
        }
    }
    /**
     * EXTRA_STATUS comes from the current status field, so callers set the status first. The
     * filename and ID extras are left out when null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio331029_PlaylistManager() {
        super("Audio331029_PlaylistManager");
    }
    
    /** The loader used for the last load or save. */
    private volatile Playlist.PlaylistLoader loader;
    /** The expander used for the last expansion. */
    private volatile Playlist.PlaylistExpander expander;
    /** So we can return a good error result. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set to true once a cancel action was received. */
    private volatile boolean cancelled;
    @Override
    public void onCreate() {
        super.onCreate();
        
    }
    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } 
        if((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. Cancellation
     * arrives through onStartCommand on the main thread instead.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the work starts, so isLoading() reports true during the
                // whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename 
                    = intent.getStringExtra(EXTRA_FILENAME);
                // The extra must be put as a long. Bundle returns the default when the key is
                // absent or holds another type.
                final long maxAgeAllowed 
                    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING, and no file is
                // opened.
                if (filename == null || "".equals(filename)) {
                    // Error
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist 
                    = this.loadPlaylist(filename, maxAgeAllowed);
                // Cancellation is checked before the result, so a cancelled load is reported as
                // CANCELLED_LOADING through BROADCAST_ERROR, never as NOT_LOADED.
                if (this.cancelled 
                    || (this.loader != null && this.loader.isCancelled()) 
                    || (this.expander != null && this.expander.isCancelled())) {
                    // Set 'cancelled_loading' even if an expansion was cancelled.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Broadcast currentPlaylist cancelled.
                    this.broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before broadcasting, so receivers that
                        // call getCurrentPlaylist() get the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Returned NULL, maybe 'stale'.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING if the loader stopped without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcastIntent);
               }
                
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Save some currentPlaylist data here for 
                // sending broadcasts later if there is an error.
                String playlistId = null;
                // Read the static field once, so the whole expansion works on one playlist even if
                // it is replaced meanwhile.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                } else {
                    // Error
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // All four IDs must name string-array resources. A missing extra yields 0, which
                // is never a valid resource ID, and getStringArray then throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename 
                    = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. The save is then attempted and ends in
                // ERROR_SAVING.
                final boolean willSave 
                    = !("".equals(filename)) 
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast currentPlaylist cancelled.
                    this.broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the volatile field before the long build, so onStartCommand or
                        // onDestroy can cancel it while it runs.
                        this.expander 
                            = new Playlist.PlaylistExpander(
                                loadedPlaylist.id,
                                loadedPlaylist.name);
                        if (expander != null) {
                            final String[] files 
                                = resources.getStringArray(filesResId);
                            final String[] titles 
                                = resources.getStringArray(titlesResId);
                            final String[] descriptions 
                                = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes
                                = resources.getStringArray(trackTypesResId);
                            this.expander.description = loadedPlaylist.description;
                            this.expander.author = loadedPlaylist.author;
                            this.expander.link = loadedPlaylist.link;
                            this.expander.imageUri = loadedPlaylist.imageUri;
                            
                            playlist = this.expander.expand(
                                files, 
                                titles, 
                                descriptions,
                                trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    // The expansion was cancelled.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, as on load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.sendBroadcast(broadcastIntent);
                    }
                    // This runs after the EXPANDED broadcast. The save then moves the stored
                    // status on to SAVING, then SAVED or ERROR_SAVING.
                    if (willSave) {
                        this.savePlaylist(playlist, filename);
                    }
                } else {
                    // Error
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // This saves the shared playlist. If none was loaded or expanded, the result is
                // ERROR_SAVING.
                this.savePlaylist(
                    currentPlaylist, 
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
     * still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            // Stop a running load or expansion.
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Ending the service runs onDestroy, which cancels any loader or expander still
            // active.
            this.stopSelf();
        }
        // The super call queues the intent for onHandleIntent. The CANCEL intent is queued too,
        // and is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
