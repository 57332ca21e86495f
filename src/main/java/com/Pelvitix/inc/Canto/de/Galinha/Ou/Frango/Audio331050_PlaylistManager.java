/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome as a broadcast carrying the filename,
 * playlist id or status name. Progress is kept as a PlaylistStatus both in a field and in a
 * private SharedPreferences file, so other components can poll it through the static helpers
 * without a reference to the service. The loaded or expanded playlist lives in a static field that
 * outlives the service instance, and expand and save both work on whatever that field holds, so a
 * load or expand must have succeeded first. Cancel requests are caught in onStartCommand on the
 * main thread and flag the running loader or expander.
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

public class Audio331050_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD			= "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND		= "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE			= "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL		= "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String PLAYLIST_MANAGER_SHARED_PREFS_FILE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager";
	
	/**
	 * Default freshness window for ACTION_LOAD when EXTRA_MAX_AGE_MILLISECS is absent: 24 × 60 ×
	 * 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; it is never reset, so later load and expand requests handled
	 * by this instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held so onStartCommand and onDestroy on the main thread can cancel the loader or expander
	 * the worker thread is using mid-run.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist survives this service instance being destroyed and is shared with
	 * the package's other classes through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	public Audio331050_PlaylistManager()
	{
		super("Audio331050_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * Defaults to UNKNOWN when nothing was stored; the stored text must be a PlaylistStatus
	 * constant name, otherwise valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			stat = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return stat;
	}
	
	/**
	 * Updates the in-memory status and persists its name with commit, which writes synchronously
	 * before returning.
	 */
	private void setStatus(final PlaylistStatus stat)
	{
		status = stat;
		final SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString("STATUS", stat.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loads and is fresh; otherwise returns null with the reason
	 * in the status (STALE, NOT_FOUND or ERROR_LOADING), and if the loader was cancelled or failed
	 * it returns null without changing the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist pl = null;
		final long now;
		long lastModifiedAge;
		PlaylistStatus newStatus;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					lastModifiedAge = now - loader.timestamp;
					// A maxAge of zero or less disables the check, and a timestamp later than now
					// (negative age) counts as stale. With the default 86,400,000 ms, a file
					// stamped 90,000,000 ms ago is STALE, while one stamped 3,600,000 ms ago is
					// read.
					if (maxAge > 0 && (lastModifiedAge < 0 || lastModifiedAge > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		
		return pl;
	}
	
	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING; success broadcasts
	 * PLAYLIST_SAVED with the filename, and any failure stores ERROR_SAVING and broadcasts ERROR.
	 */
	private void savePlaylist(final Playlist pl, final String filename)
	{
		PlaylistStatus s = null;
		
		if (pl == null || filename == null || "".equals(filename))
			s = PlaylistStatus.ERROR_SAVING;
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					s = PlaylistStatus.SAVED;
					setStatus(s);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					s = PlaylistStatus.ERROR_SAVING;
				}
			}
		}
		
		// s is SAVED only on success, whose broadcast was already sent, so only failures reach the
		// error path.
		if (s != null && s != PlaylistStatus.SAVED)
		{
			setStatus(s);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Carries the current status name, so callers must call setStatus before this; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status, so they answer from any context without touching
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while saving, so a save in progress on the same loader field
		// runs to the end.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				final Playlist pl;
				// A null or empty filename fails straight away with ERROR_LOADING.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					pl = loadPlaylist(filename, maxAge);
					// The cancelled flag, the loader state and the expander state can each mark
					// this load cancelled, since ACTION_CANCEL sets all three from the main thread
					// while the load runs.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (pl != null) // successful
						{
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast so receivers can
							// fetch it with getCurrentPlaylist.
							currentPlaylist = pl;
							intent2.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent2);
						}
						else
						{
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why no playlist came back: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader failed.
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent2);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whichever playlist the last successful load or expand left
				// in the static field.
				Playlist pl2 = currentPlaylist;
				if (pl2 != null)
				{
					final String plId = pl2.id;
					Playlist newPlaylist = null;
					final Resources resources = getResources();
					// All four resource ids must be supplied: a missing extra defaults to 0, which
					// is not a valid resource id, so getStringArray below throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so a requested save with no filename ends
					// in ERROR_SAVING from savePlaylist.
					final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!cancelled)
					{
						if (pl2 != null)
						{
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(pl2.id, pl2.name);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
									// The source playlist's metadata is copied onto the expander
									// so the built playlist keeps it.
									expander.description = pl2.description;
									expander.version = pl2.version;
									expander.author = pl2.author;
									expander.created = pl2.created;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
								}
							}
						}
					}
					else
					{
						// Cancelled before expanding: report and return without touching the
						// static playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl2.id);
						return;
					}
					
					// Cancellation during expand reports CANCELLED_EXPANDING even if a playlist
					// was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// which carries its id.
							currentPlaylist = newPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(intent2);
						}
						// Saving runs after the EXPANDED broadcast, so receivers learn of the
						// expansion even if the save then fails.
						if (saveAfterExpand)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				else
				{
					// No playlist has been loaded, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// If currentPlaylist is null or filename is null or empty, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// will be handled by onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while onHandleIntent is still busy with an earlier intent; the cancel intent is
	 * then queued like any other.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
