/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus both in the volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. Outcomes are reported with broadcasts that carry the filename, the status or
 * the playlist id. The loaded or expanded playlist lives in a static field shared across the
 * process, and EXPAND and SAVE work on whatever it holds, so a LOAD or setCurrentPlaylist must
 * come first. CANCEL is acted on in onStartCommand on the main thread, by flagging cancellation
 * and stopping the running loader or expander.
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

public class Audio331045_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager";
	private static final String STATUS_TAG = "STATUS";
	
	private static final String BROADCAST_ERROR = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_PLAYLIST_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";
	
	public static final String ACTION_CANCEL = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.action.EXPAND";
	
    public static final String EXTRA_FILENAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 86,400 seconds × 1000 = 86,400,000 ms; used when a LOAD intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400L * 1000L;	// 24 hour
	
	/**
	 * Written on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance and is what getCurrentPlaylist hands to other
	 * components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so it affects every later intent
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio331045_PlaylistManager() {
		super("Audio331045_PlaylistManager");
		
	}	// PlaylistManager

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns the playlist only when the file loads without cancellation or failure and is fresh;
	 * otherwise it returns null and leaves a status saying why. A maxAge of 0 or less turns the
	 * age check off. Otherwise the age, now minus loader.timestamp, must lie within 0..maxAge:
	 * with maxAge 86,400,000 and a file written 90,000,000 ms ago the result is STALE and null,
	 * and a timestamp in the future is also STALE. A cancelled or failed loader leaves the
	 * caller's LOADING status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load() so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long fileTime = loader.timestamp;
					long fileAge = now - fileTime;
					if(maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
					else
						saveStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// A missing file is not an error broadcast here; the caller reports it through
				// PLAYLIST_NOT_LOADED with this status.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	// loadPlaylist

	/**
	 * Reads the persisted status rather than the field, so any ContextWrapper can query it without
	 * a service instance; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_TAG)) {
			String name = prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}	// readStatus
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts
	 * PLAYLIST_SAVED with the filename and returns early; every other path, including an
	 * IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	// savePlaylist
	
	/**
	 * commit() writes synchronously, so a readStatus issued right after this returns already sees
	 * the new value.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS_TAG, status.name());
				editor.commit();
			}
		}
	}	// saveStatus
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}	// broadcastError
	
	/**
	 * Each of these helpers re-reads SharedPreferences on every call.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}	// isExpanding
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	// isLoadingOrExpanding
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	// isSavingOrExpanding
	
	@Override public void onCreate() { super.onCreate(); }
	
	@Override
	public void onDestroy() {
		// A loader is cancelled here only while not saving; the expander is cancelled whenever it
		// is running or pending.
		if(status != PlaylistStatus.SAVING) {	// saving cannot be cancelled!!
			if(loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}	// onDestroy

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				if(filename != null && !"".equals(filename))
					loadedPlaylist = loadPlaylist(filename, maxAge);
				else {	// Playlist filename is invalid
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after loading and wins over any result; the expander
				// test also catches a cancel that hit an earlier EXPAND in this instance.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(loadedPlaylist != null) {
					if(loadedPlaylist != null) {
						Intent internalIntent = new Intent();
						internalIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before broadcasting so receivers calling
						// getCurrentPlaylist see the new one.
						currentPlaylist = loadedPlaylist;
						internalIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(internalIntent);
					}
				}
				else {
					Intent internalIntent = new Intent();
					internalIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
					// the loader failed without throwing.
					internalIntent.putExtra(EXTRA_STATUS, status.name());
					internalIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(internalIntent);
				}
			}	// ACTION_LOAD
			else if(ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);	// default status unless changed
				if(currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					// Kept so error broadcasts name the playlist that was being expanded.
					final String parentId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The new playlist keeps the current id, name and metadata. Tracks
							// come from the four arrays, which are passed in matching order.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.genre = currentPlaylist.genre;
								expander.artwork = currentPlaylist.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with loading, a cancelled expander takes priority over any built
					// playlist.
					if(expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentId);
					}
					else if(expandedPlaylist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							Intent internalIntent = new Intent();
							internalIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so the expanded id sent below matches
							// getCurrentPlaylist.
							currentPlaylist = expandedPlaylist;
							internalIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(internalIntent);
						}
						// Saving comes after the EXPANDED broadcast, so receivers hear of the
						// expansion even if the save then fails.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentId);
					}
				}	// currentPlaylist
				else {	// expansion not possible
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}	// ACTION_EXPAND
			else if(ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist this ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}	// ACTION_SAVE
			else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}	// ACTION_CANCEL
		}
	}	// onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	// onStartCommand
	
}	// Audio331045_PlaylistManager
