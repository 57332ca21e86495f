package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlist loading, expansion, saving on a background thread.
 * Also responsible for maintaining the loaded playlist object in memory and manages status state.
 */
public class Audio331039_PlaylistManager extends IntentService
{
	/**@returns the last playlist loaded/expanded or null. */
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	/**Sets the last playlist loaded or expanded. */
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	/**@returns true if the playlist manager is saving a playlist to a file or expanding, false otherwise. */
	static boolean isSaving(ContextWrapper context)
	{
		// EXPANDING counts as saving as well as loading, because an expand can end by saving the
		// result to a file.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	/**@returns true if the playlist manager is loading a playlist from a file or expanding, false otherwise. */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	/**@returns true if the playlist manager is expanding the current playlist, false otherwise. */
	static boolean isExpanding(ContextWrapper context) {return readStatus(context) == PlaylistStatus.EXPANDING;}

	/** @return the managed playlist status state. */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Status is read back from shared preferences rather than the instance field, so static
		// callers without a service instance still see it.
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		final String name = PlaylistStatus.UNKNOWN.name();
		// A missing key gives UNKNOWN. A stored value must be a PlaylistStatus constant name,
		// since valueOf throws IllegalArgumentException for anything else.
		return ((settings != null) && settings.contains(STATUS_STATE_KEY)) ? PlaylistStatus.valueOf(settings.getString(STATUS_STATE_KEY, name)) : PlaylistStatus.valueOf(name);
	}

	/**
	 * setStatus writes here and readStatus reads here; changing this name or the key drops any
	 * persisted status.
	 */
	final static String SETTINGS_FILE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager";
	final static String STATUS_STATE_KEY = "STATUS";

	/** Stores the last loaded playlist for subsequent re-use. */
	static private Playlist currentPlaylist;
	/** Status flag */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Flag set if the background {@link IntentService} has been cancelled.
	 *  Once cancelled, the background service is stopped. */
	private volatile boolean cancelled;

	/** Playlist (de)serializer instance. */
	private volatile Playlist.PlaylistLoader storage;
	/** Playlist file resource expander instance. */
	private volatile Playlist.PlaylistExpander expander;


