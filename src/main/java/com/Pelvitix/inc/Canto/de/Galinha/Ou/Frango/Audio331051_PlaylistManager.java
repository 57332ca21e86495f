/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through broadcasts. onHandleIntent dispatches on the intent action: LOAD reads a
 * playlist file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from the
 * current one plus string-array resources, and SAVE writes the current playlist to a file.
 * Successful LOAD and EXPAND results land in the static currentPlaylist, so EXPAND and SAVE act on
 * whatever an earlier job or setCurrentPlaylist left there. Status changes made through setStatus
 * are written to SharedPreferences, which lets the static readStatus and is* helpers answer from
 * any context. CANCEL is intercepted in onStartCommand on the main thread, which sets volatile
 * fields that the worker checks.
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
 * Manage playlists (loading/save/expansion) asynchronously.
 *
 */
public class Audio331051_PlaylistManager extends IntentService
{
    /**
     * The current playlist.
     *
     */
    private static Playlist currentPlaylist = null;

    /**
     * The current playlist.
     *
     */
    static Playlist getCurrentPlaylist()
    {
        // Static, so the value is shared across service instances in the process and outlives one
        // instance being destroyed between jobs; it is null until a LOAD or EXPAND succeeds or
        // setCurrentPlaylist is called.
        return currentPlaylist;
    }


    /**
     * Playlist loader object.
     *
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Playlist expander object.
     *
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Operation status.
     *
     */
    private volatile PlaylistStatus status;

    /**
     * Whether the operation was cancelled.
     *
     */
    private volatile boolean cancelled;


    /**
     * Default constructor.
     */
    public Audio331051_PlaylistManager()
    {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audio331051_PlaylistManager");
        // Set on the field only and not persisted, so readStatus still returns whatever the last
        // job stored.
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Load a given playlist.
     *
     * @param  filename       The filename of the playlist.
     * @param  maxAgeMillisec Maximum age of the cache in milliseconds.
     * @return The Playlist, null if could not be loaded or the cache is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec)
    {
        // Stays null on every path except a fresh, successful read, so callers cannot tell stale,
        // missing and failed files apart by the return value; they read status instead.
        Playlist pl = null;

        // Kept in the field so that onStartCommand and onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the time the load itself takes is not counted toward the
                // cache age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long dateDiff = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off, and a negative difference
                    // (a timestamp in the future) counts as stale. With the default 86,400,000 ms,
                    // a file stamped 25 hours ago gives 90,000,000, so it is STALE and null is
                    // returned.
                    if (maxAgeMillisec > 0 && (dateDiff < 0 || dateDiff > maxAgeMillisec)) // stale?
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only this branch yields a playlist; a cancelled or failed load leaves pl
                        // null and the status as the caller set it.
                        pl = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is its subclass, which
                // gives a missing file its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Return persisted status.
     *
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE; the file name and the key must match those written in setStatus.
        SharedPreferences sp = context.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager", 0);
        if (sp != null)
        {
            if (sp.contains("STATUS"))
            {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name, so the key must only ever hold values written by setStatus.
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Set the current playlist.
     *
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other components seed the playlist that EXPAND and SAVE act on without running a
        // LOAD.
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist.
     *
     * @param  pl       The playlist to save.
     * @param  filename The filename of the playlist.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        // A null playlist, a null filename or an empty filename falls through to the ERROR_SAVING
        // path below.
        if (pl != null && filename != null && "".equals(filename) == false)
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; because status is SAVING here, onDestroy leaves this
            // loader alone.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The success broadcast carries the filename so receivers can match it to their
                // request.
                Intent intent = new Intent();
                intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached on bad input and after an IOException; the error broadcast carries the filename,
        // which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set status and persist it.
     *
     */
    private void setStatus(PlaylistStatus status)
    {
        // The in-memory field feeds broadcastError and onDestroy, while the persisted copy feeds
        // the static readers.
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager", 0);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows this call.
                editor.commit();
            }
        }
    }

    /**
     * Send error broadcast.
     *
     * @param filename   Filename of the playlist.
     * @param playlistId ID of the playlist.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so the failure status must be set first; each caller here does
        // that.
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }


    /**
     * Whether we're expanding.
     *
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so it reflects the last job even when asked from another
        // component.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether we're loading / expanding.
     *
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here and in isSaving, so during an expansion both helpers return true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether we're saving / expanding.
     *
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Cancel any ongoing task
        if (status != PlaylistStatus.SAVING) // don't cancel when saving
        {
            // Skipped while saving, so a save, which reuses the loader field, is not interrupted
            // when the service is destroyed.
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                // The loader is cancelled by setting its state directly rather than through a
                // method call.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
            // overlap within one service instance.
            String action = intent.getAction();
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms; an explicit 0 disables the
                // age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default = 24h
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAge);
                // The cancel state is set from onStartCommand on the main thread and checked once
                // loading returns, so a cancel during the read discards its result.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null)
                {
                    if (pl != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published only on a fresh load, so a stale, missing or failed file
                        // leaves the previous current playlist in place.
                        currentPlaylist = pl;
                        broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // The status extra tells receivers why nothing loaded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // The source is read once into a local, and the expansion and all its error
                // broadcasts use that snapshot.
                Playlist srcPl = currentPlaylist;
                if (srcPl != null)
                {
                    String playlistId = srcPl.id;
                    // All four IDs must name string-array resources, and the default 0 names none.
                    int filesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so with the boolean extra set,
                    // savePlaylist is still called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // This early check means a cancel that arrived before this point skips
                    // building the expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPl.id);
                        return;
                    }
                    else if (srcPl != null)
                    {
                        // Get the resources holding the track file names and metadata
                        Resources rs = getResources();
                        if (rs != null)
                        {
                            // Stored in the field before expanding so that a cancel can reach it
                            // mid-run, and handed the source's id, name and other metadata.
                            expander = new Playlist.PlaylistExpander(srcPl.id, srcPl.name);
                            if (expander != null)
                            {
                                String[] files = rs.getStringArray(filesResId);
                                String[] titles = rs.getStringArray(titlesResId);
                                String[] descriptions = rs.getStringArray(descriptionsResId);
                                String[] trackTypes = rs.getStringArray(trackTypesResId);
                                expander.description = srcPl.description;
                                expander.genre = srcPl.genre;
                                expander.author = srcPl.author;
                                expander.artwork = srcPl.artwork;
                                pl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build, so a cancel during expansion discards pl even when
                    // it is non-null.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (pl != null)
                    {
                        // Status reaches EXPANDED before the broadcast and any save, so a save
                        // after expanding then moves it to SAVING and on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcast.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(pl, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again, and a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while onHandleIntent may still be busy with a job; handling
        // CANCEL here lets it reach that running job instead of waiting in the queue behind it.
        if (intent != null && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // The field is volatile, so the worker thread sees this write at its next check.
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which cancels the expander again and the loader unless
            // a save is in progress.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
