/*
 * Keeps an in-memory map of audio items keyed by URI and serves it both to bound clients and to
 * intents, passing every PlaylistLoadTask query and update to the held map and returning empty
 * defaults while the map is null. Downloading, deleting, saving and loading are handed to
 * FileDownloader, FileDeleteTask, AudioCacheSaver and AudioCacheLoader. Their result broadcasts
 * come back through three receivers, which are registered in onCreate and unregistered in
 * onDestroy; the receivers update the map and re-broadcast under AudioCache actions. The
 * saving/savingFile and loading/loadingFile pairs track the one save and one load in progress, so
 * replies for any other file are ignored. queuedFile holds a file to load once the pending save
 * ends.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements PlaylistLoadTask itself, so a client bound through onBind can use the service where a
 * PlaylistLoadTask is expected, while the data lives in the cache field.
 */
public class AudioCacheService extends Service implements PlaylistLoadTask {
	/**
	 * Client listener set through setListener; it may be null. The forwarding listener installed
	 * on the map calls it after broadcasting each status change.
	 */
	private StatusListener listener;
	private AudioCacheSaverReceiver saverReceiver = null;
	/**
	 * saving and savingFile are set together in saveCache and cleared when the saver reports
	 * SAVED, CANCELLED or ERROR for the same name. savingFile also blocks a second save of the
	 * file already being saved.
	 */
	private boolean saving;
	private String savingFile;
	/**
	 * Name of the file the current map was loaded from. It stays empty until a matching LOADED
	 * reply arrives, which makes queueSave load directly instead of saving first; onDestroy saves
	 * the map back to it.
	 */
	private String cacheFile = "";
	private AudioCacheLoaderReceiver loaderReceiver = null;
	/**
	 * loading and loadingFile mirror the saving pair for AudioCacheLoader: they are set in
	 * startLoad and cleared when a matching LOADED, CANCELLED or ERROR reply arrives.
	 */
	private boolean loading;
	private String loadingFile;
	/**
	 * File waiting to be loaded once the current save finishes; an empty string means nothing is
	 * queued.
	 */
	private String queuedFile = "";
	private FileDownloaderReceiver downloaderReceiver = null;
	/**
	 * Starts as a fresh AudioCacheMap, is replaced by the map carried in a LOADED reply and is set
	 * to null in onDestroy, which is why the delegating methods test it for null. saveCache casts
	 * it to AudioCacheMap to put it into an intent.
	 */
	private PlaylistLoadTask cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	/**
	 * AudioCacheService.saveCache
	 * 
	 * Save the in-memory cache to disk
	 */
	private void saveCache(String filename) {
		// Skips an empty name, a released map and a file already being saved. For example, two
		// SAVE_CACHE requests for the same file before SAVED arrives start only one saver.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent sv_intent = new Intent(this, AudioCacheSaver.class);
			sv_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			sv_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME", filename);
			// State is recorded before startService so that the saver's reply can be matched
			// against savingFile.
			saving = true;
			savingFile = filename;
			startService(sv_intent);

		}
	}

	/**
	 * get an item in the cache
	 * 
	 * @param uri
	 * @return CacheItem
	 */
	@Override
	public final CacheItem getItem(String uri) {
		// After onDestroy has released the map, lookups fall back to CacheItem.empty(), and the
		// other delegates likewise return "", false or NONE, or drop the update.
		if (cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	/**
	 * return the cache directory
	 * 
	 * @return String
	 */
	@Override
	public final String getCacheFolder() {
		if (cache != null) {
			return cache.getCacheFolder();
		}
		return "";
	}

	@Override
	public final void setListener(StatusListener listener) {
		// Stores the client listener only; the listener set on the map in onCreate and after each
		// load is what calls it.
		this.listener = listener;
	}

	/**
	 * @see PlaylistLoadTask.setProgress
	 * @param uri
	 * @param progress
	 */
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	/**
	 * @see PlaylistLoadTask.setStatusAt
	 * @param uri
	 * @param progress
	 * @param s
	 */
	@Override
	public final void setStatusAt(String uri, int progress, CacheState s) {
		if (cache != null) {
			cache.setStatusAt(uri, progress, s);
		}
	}

	/**
	 * @see PlaylistLoadTask.setStatus
	 * @param uri
	 * @param s
	 */
	@Override
	public final void setStatus(String uri, CacheState s) {
		if (cache != null) {
			cache.setStatus(uri, s);
		}
	}

	/**
	 * @see PlaylistLoadTask.setLocalPath
	 * @param uri
	 * @param path
	 */
	@Override
	public final void setLocalPath(String uri, String path) {
		if (cache != null) {
			cache.setLocalPath(uri, path);
		}
	}

	/**
	 * @see PlaylistLoadTask.setCached
	 * @param uri
	 * @param is_cached
	 */
	@Override
	public final void setCached(String uri, boolean is_cached) {
		if (cache != null) {
			cache.setCached(uri, is_cached);
		}
	}

	/**
	 * AudioCacheService.download
	 * 
	 * @param uri
	 * @param overwrite
	 * @param autoplay
	 * @return true if the item is already in the cache or queued for download
	 */
	final public boolean download(String uri, boolean overwrite, boolean autoplay) {
		// Returns false for a null or empty URI or a released map, and also when the item can't be
		// reused and CacheSettings reports the cache unavailable.
		if (cache != null && uri != null && uri.length() > 0) {
			/*
			 * already cached?
			 */
			if (!overwrite && cache.isCached(uri)) {
				/*
				 * the uri is already cached, so make sure it exists
				 */
				String local_path = cache.getPath(uri);
				File file = new File(local_path);
				if (file.exists()) {
					// The item is marked READY, then ALREADY_IN_CACHE goes out with the URI, the
					// local path and the autoplay flag, so a receiver can start playback without a
					// download.
					cache.setStatus(uri, CacheItem.CacheState.READY);
					/*
					 * exists - call the player
					 */
					Intent intent = new Intent();
					intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", uri);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TO_PATH", local_path);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			// QUEUED is set before the downloader starts; FileDownloaderReceiver later moves the
			// item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
			if (CacheSettings.isCacheAvailable()) {
				/*
				 * download
				 */
				cache.setStatus(uri, CacheItem.CacheState.QUEUED);
				/*
				 * make sure the parent directory exists
				 */
				File cache_dir;
				cache_dir = new File(cache.getCacheFolder());
				// Creates any missing folders of the cache directory so the downloader has
				// somewhere to write the generated path.
				cache_dir.mkdirs();
				String download_path = cache.generatePath(uri);
				// The generated path is stored on the item first, so the TO_PATH extra, read back
				// through getPath, is that same path.
				cache.setLocalPath(uri, download_path);
				Intent dl_intent = new Intent(this, FileDownloader.class);
				dl_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", uri);
				dl_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TO_PATH", cache.getPath(uri));
				dl_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ACCEPT_HEADER", "audio/*");
				dl_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite. This call's overwrite argument
				// only decides whether an existing cached copy is reused above.
				dl_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.OVERWRITE", false);
				ArrayList<String> mime_types = new ArrayList<String>();
				mime_types.add("text/html");
				dl_intent.putStringArrayListExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.UNACCEPTABLE_MIME_TYPES",
						mime_types);
				startService(dl_intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * broadcast an unspecified error
	 */
	final void broadcastError() {
		// Sends a generic ERROR with an empty FILE extra and no message. The saver and loader
		// receivers use it, and so does the downloader receiver when an error comes without a
		// message.
		Intent intent = new Intent();
		intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * broadcast a status change of an item
	 * 
	 * @param uri
	 * @param s
	 */
	final void broadcastStatus(String uri, CacheState s) {
		// The status travels as the enum constant's name string, so receivers compare it against
		// CacheState names.
		Intent intent = new Intent();
		intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATUS", s.name());
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILE", uri);
		sendBroadcast(intent);
	}

	/**
	 * return true if the item is known to the cache
	 * 
	 * @param uri
	 * @return boolean
	 */
	@Override
	public final boolean isKnown(String uri) {
		if (cache != null) {
			return cache.isKnown(uri);
		}
		return false;
	}

	/**
	 * return true if the item is cached
	 * 
	 * @param uri
	 * @return boolean
	 */
	@Override
	public final boolean isCached(String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}

	/**
	 * return the status of the item
	 * 
	 * @param uri
	 * @return CacheState
	 */
	@Override
	public final CacheState getStatus(String uri) {
		if (cache != null) {
			return cache.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * return the file path of the item
	 * 
	 * @param uri
	 * @return String
	 */
	@Override
	public final String getPath(String uri) {
		if (cache != null) {
			return cache.getPath(uri);
		}
		return "";
	}

	/**
	 * return the temporary file path of the item
	 * 
	 * @param uri
	 * @return String
	 */
	@Override
	public final String getTempPath(String uri) {
		if (cache != null) {
			return cache.getTempPath(uri);
		}
		return "";
	}

	/**
	 * generates a path in the cache for this uri
	 * 
	 * @param uri
	 * @return String
	 */
	@Override
	final public String generatePath(String uri) {
		if (cache != null) {
			return cache.generatePath(uri);
		}
		return "";
	}

	/**
	 * AudioCacheService.startLoad
	 * 
	 * Start the AudioCacheLoader to load the cache from disk
	 * 
	 * @param filename
	 */
	final void startLoad(String filename) {
		// Ignores an empty name, a released map and a repeat request for the file already loading.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			Intent load_intent = new Intent(this, AudioCacheLoader.class);
			load_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(load_intent);
			/*
			 * has this file been queued? If so, clear the queue
			 */
			if (filename.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	/**
	 * AudioCacheService.queueSave
	 * 
	 * if there is no current cache file, load the new one directly;
	 * otherwise save the current cache and queue the new one for loading
	 * 
	 * @param filename
	 */
	final public void queueSave(String filename) {
		// filename must not be null. Example: with cacheFile "a.dat", queueSave("b.dat") stores
		// b.dat in queuedFile and saves a.dat, and when SAVED, CANCELLED or ERROR for a.dat
		// arrives, AudioCacheSaverReceiver starts loading b.dat. queueSave("a.dat") instead just
		// clears the queue.
		if (filename.length() > 0) {
			// No file has been loaded yet, so there is nothing to save first and the requested
			// file is loaded at once.
			if (cacheFile == null || cacheFile.length() == 0) {
				startLoad(filename);
			} else {
				if (!filename.equals(cacheFile)) {
					queuedFile = filename;
					saveCache(cacheFile);
				} else {
					queuedFile = "";
				}
			}
		}
	}

	/**
	 * send intent to FileDownloader to cancel downloading
	 *
	 * @param uri
	 */
	final public void cancelDownload(String uri) {
		// Only an item in DOWNLOADING gets a CANCEL intent; QUEUED and all other states are left
		// alone. The CANCELLED status is set later, when FileDownloaderReceiver gets the
		// downloader's CANCELLED broadcast.
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState s = cache.getStatus(uri);
			if (s != CacheState.QUEUED) {
				if (s == CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.action.CANCEL",
							null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", uri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * delete the file associated with the item
	 * 
	 * @param uri
	 * @return true if the item was cached
	 */
	final public boolean deleteCachedFile(String uri) {
		// Returns false unless the map exists, the URI is non-empty, the cache is available and
		// the item is marked cached. Otherwise it returns true once it has acted, although the
		// delete runs later and its outcome arrives only as a DELETED or ERROR broadcast.
		if (cache != null && uri != null && uri.length() > 0 && CacheSettings.isCacheAvailable()
				&& cache.isCached(uri)) {

			String path = cache.getPath(uri);
			if (path != null && path.length() > 0) {
				File f = new File(path);
				if (f.exists()) {
					// Final copies let the anonymous callback capture the path and URI.
					final String file = path;
					final String fromUri = uri;
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

						@Override
						public final void onDeleteResult(boolean successful) {
							Intent intent;
							if (successful) {
								// On success the item stays known but is marked not cached and
								// READY, so a later download call takes the download path again.
								cache.setCached(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheState.READY);
								intent = new Intent();
								intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", fromUri);
								intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TO_PATH", file);
							} else {
								/*
								 * error
								 */
								final String error = getString(R.string.unable_to_delete_file, file);
								intent = new Intent();
								intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE", error);
								intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILE", fromUri);
							}
							sendBroadcast(intent);
						}
					});
					task.execute(file);
					return true;
				}
				// The file is already gone from disk, so the map is updated directly and no
				// broadcast is sent. An empty stored path changes nothing, yet the method still
				// returns true.
				cache.setCached(uri, false);
				cache.setStatus(uri, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * broadcast that a task was cancelled
	 *
	 * @param filename
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * onBind returns a binder wrapping this service
	 *
	 * @param intent
	 * @return IBinder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind wraps this service in a new ServiceBinder, through which clients reach the
		// public methods.
		ServiceBinder<AudioCacheService> binder = new ServiceBinder<AudioCacheService>(this);
		return binder;
	}

	/**
	 * allow clients to bind and unbind
	 *
	 * @param intent
	 * @return boolean
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * onCreate initialize this service
	 */
	@Override
	public void onCreate() {
		/*
		 * create the cache
		 */
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			// A missing map or the shared EMPTY instance is replaced, so the service starts with a
			// map of its own.
			cache = new AudioCacheMap();
		}
		/*
		 * set the listener for changes to the cache
		 */
		cache.setListener(new StatusListener() {

			@Override
			public final void onStatusChanged(String uri, CacheState s) {
				// Every status change of the map is broadcast as STATUS_CHANGE first and then
				// passed to the client listener if one is set. The same listener is put on each
				// map that is loaded later.
				broadcastStatus(uri, s);
				if (listener != null) {
					listener.onStatusChanged(uri, s);
				}
			}
		});
		// Each receiver is created and registered at most once per service instance; onDestroy
		// unregisters it and sets it back to null.
		if (downloaderReceiver == null) {
			/*
			 * create a callback for the status of downloading
			 */
			IntentFilter dl_intent = new IntentFilter(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.broadcast.DOWNLOADED");
			dl_intent.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.broadcast.DOWNLOADING");
			dl_intent.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.broadcast.CANCELLED");
			dl_intent.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.broadcast.ERROR");
			// Incoming broadcasts must carry CATEGORY_DEFAULT to match these filters, and the
			// service's own broadcasts add that category too.
			dl_intent.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ((downloaderReceiver) != null) {
				registerReceiver(downloaderReceiver, dl_intent);
			}
		}
		if (saverReceiver == null) {
			/*
			 * create a callback for the status of saving
			 */
			IntentFilter dl_intent = new IntentFilter(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheSaver.broadcast.SAVED");
			dl_intent.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheSaver.broadcast.CANCELLED");
			dl_intent.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheSaver.broadcast.ERROR");
			dl_intent.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if ((saverReceiver) != null) {
				registerReceiver(saverReceiver, dl_intent);
				// A newly created service has no save in progress, so the save-tracking state
				// starts cleared.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			/*
			 * create a callback for the status of loading
			 */
			IntentFilter ld_intent = new IntentFilter(
					"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheLoader.broadcast.LOADED");
			ld_intent.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheLoader.broadcast.CANCELLED");
			ld_intent.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheLoader.broadcast.ERROR");
			ld_intent.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ((loaderReceiver) != null) {
				registerReceiver(loaderReceiver, ld_intent);
				// Likewise, no load is in progress at creation.
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * onDestroy clean up
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// The receivers are already unregistered, so this instance never sees the saver's reply.
		// The save still starts because the saving state was just cleared. Nothing is saved if no
		// file was ever loaded, since cacheFile is then empty.
		saveCache(cacheFile);
		/*
		 * remove the listener before exiting
		 */
		if (cache != null) {
			// The map's listener is removed and the map dropped, so later delegate calls return
			// their empty defaults.
			cache.setListener(null);
		}
		cache = null;

	}

	/**
	 * classes may call AudioCacheService via intents
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action. START_NOT_STICKY means that if the system kills the
		// service, it is not restarted unless new intents are pending.
		String action = intent.getAction();
		if (action.equals("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.START")) {
			// Starting the service runs onCreate, which sets up the map and the receivers.
			; /* starting the service is all that is needed */
		} else if (action.equals("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.SAVE_CACHE")) {
			/* fall back to the default cache file if no filename is given */
			String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// SAVE_CACHE and LOAD_CACHE fall back to the same file name, so a save and a later
				// load without a FILENAME extra use one file.
				filename = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango_cache.dat";
			}
			startLoad(filename);
		} else if (action.equals("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.SET_ITEM")) {
			/* not handled */
		} else if (action.equals("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
			// The boolean result of download is not reported back to whoever sent the intent.
			download(uri, overwrite, autoplay);
		} else if (action.equals("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		return Service.START_NOT_STICKY;
	}

	/*******************************************************************
	 *
	 * Receivers
	 */

	/**
	 * AudioCacheSaverReceiver class:<br>
	 * BroadcastReceiver for AudioCacheSaver
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * rebroadcast the result of saving and load a queued cache file
		 * 
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each reply is matched by filename against savingFile; a reply for any other file
			// leaves the state untouched.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					Intent ba_intent = new Intent();
					ba_intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.SAVED");
					ba_intent.addCategory(Intent.CATEGORY_DEFAULT);
					ba_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME", filename);
					sendBroadcast(ba_intent);
					saving = false;
					savingFile = "";
					// Whether the save succeeded, was cancelled or failed, a queued file is loaded
					// next, so a pending switch of cache files goes ahead in all three cases.
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * AudioCacheLoaderReceiver<br>
	 * BroadcastReceiver for AudioCacheLoader
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * if the data loads, replace the in-memory cache with the loaded one
		 * and rebroadcast; otherwise rebroadcast the cancellation or error
		 * 
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME");
				// Only the reply for the file currently loading is accepted; replies for other
				// files are ignored.
				if (filename != null && filename.equals(loadingFile)) {
					cacheFile = filename;
					// The loaded map replaces the current one entirely. Items in the old map
					// survive only in whatever file it was saved to, which queueSave arranges
					// before switching.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUDIO_CACHE");
					if (filename.equals(queuedFile)) {
						queuedFile = "";
					}
					// The new map gets the same forwarding listener as in onCreate, so its status
					// changes keep reaching the broadcasts and the client listener.
					cache.setListener(new StatusListener() {
						@Override
						public final void onStatusChanged(String uri, CacheState s) {
							broadcastStatus(uri, s);
							if (listener != null) {
								listener.onStatusChanged(uri, s);
							}
						}
					});
					Intent al_intent = new Intent();
					al_intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.LOADED");
					al_intent.addCategory(Intent.CATEGORY_DEFAULT);
					al_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME", filename);
					sendBroadcast(al_intent);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME");
				// A cancelled load leaves cacheFile and the current map as they were and only
				// clears the loading state.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILENAME");
				// A failed load likewise keeps the current map and cacheFile, and sends the
				// generic error.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * FileDownloaderReceiver<br>
	 * BroadcastReceiver for FileDownloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * update the status of the item in the cache and rebroadcast
		 * downloading, downloaded and error events
		 * 
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				/*
				 * mark the item as downloading and rebroadcast
				 */
				String uri = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI");
				// Events for URIs the current map does not know are dropped, so a map that was
				// replaced mid-download ignores the replies for the old map's downloads.
				if (uri != null && uri.length() > 0 && cache.isKnown(uri)) {
					String destination = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TO_PATH");
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
					Intent ba_intent = new Intent();
					ba_intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.DOWNLOADING");
					ba_intent.addCategory(Intent.CATEGORY_DEFAULT);
					ba_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", uri);
					ba_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TO_PATH", destination);
					sendBroadcast(ba_intent);
				}

			}
			// This is a separate if rather than an else-if, but the action strings differ, so at
			// most one branch runs for any broadcast.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				/*
				 * mark the file as cached if it is known to the cache
				 */
				String uri = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.isKnown(uri)) {
					String destination = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TO_PATH");
					// The item is marked cached and DOWNLOADED, and the autoplay flag from the
					// downloader's broadcast is passed on, so a listener can start playback.
					cache.setCached(uri, true);
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
					Intent ba_intent = new Intent();
					ba_intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.DOWNLOADED");
					ba_intent.addCategory(Intent.CATEGORY_DEFAULT);
					ba_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", uri);
					ba_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TO_PATH", destination);
					ba_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", autoplay);
					sendBroadcast(ba_intent);
				}

			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.isKnown(uri)) {
					// A cancellation only updates the item's status here and is not re-broadcast
					// under an AudioCache action.
					cache.setStatus(uri, CacheState.CANCELLED);
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.isKnown(uri)) {
					cache.setStatus(uri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
					// The downloader's message is sent in the FILE extra of the ERROR broadcast.
					// deleteCachedFile differs: it puts the message in ERROR_MESSAGE and the URI
					// in FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent ba_intent = new Intent();
						ba_intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.broadcast.ERROR");
						ba_intent.addCategory(Intent.CATEGORY_DEFAULT);
						ba_intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FILE", errorMessage);
						sendBroadcast(ba_intent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

}
