/*
 * Runs playlist jobs on the IntentService worker thread. A LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader and checks its age. An EXPAND intent builds a new playlist from
 * the current one plus four string-array resources through Playlist.PlaylistExpander, and may then
 * save it. A SAVE intent writes the current playlist. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, which the static is* helpers read for other
 * components. Results go out as broadcasts, and CANCEL is acted on in onStartCommand by flagging
 * the job and cancelling the loader or expander.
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

public class Audio331049_PlaylistManager extends IntentService {
    /**
     * Shared preference file that holds the status under PREF_STATUS; the static helpers open it
     * through any ContextWrapper, so other components can check progress without binding to the
     * service.
     */
    public static final String PREFS_NAME =
            "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is what SAVE and EXPAND work on; it is
     * replaced after a successful load or expansion (in the broadcast helpers) or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last status written by setStatus; volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and polled by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled = false;

    /**
     * Replaced by each load and each save, so during a save it refers to the saving loader;
     * onDestroy and CANCEL mark whichever loader it holds as cancelled.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio331049_PlaylistManager() {
        super("Audio331049_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; the stored string is turned back into the enum
     * with valueOf, so it must match a constant name exactly, which setStatus ensures by writing
     * name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion builds a
        // new playlist and may end by saving it.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel a loader or expander that is still at work, unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, fileLoader is the loader doing the save, so it is left running;
            // otherwise the loader is cancelled by setting its state field directly.
            if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled in every status, including SAVING after an expansion.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        long maxAge;
        Playlist playlist = null;
        if (intent != null) {
            action = intent.getAction();
            // LOAD needs a non-empty FILENAME extra; a missing or empty name ends as ERROR_LOADING
            // with an error broadcast.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 hours; loadPlaylist treats zero or less as
                // no limit.
                maxAge = intent.getLongExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: after a CANCEL, any playlist read is
                    // dropped and CANCELLED_LOADING goes out as an error. A null playlist sends
                    // the not-loaded broadcast with whatever status loadPlaylist left, such as
                    // NOT_FOUND, STALE, ERROR_LOADING or still LOADING.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static current playlist; with none set it ends as
                // ERROR_EXPANDING, and the error broadcast carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                String srcId;
                playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept because playlist is replaced by the expanded result and may become
                    // null, while the error broadcasts still name the source playlist.
                    srcId = playlist.id;
                    // Each of the four ids is 0 when its extra is absent; all four arrays are read
                    // further down with getStringArray.
                    int fileNamesResourceId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
                    // A null FILENAME passes this check, so a save can still be requested;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before expansion starts ends the job here, before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(fileNamesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The expander is built from id and name only, so title, category,
                                // author and cover image are copied over before expand and build
                                // produce the new playlist.
                                expander.title = playlist.title;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.coverImage = playlist.coverImage;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // Checked before the result, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcId);
                        return;
                    }
                    else if (playlist != null) {
                        // EXPANDED is set, and the current playlist replaced and broadcast, before
                        // the optional save; the save then moves the status through SAVING to
                        // SAVED or ERROR_SAVING without undoing the expansion.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static current playlist; savePlaylist reports a null playlist or
                // a missing name as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread when the
            // intent arrives, while onHandleIntent would only see it after the running job ends.
            // It flags the job, cancels the loader and expander, and calls stopSelf to end the
            // service.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent still goes to the superclass and is queued like any other; when
        // onHandleIntent receives it, nothing happens.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the field first and the preferences second, so the broadcast helpers and readStatus
     * report the same status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so the stored status is in place before the next
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before load, so the age is measured from the moment loading began.
                long timeStamp = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // The playlist is read only when the loader is neither cancelled nor failed once load
                // returns. Otherwise the status stays LOADING and null is returned.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Example: with maxAge 86400000 and a loader timestamp 3600000 ms before
                    // timeStamp, age is 3600000 and the playlist is read as FRESH. A timestamp
                    // 90000000 ms back, or one after timeStamp that gives a negative age, yields
                    // STALE and null.
                    long age = timeStamp - fileLoader.timestamp;
                    // A maxAge of zero or less disables the staleness check.
                    if (maxAge <= 0 || (age >=0 && age <= maxAge)) {
                        playlist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist does the write and replaces fileLoader; with the
            // status at SAVING, onDestroy leaves this loader running.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty name, or an IOException during the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist sees the loaded one.
            setCurrentPlaylist(playlist);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded.
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell cancellation from failure and which operation it
        // concerned; filename and id are added only when known.
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
}
