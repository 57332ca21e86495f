/*
 * Runs playlist work off the main thread as an IntentService: LOAD, EXPAND and SAVE intents are
 * queued and handled one at a time in onHandleIntent, while CANCEL is intercepted in
 * onStartCommand so it can act while earlier work is still running. Results are shared through the
 * static currentPlaylist, which EXPAND and SAVE also read as input, and are announced with
 * broadcasts; failures go through broadcastError carrying the status name. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through readStatus and the is...() helpers without binding to the service.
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

public class Audio331023_PlaylistManager extends IntentService {
	
	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which an
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written on the worker thread by onHandleIntent and read or changed
	 * on the main thread by onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset within this instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirror of the last value passed to setStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Constructor
	 */
	public Audio331023_PlaylistManager() {
		super("Audio331023_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale or rejected by the loader; status
	 * then holds NOT_FOUND, ERROR_LOADING or STALE, while a cancelled or failed loader leaves the
	 * LOADING status set by the caller.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Published before loading starts so onDestroy and onStartCommand can mark it cancelled
		// while load runs.
		this.loader = loader;
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not add to the file's age.
				long t = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = t - loader.timestamp;
					// A maxAge of zero or less skips the check; with the default 86400000 and a
					// timestamp 90000000 ms before t, age exceeds maxAge and the result is STALE,
					// and a timestamp later than t gives a negative age, also STALE.
					if (maxAge > 0) {
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException ex) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}
	
	/**
	 * Reads the value setStatus wrote to the same preferences file, giving UNKNOWN when none is
	 * stored; the stored string must be a PlaylistStatus constant name, since valueOf rejects any
	 * other.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to fileName through a loader built around it and broadcasts
	 * PLAYLIST_SAVED with the name; a null playlist, a null or empty name, or an IOException ends
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
			// Published so onDestroy can see it; onDestroy leaves the loader alone while status is
			// SAVING.
			this.loader = loader;
			if (loader != null) {
				try {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name as the reason, so setStatus must be called first; file name
	 * and playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not touched; otherwise a pending or running loader
		// is marked CANCELLED by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
				
			// Loads the named file if it is no older than maxAge (default 86400000 ms, one day)
			// and broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED unless the work was cancelled.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
				
				// If the playlist file is older than 'maxAge' milliseconds,
				// we don't use it.
				long maxAge = intent.getLongExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				Playlist playlist = null;
				
				// Check filename is ok
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// cancelled through user action, or calling onDestroy()
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent intnt = new Intent();
							intnt.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intnt.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when the load finished without
							// being cancelled.
							currentPlaylist = playlist;
							intnt.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(intnt);
						}
					}
					else {
						Intent intnt = new Intent();
						intnt.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intnt.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is for example STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reported failure.
						intnt.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
						intnt.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(intnt);
					}				
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);				
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.action.EXPAND".equals(action)) {
				
				// Builds a new playlist from the current one and four parallel string-array
				// resources, publishes it as currentPlaylist, and can then save it to a file.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					
					// All four ids must name string-array resources; getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a missing one passes this test and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					Playlist playlist = null;
					
					// A CANCEL received before this intent is processed stops the expansion before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the old playlist's metadata so the expanded playlist
								// keeps it.
								expander.creator = oldPlaylist.creator;
								expander.info = oldPlaylist.info;
								expander.annotation = oldPlaylist.annotation;
								expander.image = oldPlaylist.image;
								playlist = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					// expander is null only if getResources returned null, in which case playlist
					// is also null and the result is ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent intnt = new Intent();
								intnt.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intnt.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intnt.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(intnt);
							}
							// Saving runs after the EXPANDED broadcast, so listeners receive
							// EXPANDED before SAVED or the save error.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}					
				}
				else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent,
	 *                                               int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would reach a queued CANCEL
			// only after the running work ends; the volatile flags carry the cancel to the worker
			// thread, and stopSelf leads to onDestroy.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