	/** Constructor. */
	public Audio331039_PlaylistManager()
	{
		super("Audio331039_PlaylistManager");
	}
	/** Handles a queued {@link Intent} representing a user action. **/
	@Override protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored, with no status change and no broadcast.
		if (intent == null) return;
		final String action = intent.getAction();
		// Load action
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is 24 h: 24 × 60 × 60 × 1000 = 86400000 ms.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty name fails before any storage is created. A null name is left out
			// of the error broadcast, but an empty one is included.
			if ((filename == null) || "".equals(filename)) {setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return;}
			// Load from file
			final Playlist playlist = this.loadPlaylist(filename, maxAge);
			// Cancelled
			if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled()))
			{
				// Cancellation is checked only after the load returns, so a cancel during the load
				// discards whatever was read.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Loaded
			if (playlist != null)
			{
				// Just loaded
				if (playlist != null)
				{
					// currentPlaylist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the new instance. The status stays as loadPlaylist set it.
					final Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the loaded playlist
					currentPlaylist = playlist;
					result.putExtra(EXTRA_FILENAME, filename);
					// Send notification
					sendBroadcast(result);
				}
			}
			// Not loaded
			else
			{
				final Intent result = new Intent();
				result.setAction(ACTION_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left, e.g. STALE, NOT_FOUND or ERROR_LOADING.
				result.putExtra(EXTRA_STATUS, status.name());
				// Populate the failed file name
				result.putExtra(EXTRA_FILENAME, filename);
				// Send notification
				sendBroadcast(result);
			}
		}
		// Expand action
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding requires a current playlist. Without one it reports ERROR_EXPANDING with
			// neither a filename nor an id.
			final Playlist originalPlaylist = currentPlaylist;
			String currentPlaylistId = null;
			if (originalPlaylist != null) currentPlaylistId = originalPlaylist.id;
			else {setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return;}
			// All four resource ids must be supplied. 0 is not a valid resource id, so
			// getStringArray would throw Resources.NotFoundException.
			final int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null name passes this test. savePlaylist then rejects it and reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			// Cancelled; reported once here, skipping the checks below
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			// Export playlist items to new Playlist instance
			else if (originalPlaylist != null)
			{
				final Resources resources = this.getResources();
				if (resources != null)
				{
					// The expander is kept in a field so onStartCommand and onDestroy can cancel
					// it from the main thread while expand runs here.
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
					if (expander != null)
					{
						final String[] files = resources.getStringArray(filesResource);
						final String[] titles = resources.getStringArray(titlesResource);
						final String[] descriptions = resources.getStringArray(descriptionsResource);
						final String[] types = resources.getStringArray(typesResource);
						// The expanded playlist keeps the original's timestamps and source; only
						// the tracks come from the resources.
						expander.createdAt = originalPlaylist.createdAt;
						expander.expiresAt = originalPlaylist.expiresAt;
						expander.modifiedAt = originalPlaylist.modifiedAt;
						expander.source = originalPlaylist.source;
						playlist = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// Cancelled
			if ((expander != null) && expander.isCancelled())
			{
				// An expander cancelled during expand discards its result, even if a playlist was
				// built.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			// Expanded
			if (playlist != null)
			{
				// Just expanded
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null)
				{
					// EXPANDED is stored before the broadcast, and currentPlaylist is replaced, so
					// receivers see both.
					final Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_EXPANDED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the expanded playlist
					currentPlaylist = playlist;
					// Expand results are identified by playlist id, not by filename.
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// Send notification
					sendBroadcast(result);
				}
				// Save after expanding
				if (saveAfterExpanding) this.savePlaylist(playlist, saveFilename);
			}
			// Unable to expand
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		}
		// Save action
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = currentPlaylist;
			// Save the current playlist
			this.savePlaylist(playlist, filename);
		}
		// Cancel action
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand
		}
	}
	/** Handle all intents coming into the background service. */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand already running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// The flag is never cleared on this instance; a service started again after stopSelf
			// begins uncancelled.
			cancelled = true;
			// Cancel playlist storage
			if (this.storage != null) this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			// Cancel playlist expander
			if (this.expander != null) this.expander.cancel();
			// Stop the service
			this.stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override public void onCreate() {super.onCreate();}
	@Override public void onDestroy()
	{
		// An in-progress save is left to finish, but a running or pending load is cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && (this.storage.isRunning() || this.storage.isPending())) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	/**
	 * Load playlist into an internal object from a local file.
	 * 
	 * @return a deserialized {@link Playlist}, or null if stale, missing or not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		// A new loader for each load, kept in a field so a cancel can reach it.
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage != null)
		{
			// FileNotFoundException must be caught before IOException, its superclass, or a
			// missing file would report ERROR_LOADING instead of NOT_FOUND.
			try
			{
				// Reference time for the age check
				final long startedAt = System.currentTimeMillis();
				this.storage.load(this, filename);
				// Neither cancelled nor failed
				if ((!this.storage.isCancelled()) && (!this.storage.hasFailed()))
				{
					// Age is measured from the start of the load. E.g. with maxAge 86400000 and
					// timestamp 25 h earlier, elapsed = 90000000 > 86400000, so the result is
					// STALE.
					final long elapsed = startedAt - storage.timestamp;
					// Stale file modified elapsed time (age) check
					if ((maxAge > 0) && ((elapsed < 0) || (elapsed > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					// Not stale
					else
					{
						// Read fresh playlist
						playlist = this.storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			// File not found
			catch (FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);}
			// Any other error from loading storage
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Persist the playlist to the given file and notify listeners,
	 * or broadcast an error if it could not be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Sanity check
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// Replacing storage with a writer marks it as the save that onDestroy will not cancel.
			setStatus(PlaylistStatus.SAVING);
			// Save a serialized playlist instance
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage != null)
			{
				try
				{
					this.storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					// Send notification
					sendBroadcast(result);
					// Returning here skips the error path below.
					return;
				}
				// Any error from IO
				catch (IOException e) {e.printStackTrace();}
			}
		}
		// Reached for a null playlist, a null or empty name, or a write IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/** Store the managed playlist status state. */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcasts from this instance. The preference feeds the static getters.
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(STATUS_STATE_KEY, status.name());
				// commit() writes synchronously on the worker thread, so the value is stored
				// before the broadcast that follows.
				editor.commit();
			}
		}
	}
	/** Send a broadcast to listeners with the error status. */
	private void broadcastError(String failedFilename, String failedPlaylistId)
	{
		final Intent result = new Intent();
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so setStatus must be called before this method.
		result.putExtra(EXTRA_STATUS, status.name());
		if (failedFilename != null) result.putExtra(EXTRA_FILENAME, failedFilename);
		if (failedPlaylistId != null) result.putExtra(EXTRA_PLAYLIST_ID, failedPlaylistId);
		// Send notification
		sendBroadcast(result);
	}


	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	/**@param filename The name/path of the file to save the playlist to or load the playlist from. */
	final public static String EXTRA_FILENAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";
	/**@param status Last status of playlist. */
	final public static String EXTRA_STATUS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";
	/**@param having the id of the relevant playlist. */
	final public static String EXTRA_PLAYLIST_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";
	/**@param filesResource The R resource id of the string array containing the list of track files. */
	final public static String EXTRA_FILES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID";
	/**@param titlesResource The R resource id of the string array containing the list of track titles. */
	final public static String EXTRA_TITLES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID";
	/**@param descriptionsResource The R resource id of the string array containing the list of track descriptions. */
	final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**@param typesResource The R resource id of the string array containing the list of track types. */
	final public static String EXTRA_TRACK_TYPES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**@param maxAge The maximum (millisecond) age of the playlist. */
	final public static String EXTRA_MAX_AGE_MILLISECS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**@param Save the playlist to a file after expanding it.
	 * @see ACTION_EXPAND */
	final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**@description Load a playlist from a file name extra and notify the controller when loaded.
	 * An existing but unreadable file is considered an ERROR_LOADING. */
	final public static String ACTION_LOAD = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.action.LOAD";
	/**@description Expand the current playlist with tracks from string array resources and notify the controller when expanded. */
	final public static String ACTION_EXPAND = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.action.EXPAND";
	/**@description Save the current playlist to a file name extra. */
	final public static String ACTION_SAVE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.action.SAVE";
	/**@description Cancel the background service and clean-up the service. */
	final public static String ACTION_CANCEL = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.action.CANCEL";

	/**@description Playlist expanded broadcast (static constant) string. @param playlistId Playlist identifier. */
	final public static String ACTION_PLAYLIST_EXPANDED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**@description Playlist loaded broadcast (static constant) string. @param filename Playlist file name. */
	final public static String ACTION_PLAYLIST_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**@description Playlist not loaded broadcast (static constant) string. @param filename Playlist file name. @param status Last status. */
	final public static String ACTION_PLAYLIST_NOT_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**@description Playlist saved broadcast (static constant) string. @param filename Playlist file name. */
	final public static String ACTION_PLAYLIST_SAVED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**@description Playlist error broadcast (static constant) string. @param failedFilename Playlist file name. */
	final public static String ACTION_ERROR = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.ERROR";
}
