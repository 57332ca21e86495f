/*
 * Loads, expands and saves a playlist on a background worker thread, and keeps the result in a
 * static field that the whole process shares. Each request is an Intent whose action picks LOAD,
 * EXPAND, SAVE or CANCEL. onHandleIntent works through the queued requests one at a time, while
 * onStartCommand runs first on the main thread and acts on CANCEL at once by setting a flag and
 * stopping the active loader or expander. writeStatus records each step in memory and commits it
 * to shared preferences, so the static readStatus helpers can query progress from other
 * components. Results are reported as broadcasts that carry the file name, playlist id or status
 * name as extras.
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

public class Audio331024_PlaylistManager extends IntentService
{


	/**
	 * Static, so the playlist outlives each service instance and is what getCurrentPlaylist() hands to
	 * other classes.
	 */
	private static Playlist currentPlaylist = null;
	// must be volatile : cancelled from onStartCommand()
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Held in a field for the same reason as loader: onStartCommand and onDestroy must reach the
	 * expander that is running while onHandleIntent works.
	 */
	private volatile Playlist.PlaylistExpander expander;
	// must be volatile : set from onStartCommand()
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to writeStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, so writeStatus has to run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio331024_PlaylistManager()
	{
		// IntentService uses this string as the name of its worker thread.
		super("Audio331024_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		// Stays null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * @param fileName
	 * @param maxAgeMillis
	 * @return the loaded playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Kept in the field rather than a local so that a CANCEL handled in onStartCommand can
		// mark this load as cancelled while load() is running.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus newState;

			// FileNotFoundException is a subclass of IOException, so its catch has to come first
			// or the code does not compile.
			try
			{
				// Taken before load(), so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				this.loader.load(this, fileName);

				// This path returns null without writing a status, so the stored status stays at
				// the LOADING value that onHandleIntent wrote.
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					// loader was cancelled or an error occurred
					return playlist;
				}

				final long age = now - this.loader.timestamp;
				// A max age of zero or less turns the age check off. Example: with maxAgeMillis
				// 86400000 and a timestamp 3600000 ms before now, age is 3600000 and the playlist
				// is FRESH. A timestamp later than now gives a negative age and counts as STALE.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
				{
					// Only a fresh playlist is read. STALE, NOT_FOUND and ERROR_LOADING all return
					// null, and the caller then broadcasts PLAYLIST_NOT_LOADED with that status.
					playlist = this.loader.readPlaylist(this);

					newState = PlaylistStatus.FRESH;
				}
				else
				{
					// loaded playlist is older than the given max age
					newState = PlaylistStatus.STALE;
				}
			}
			catch (FileNotFoundException e)
			{
				// playlist file not found
				newState = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();

				newState = PlaylistStatus.ERROR_LOADING;
			}

			writeStatus(newState);
		}

		return playlist;
	}

	/**
	 * @return the current status stored in persistent storage
	 */
	static PlaylistStatus readStatus(ContextWrapper activity)
	{
		// Returns UNKNOWN when nothing has been written yet. A stored string that is not a
		// constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = activity.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty file name is reported as ERROR_SAVING without
		// touching the loader. A null file name is left out of the error broadcast.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		writeStatus(PlaylistStatus.SAVING);

		// Starts as true, so any path that does not complete save() is reported as ERROR_SAVING.
		boolean error = true;

		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				this.loader.save(this, fileName);
				error = false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			return;
		}

		if (error == false)
		{
			writeStatus(PlaylistStatus.SAVED);

			// send broadcast
			final Intent intent = new Intent();
			intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(intent);
		}
		else
		{
			// an error occurred
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * @param newState
	 */
	private void writeStatus(PlaylistStatus newState)
	{
		// The field is set before the preferences are written, so a broadcast sent right after
		// this call carries the new status.
		this.status = newState;

		// write to the shared preferences
		final SharedPreferences prefs = getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newState.name());
				// commit writes synchronously, so once it returns, readStatus in another component
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was written last, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * @param activity
	 * @return
	 */
	static boolean isExpanding(ContextWrapper activity)
	{
		final PlaylistStatus state = readStatus(activity);

		return state == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param activity
	 * @return
	 */
	static boolean isLoading(ContextWrapper activity)
	{
		final PlaylistStatus state = readStatus(activity);

		// EXPANDING counts as loading here as well.
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param activity
	 * @return
	 */
	static boolean isSaving(ContextWrapper activity)
	{
		final PlaylistStatus state = readStatus(activity);

		// EXPANDING also counts as saving here.
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left running, so a save in progress is not cut
		// off by the service being destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				// cancel the loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// cancel the expander
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is written before the file name is checked, so an invalid request still
				// passes through LOADING before ERROR_LOADING.
				writeStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");

				// When the extra is missing the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long maxAgeMillis = intent.getLongExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName))
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

				// Cancellation is checked before the result, so a playlist that did load is
				// dropped once CANCEL has arrived.
				if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					// loading was cancelled
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						// send broadcast
						final Intent intent2 = new Intent();
						intent2.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, so receivers calling getCurrentPlaylist() get the new
						// playlist.
						currentPlaylist = playlist;

						intent2.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(intent2);
					}
				}
				else
				{
					// an error occurred
					// send broadcast
					final Intent intent2 = new Intent();
					intent2.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// This status may be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader was cancelled or failed without an exception.
					intent2.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent2);
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.action.EXPAND".equals(action))
			{
				writeStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Snapshot of currentPlaylist; a concurrent setCurrentPlaylist() does not affect this
				// expand.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					final String playlistId = oldPlaylist.id;

					// Each missing resource id extra defaults to 0.
					final int filesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// True only when SAVE_AFTER_EXPANDING is set and the file name is not empty. A
					// missing (null) file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME")) == false
							&& intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// The cancel flag is checked once before expanding starts. A cancel that
					// arrives during expand() is caught by the expander check after it.
					if (cancelled)
					{
						// cancelled before expanding
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// set up an expander for the current playlist
							this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								this.expander.description = oldPlaylist.description;
								this.expander.genre = oldPlaylist.genre;
								this.expander.coverArt = oldPlaylist.coverArt;
								this.expander.year = oldPlaylist.year;

								// The new playlist is built from the four resource arrays together
								// with the metadata copied from the old playlist.
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						// expanding was cancelled
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						writeStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							// send broadcast
							final Intent intent2 = new Intent();
							intent2.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, as in LOAD, so receivers get the
							// expanded playlist from getCurrentPlaylist().
							currentPlaylist = playlist;

							intent2.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intent2);
						}
						// Saving after expanding overwrites EXPANDED in the stored status with
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME"));
						}
					}
					else
					{
						// an error occurred
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a file name nor a playlist id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.action.SAVE".equals(action))
			{
				// Whatever currentPlaylist holds at this moment is saved. If it is null,
				// savePlaylist reports ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);

				// save the current in-memory playlist
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, fileName);
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// CANCEL is handled here on the main thread because onHandleIntent would reach it only
			// after the queued work ahead of it had finished.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.action.CANCEL".equals(action))
			{
				// The flag is never reset, so a later LOAD or EXPAND handled by this same instance
				// is reported as cancelled.
				this.cancelled = true;
				if (loader != null)
				{
					// stop the loader
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					// stop the expander
					this.expander.cancel();
				}
				stopSelf();
			}
		}

		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
