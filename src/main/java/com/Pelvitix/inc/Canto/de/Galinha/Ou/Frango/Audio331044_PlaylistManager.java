/*
 * Runs playlist work requested by intents, one at a time: LOAD reads a saved playlist from a file
 * and checks its age, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Results pass between steps through
 * the static currentPlaylist, so EXPAND and SAVE act on whatever the last successful LOAD or
 * EXPAND left there. Each outcome is reported by setStatus and then a broadcast. broadcastError
 * reads the status field, so the status must be set before it is called.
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
 * IntentService that loads, expands and saves a playlist, one intent at a time on a worker thread.
 * Each status change is also written to shared preferences, so other components can read it
 * through the static readStatus helpers. ACTION_CANCEL takes effect in onStartCommand, before
 * queuing.
 */
public class Audio331044_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts are built on this longer prefix, while extras use EXTRA_PACKAGE_NAME,
     * so senders and receivers must use the constants rather than retyping either string.
     */
    private static final String PACKAGE_NAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044";

    private static final String EXTRA_PACKAGE_NAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango";


    /**
     * {@code FILENAME} {@link String}: The name of the file
     * containing the playlist data.
     *
     * {@code MAX_AGE_MILLISECS} long: The maximum age (in
     * milliseconds) that a playlist is judged "fresh", after which it
     * is judged "stale". A value of 0 or less means a previously saved
     * playlist is never judged stale.
     */
    public static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";



    /**
     * Extra {@code String} {@code FILENAME}: The name of
     * the file the playlist is saved to.
     *
     * {@code SAVE_AFTER_EXPANDING} {@link boolean}: Should
     * the playlist be saved after expanding (will not save if there
     * was a problem expanding the playlist or no file name was given).
     *
     * {@code FILES_RES_ID} {@link int}: ID of string array
     * resource containing the files.
     *
     * {@code TITLES_RES_ID} {@link int}: ID of string
     * array resource containing the audio track titles.
     *
     * {@code DESCRIPTIONS_RES_ID} {@link int}: ID of string
     * array resource containing the audio track descriptions.
     *
     * {@code TRACK_TYPES_RES_ID} {@link int}: ID of string
     * array resource containing the audio track types.
     */
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";

    /**
     * Read with a default of false and turned off when the file name extra is the empty string; a
     * missing (null) file name leaves it on, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The four resource-id extras default to 0 when absent and are passed straight to
     * Resources.getStringArray, which throws Resources.NotFoundException for an id that names no
     * array.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";



    /**
     * {@code FILENAME} {@link String}: The name of the file
     * the playlist data is saved to.
     */
    public static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";


    /**
     * Acted on in onStartCommand on the main thread, so it reaches work already running in
     * onHandleIntent; the intent is still queued afterwards but matches no branch there.
     */
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";


    /**
     * Mirrors the last value written by setStatus; onDestroy reads it to leave a save running, and
     * broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Status is stored under this preferences name and key so the static readStatus helpers can
     * read it from any ContextWrapper, with or without a live service instance.
     */
    private static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";


    public static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";


    /**
     * Defaults to 86400000 ms (24 hours) when absent; a value of 0 or less turns the age check
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";


    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";


    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";


    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so the playlist outlives this service instance and is shared with the static getter
     * and setter; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            st = prefs.contains(SHARED_PREF_KEY_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
                : st;
        }

        return st;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    public Audio331044_PlaylistManager() {
        super("Audio331044_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While the status is SAVING the loader is left alone so the file write can finish; the
     * expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Set only in onStartCommand and not cleared in this class, so after a CANCEL every later LOAD
     * or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by loadPlaylist and savePlaylist, each of which puts a new loader here;
     * onStartCommand and onDestroy cancel whichever one is current by setting its state.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Returns null without changing status when the loader is cancelled or has failed, so the
     * caller's LOADING stays in place; otherwise it sets STALE, NOT_FOUND, ERROR_LOADING or FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist pl = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Taken before load, so the age is measured from when the load started, not when
                // it finished.
                long timeNow = System.currentTimeMillis();


                playlistStore.load(this, fileName);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return pl;
                }


                long timeElapsed = timeNow - playlistStore.timestamp;

                // Example: with maxAge 86400000 and a saved timestamp 90000000 ms before timeNow,
                // elapsed is 90000000, so the playlist is STALE; a timestamp later than timeNow
                // gives a negative elapsed and is also STALE.
                if (maxAgeMillisecs > 0 && (timeElapsed < 0 || timeElapsed > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only after readPlaylist returns, so an IOException from either load
                // or readPlaylist leaves the status as NOT_FOUND or ERROR_LOADING instead.
                pl = playlistStore.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    private volatile Playlist.PlaylistExpander playlistExpander;



    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast,
     * without replacing playlistStore.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        if (pl == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from an earlier load, so a CANCEL arriving now targets this
        // save.
        playlistStore = new Playlist.PlaylistLoader(pl);

        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVED is committed before the broadcast, so a receiver that calls readStatus sees the
        // final state.
        setStatus(PlaylistStatus.SAVED);

        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(saveIntent);

    }

    /**
     * The field is set first, then the status is committed synchronously, so a readStatus call
     * right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;

        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(SHARED_PREF_KEY_STATUS, status.name());
                ed.commit();
            }
        }

    }

    /**
     * A null file name or playlist id leaves that extra out of the broadcast, while EXTRA_STATUS
     * is always present.
     */
    private void broadcastError(String fileName, String plId) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (plId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
        }
        sendBroadcast(errIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so the
        // flag and the two worker fields it touches are volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // LOADING is committed first, so isLoadingOrExpanding reports true for the whole load.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty file name ends the load with ERROR_LOADING and an error broadcast
            // before loadPlaylist is called.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist loadedPl = loadPlaylist(fileName, maxAgeMillisecs);

            // Checked after loadPlaylist returns because a CANCEL may arrive during the read;
            // cancellation outranks the result, so a playlist that was read is still dropped.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (loadedPl != null) {
                if (loadedPl != null) {
                    final Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes current before the broadcast, so a receiver
                    // calling getCurrentPlaylist already sees it.
                    currentPlaylist = loadedPl;
                    loadIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(loadIntent);
                }
                return;
            }


            // Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a loader failure that leaves
            // the status at LOADING; receivers tell these apart by EXTRA_STATUS.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(notLoadedIntent);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a current playlist from an earlier LOAD or EXPAND; without one it
            // broadcasts ERROR_EXPANDING with no file name or id.
            final Playlist fullPl = currentPlaylist;
            if (fullPl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }


            final String cplId = fullPl.id;


            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Example: SAVE_AFTER_EXPANDING true with FILENAME "" gives false, so there is no
            // save; with FILENAME absent it stays true, and savePlaylist later reports
            // ERROR_SAVING.
            saveAfterExpanding = !"".equals(fileName) && saveAfterExpanding;

            Playlist expPl = null;


            // A CANCEL that arrived before this point means no expander is built at all.
            if (cancelled) {
                // No expanded playlist; the checks below are skipped
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, cplId);
                return;
            }
            else {
                final Resources res = getResources();
                if (res != null) {

                    // Stored in the field before expanding so onStartCommand or onDestroy can
                    // cancel it mid-run; it takes the current playlist's id and name.
                    playlistExpander = new Playlist.PlaylistExpander(fullPl.id, fullPl.name);

                    if (playlistExpander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);


                        final String serverBaseUrl1 = fullPl.baseUrl1;
                        final String serverBaseUrl2 = fullPl.baseUrl2;

                        final String baseUrl1Description = fullPl.baseUrl1Description;
                        final String baseUrl2Description = fullPl.baseUrl2Description;

                        // Both base URLs and their descriptions are copied from the current
                        // playlist onto the expander before expand is called.
                        playlistExpander.baseUrl1 = serverBaseUrl1;
                        playlistExpander.baseUrl2 = serverBaseUrl2;

                        playlistExpander.baseUrl1Description = baseUrl1Description;
                        playlistExpander.baseUrl2Description = baseUrl2Description;

                        // expPl stays null if getResources returned null or no expander was
                        // created.
                        expPl = playlistExpander.expand(
                                files, titles, descriptions, trackTypes).build();
                    }
                }
            }




            // Cancellation is checked before the null test, so a cancelled run is reported as
            // CANCELLED_EXPANDING even when it produced no playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, cplId);
                return;
            }

            if (expPl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, cplId);
                return;
            }

            // EXPANDED is set and broadcast before any save, so receivers learn of the expansion
            // even if the save that follows fails.
            setStatus(PlaylistStatus.EXPANDED);

            if (expPl != null) {
                Intent expIntent = new Intent();
                expIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the current one, so a later SAVE writes the
                // expanded version.
                currentPlaylist = expPl;
                expIntent.putExtra(EXTRA_PLAYLIST_ID, expPl.id);
                sendBroadcast(expIntent);
            }

            // savePlaylist moves the status to SAVING and then to SAVED or ERROR_SAVING, and sends
            // its own broadcast.
            if (saveAfterExpanding) {
                savePlaylist(expPl, fileName);
            }

            return;

        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist; a null currentPlaylist or file
            // name turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist pl = currentPlaylist;

            savePlaylist(pl, fileName);

            return;

        }
    }
}
