/*
 * Runs playlist work on a background IntentService: LOAD reads a saved playlist and checks its
 * age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step is reported by broadcast and also as a
 * status written to SharedPreferences, so other components can poll it through the static
 * readStatus and is* helpers. The static currentPlaylist is shared across calls: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it, so they need an earlier LOAD or setCurrentPlaylist.
 * CANCEL is handled in onStartCommand on the main thread, so it can flag work already running on
 * the worker thread.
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

public class Audio331047_PlaylistManager extends IntentService {
	/**
	 * Replaced on every load and save; volatile so that onStartCommand and onDestroy on the main
	 * thread see the loader the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so once set, every later LOAD
	 * or EXPAND handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives a single service instance and can be shared with the rest of the app
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio331047_PlaylistManager() {
		super("Audio331047_PlaylistManager");
		// Only the in-memory field; preferences keep their old value until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null when the load is cancelled or fails, when the playlist is too old, or when an
	 * IOException occurs. In most of these cases the reason is left in status, but a cancelled or
	 * failed loader leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist;

		playlist = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				long timeNow;

				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long timeDiff;

					timeDiff = timeNow - playlistStore.timestamp;

					// A maxAge of zero or less turns the age check off. With the default of
					// 86400000 ms, a playlist saved 25 hours ago gives timeDiff 90000000, which is
					// greater than maxAge, so it is STALE. A negative timeDiff, from a timestamp
					// in the future, also counts as stale.
					if (maxAge > 0
							&& (timeDiff < 0 || timeDiff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status;

		status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager",
								Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", status.name()));

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING. A successful
		// save returns early, and an IOException also ends in the error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call right after this one sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager",
																	Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also counts as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while status is SAVING, so a save that is still
		// writing is not flagged as cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, used when the sender gives no max age.
				long maxAge = intent.getLongExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist;

					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked first, so a playlist that did load is dropped if
					// CANCEL arrived during or before the load.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						// The STATUS extra holds the reason from loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING), or still LOADING if the loader was cancelled or failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist srcPlaylist, newPlaylist;
				srcPlaylist = currentPlaylist;

				if (srcPlaylist != null) {
					String srcId;
					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					Resources resources;
					String filename;
					boolean saveAfterExpand;

					srcId = srcPlaylist.id;
					newPlaylist = null;
					// Each of the four ids defaults to 0, so the sender has to supply every array
					// resource.
					filesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");
					// Only an empty filename blocks saving here. A null filename with the flag set
					// still leads to savePlaylist, which then reports ERROR_SAVING.
					saveAfterExpand = (!"".equals(filename) &&
							intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						newPlaylist = null;
						return;
					} else if (srcPlaylist == null) {
						newPlaylist = null;
					} else {
						resources = getResources();

						if (resources != null) {
							// The expander takes its id, name and the metadata copied below from
							// the source playlist, so the expanded playlist keeps that identity.
							playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);

							if (playlistExpander != null) {
								String[] files, titles, descriptions, trackTypes;

								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.creator = srcPlaylist.creator;
								playlistExpander.info = srcPlaylist.info;
								playlistExpander.annotation = srcPlaylist.annotation;
								playlistExpander.image = srcPlaylist.image;

								newPlaylist = playlistExpander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// An expander that was cancelled while expand ran overrides any result it
					// produced.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcId);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the expanded playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded, expanded or set. If none is set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME"));
				return;
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a LOAD or
	 * EXPAND already running on the worker thread. The CANCEL intent is still passed to super and
	 * queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stops the service after the current work ends, and onDestroy then cancels any
				// loader or expander still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
