/*
 * Runs playlist work (load, expand, save) one request at a time on the IntentService worker thread
 * and reports every outcome as a broadcast intent carrying the filename, playlist id or status
 * name. The loaded or expanded playlist is kept in the static currentPlaylist, which an EXPAND or
 * SAVE request reads, so one of those only has something to act on after a LOAD, an earlier EXPAND
 * or a setCurrentPlaylist call. Each status change goes both to the status field and to shared
 * preferences, so the static isLoading, isSaving and readStatus helpers can query it from any
 * component. A CANCEL request is acted on in onStartCommand.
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

public class Audio331037_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and every save, so it always refers to the most recent loader;
     * onStartCommand and onDestroy flag it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL request; once set it stays set for the life of this service instance
     * and makes later LOAD and EXPAND requests end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio331037_PlaylistManager() {
        super("Audio331037_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that stopping the service does not abort a save
        // in progress; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean save;

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
            // The default maximum age is 24 hours (86,400,000 ms), used when the intent has no
            // max-age extra.
            long maxAgeMillis = 86400000L;
            maxAgeMillis = intent.getLongExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading and before publishing, so a playlist loaded
            // during a cancel is dropped rather than made current.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }
        } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            Resources res = null;
            save = false;
            Playlist playlist = currentPlaylist;
            // Expanding works on the playlist from a previous load or expand; with none, the
            // request ends as ERROR_EXPANDING.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            // Each resource-id extra defaults to 0, which names no resource, so callers must
            // supply all four string-array ids.
            filesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
            descsResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
            // A null filename also passes this test, so save can be true with no filename;
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                save = intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The metadata is copied from the current playlist, and the four string
                        // arrays are passed as parallel per-track lists to build the expanded
                        // playlist.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.link = playlist.link;
                        Playlist.PlaylistExpander exp = expander.expand(files, titles, descriptions, trackTypes);
                        expandedPlaylist = exp.build();
                    }
                }
            }
            // A cancel that arrived while expanding discards the result, which was built but never
            // made current.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so receivers see that broadcast
                // first, and the status then moves on to SAVING and SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
            // A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, filename);
        } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
        // expand that is already running on the worker thread; the CANCEL intent is still queued
        // afterwards and does nothing there.
        if (intent != null) {
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes does not add to the
                // measured age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null and leaves the status as the caller set
                // it.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                }
                else {
                    // A non-positive max age disables the staleness check
                    long ageMillis = currentTimeMillis - loader.timestamp;
                    // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old gives
                    // STALE and null; a timestamp in the future gives a negative age and is also
                    // treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field so that onDestroy sees it, but it skips cancelling it
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name is always sent; filename and playlist id are added only when not
        // null.
        broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper activity) {
        // If nothing has been stored yet the result is UNKNOWN; a stored name must match a
        // PlaylistStatus constant, or valueOf throws.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
