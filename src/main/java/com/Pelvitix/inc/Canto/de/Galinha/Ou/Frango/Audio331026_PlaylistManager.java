/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches on the intent action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from four string-array resources with a
 * PlaylistExpander, and SAVE, or EXPAND with its save flag, goes through savePlaylist. Each step
 * records a PlaylistStatus both in the status field and in SharedPreferences, so other components
 * can poll it through the static readStatus helpers. The current playlist lives in a static field
 * shared across the process; a successful load or expand replaces it, and SAVE and EXPAND read it.
 * A CANCEL intent is acted on in onStartCommand, which flags the loader or expander that the
 * worker is running.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331026_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; the worker thread writes it and other
     * components read it through getCurrentPlaylist.
     */
    private static Playlist playlist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and the main thread reads loader and expander and
     * writes cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio331026_PlaylistManager() {
        super("Audio331026_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }
    static void setCurrentPlaylist(Playlist pl) {
        playlist = pl;
    }
    /**
     * Returns UNKNOWN when the key was never written; otherwise the name stored by setStatus is
     * mapped back to its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences name and mode as setStatus, which is what lets this static reader see
        // the worker's writes.
        SharedPreferences prefs = ctx.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager", 0);      //MODE_PRIVATE
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }
    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING.equals(readStatus(ctx));
    }
    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED unless the status is SAVING, so a save
        // in progress is left alone when the service is torn down; a running or pending expander
        // is cancelled whatever the status.
        if (!PlaylistStatus.SAVING.equals(status) && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued for onHandleIntent,
        // so CANCEL takes effect at once instead of waiting behind the job it is meant to stop.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf with no start id stops the service, and onDestroy then runs its own
                // cancel checks as well.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the maximum age defaults to 86,400,000 ms, which is 24
            // hours; loadPlaylist skips the age check when the value is zero or negative.
            long maxAgeInMilliseconds = intent.getLongExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null and an empty filename both end as ERROR_LOADING; a null one leaves the error
            // broadcast without a filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist result = loadPlaylist(filename, maxAgeInMilliseconds);
            // Checked after loading because cancellation arrives from the main thread while
            // loadPlaylist runs; a cancelled load never replaces the current playlist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A non-null result only comes from the fresh branch of loadPlaylist, so the status is
            // FRESH here.
            if (result != null) {
                if (result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before sending so receivers that call getCurrentPlaylist see the new
                    // playlist. The status stays as loadPlaylist left it.
                    playlist = result;
                    broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
            else {
                // A null result leaves whatever status loadPlaylist set (STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader failed), and that name goes in
                // the STATUS extra so receivers can tell the cases apart.
                Intent broadcast = new Intent();
                broadcast.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
        }
        else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local so the rest of this branch works on one playlist even if the
            // static field is replaced meanwhile.
            Playlist original = playlist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String originalPlaylistId = original.id;
            // Each resource id defaults to 0 when its extra is absent; the four arrays are passed
            // to expand together.
            int resIdFiles = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
            int resIdTitles = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
            int resIdDescriptions = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int resIdTrackTypes = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null filename still reads the flag, and
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfter = ("".equals(filename)) ? false : intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPl = null;
            // A CANCEL received before expansion starts ends here without creating an expander.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            }
            else {
                if (original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it mid-run.
                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (expander != null) {
                            String[] playlistFiles = res.getStringArray(resIdFiles);
                            String[] playlistTitles = res.getStringArray(resIdTitles);
                            String[] playlistDescriptions = res.getStringArray(resIdDescriptions);
                            String[] playlistTrackTypes = res.getStringArray(resIdTrackTypes);
                            // Copies the source fields so the expanded playlist keeps the
                            // original's url, source and extra. The id and name go to the
                            // constructor.
                            expander.url = original.url;
                            expander.sourceId= original.sourceId;
                            expander.source = original.source;
                            expander.extra = original.extra;
                            expandedPl = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }
            }
            // Checked even when expand returned a playlist, so a cancel during expansion discards
            // the result and leaves the current playlist unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            if (expandedPl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPl != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before sending, as in LOAD, so receivers that call
                    // getCurrentPlaylist get the expanded playlist.
                    playlist = expandedPl;
                    broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
                    sendBroadcast(broadcast);
                }
                // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
                // and to SAVED or ERROR_SAVING.
                if (saveAfter)
                    savePlaylist(expandedPl, filename);
            }
            else {
                // Reached when no expanded playlist was built; the original playlist stays
                // current.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        }
        else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is in the static field; a null playlist or filename gives
            // ERROR_SAVING.
            savePlaylist(playlist, filename);
        }
        else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; every other outcome
     * returns null and can be told apart only by the status it sets.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // This path sets no status, so a cancelled or failed load returns null with the
                // status still LOADING from onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) return result;
                long age = now - loader.timestamp;
                // Example: with the default 86,400,000 ms, a timestamp 1,000 ms before now gives
                // an age of 1,000 and the playlist is read; one 90,000,000 ms old, or one dated
                // after now (negative age), is STALE and is not read. A max age of 0 or less
                // accepts any age.
                if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * The playlist parameter shadows the static field; SAVE passes the field and EXPAND passes the
     * newly expanded playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with one built for writing; onDestroy checks for the SAVING
        // status so it leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager", 0);      //MODE_PRIVATE
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Reads the status field, so callers set the failure status first; the filename and playlist
     * id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }
}
