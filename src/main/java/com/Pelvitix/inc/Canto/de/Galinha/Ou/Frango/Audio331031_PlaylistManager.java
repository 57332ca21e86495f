/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each step
 * through a status that is persisted in SharedPreferences and through broadcasts. onHandleIntent
 * dispatches on the intent action: LOAD goes through loadPlaylist, EXPAND builds a new playlist
 * from four string-array resources with a PlaylistExpander, and SAVE writes the current playlist
 * through savePlaylist. The current playlist sits in a static field shared with the rest of the
 * package, and the static readers let any ContextWrapper query the persisted status. CANCEL is
 * acted on in onStartCommand on the main thread: it sets the cancelled flag and stops the active
 * loader or expander, which onHandleIntent checks once the work returns. Every failure path ends
 * in broadcastError, which reports whatever status was set last.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331031_PlaylistManager extends IntentService {

	public Audio331031_PlaylistManager() {
		super("Audio331031_PlaylistManager");
	}

	/**
	 * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
	 * it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Holds the loader for a load and also for a save, because savePlaylist replaces it with a
	 * loader wrapping the playlist being written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand. The LOAD and EXPAND branches check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance within the process. It is reached
	 * from other classes through the package-private accessors below.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Re-sets the current playlist. Does not broadcast any "changed" message.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the current Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns true if the stored status of the Audio331031_PlaylistManager is EXPANDING.
	 * 
	 * @param context the context to use to obtain the Audio331031_PlaylistManager's state.
	 * 
	 * @return true if the Audio331031_PlaylistManager is EXPANDING, false if not
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus pmStatus = readStatus(context);

		return (pmStatus == EXPANDING);
	}

	/**
	 * Returns true if the stored status of the Audio331031_PlaylistManager
	 * 	is LOADING or EXPANDING.
	 * 
	 * @param context the context to use to obtain the Audio331031_PlaylistManager's state.
	 * 
	 * @return true if the Audio331031_PlaylistManager is LOADING or EXPANDING, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus pmStatus = readStatus(context);

		return (pmStatus == LOADING) 
			|| (pmStatus == EXPANDING);
	}
	
	/**
	 * Returns true if the stored status of the Audio331031_PlaylistManager
	 * 	is SAVING or EXPANDING.
	 * 
	 * @param context the context to use to obtain the Audio331031_PlaylistManager's state.
	 * 
	 * @return true if the Audio331031_PlaylistManager is SAVING or EXPANDING, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus pmStatus = readStatus(context);

		return (pmStatus == SAVING) 
			|| (pmStatus == EXPANDING);
	}
	
	/**
	 * Uses the same preferences name and key as setStatus, and returns UNKNOWN when no status has
	 * been stored yet. valueOf needs the exact enum name, which setStatus writes with name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
        PlaylistStatus status = UNKNOWN;
        
        SharedPreferences settings = context.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager", 
        							 Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS"))
        {
        	String sStatus = settings.getString("STATUS", UNKNOWN.name());
        	
        	status = PlaylistStatus.valueOf(sStatus);
        }
        
        return status;
	}
	
	/**
	 * Updates the in-memory field first, then commits synchronously, so a readStatus call made
	 * right after this returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
        SharedPreferences settings = getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager", 
        							 Context.MODE_PRIVATE);
        
        if (settings != null)
        {
        	SharedPreferences.Editor editor = settings.edit();
        	
        	if (editor != null)
        	{
        		editor.putString("STATUS", status.name());
        		
        		editor.commit();
        	}
        }
	}

	@Override
	public void onDestroy() {
		// A loader that is running while the status is SAVING is not cancelled, so a save in
		// progress can finish. The expander is cancelled whatever the status.
		if (status != SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.action.LOAD".equals(action)) 
			{
				Playlist playlist = null;

				setStatus(LOADING);

				String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");

				// default to one day max age
				long maxAge = intent.getLongExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename skips loading entirely and reports ERROR_LOADING,
				// with no filename extra when it was null.
				if (filename != null && !"".equals(filename)) 
				{
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after loadPlaylist returns. CANCELLED_LOADING
					// overwrites whatever status the load set.
					if (cancelled || (loader != null && loader.isCancelled())
								|| (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);

						broadcastError(filename, null);
					} else {
						if (playlist != null) 
						{
							if (playlist != null) 
							{
								Intent localIntent = new Intent();

								localIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_LOADED");

								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// set the playlist as the current playlist,
								// but do not broadcast the "playlist changed" message as well
								setCurrentPlaylist(playlist);

								localIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(localIntent);
							}

						} else {
							// A null result carries the status loadPlaylist left behind, for
							// example STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
							// nothing was loaded.
							Intent localIntent = new Intent();

							localIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							localIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());

							localIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(localIntent);
						}
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(EXPANDING);

				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					// Captured before expansion, so the error broadcasts further down still name
					// the playlist that was being expanded.
					String playlistId = currentPlaylist.id;

					// Each of the four IDs defaults to 0 when its extra is absent, so callers must
					// supply every array resource for getStringArray to find.
					int filesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					Playlist expanded = null;

					String filename = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME");

					// A null filename passes the empty-string test here, and savePlaylist later
					// turns it into ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before expansion starts ends the intent at once. The
					// error broadcast names the current playlist's id.
					if (cancelled) 
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;

					} else {

						if (currentPlaylist != null) 
						{
							Resources resources = getResources();

							if (resources != null) 
							{
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								
								if (expander != null) 
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The constructor takes only the id and name, so created,
									// maxAge, url and description are copied over for the built
									// playlist to keep them.
									expander.created = currentPlaylist.created;
									expander.maxAge = currentPlaylist.maxAge;
									expander.url = currentPlaylist.url;
									expander.description = currentPlaylist.description;

									{
										expanded = expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
					}

					// A cancel during expand is detected through the expander, and any built
					// result is discarded without becoming current.
					if (expander != null && expander.isCancelled()) 
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {

						if (expanded != null) 
						{
							setStatus(EXPANDED);

							if (expanded != null) 
							{
								Intent localIntent = new Intent();

								localIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// the expanded playlist is now the current playlist

								setCurrentPlaylist(expanded);

								localIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

								sendBroadcast(localIntent);
							}

							// Saving runs only after the EXPANDED broadcast, so the status then
							// moves on to SAVING and SAVED, or to ERROR_SAVING.
							if (saveAfterExpanding) 
							{
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(SAVING);

				// savePlaylist reports ERROR_SAVING itself if there is no current playlist or no
				// filename.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME"));

			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			String action = intent.getAction();

			// Handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent sees queued intents only after the running one finishes. The intent
			// still reaches super and is queued, where onHandleIntent ignores it.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.action.CANCEL".equals(action)) {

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

	/**
	 * Returns null unless the load succeeds, is neither cancelled nor failed, and is fresh. The
	 * status it sets tells the caller which of these cases occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		Playlist loaded = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) 
		{
			long now;

			try {
				// The time is taken before load, so time spent loading does not count toward the
				// age.
				now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) 
				{
					long msecSinceModified = now - loader.timestamp;

					// Example: maxAge 86400000 and a timestamp 30 hours before now give 108000000,
					// which is more than maxAge, so the status is STALE and null is returned. A
					// maxAge of 0 or less turns the age check off.
					if (maxAge > 0
							&& (msecSinceModified < 0 || msecSinceModified > maxAge))
					{
						// the cached file is older than maxAge (or dated in the future)
						setStatus(STALE);
					} else {

						loaded = loader.readPlaylist(this);
						setStatus(FRESH);

					}
				}

			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(ERROR_LOADING);
			}
		}

		return loaded;
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		boolean saveError = (playlist == null)
				|| (filename == null) || "".equals(filename);

		if (!saveError) 
		{
			setStatus(SAVING);

			// Replaces the loader field, so onDestroy now sees this save loader and, while the
			// status is SAVING, does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) 
			{
				try {
					loader.save(this, filename);

					// playlist saved // set status to saved
					setStatus(SAVED);

					Intent localIntent = new Intent();

					localIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_SAVED");

					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					localIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);

					// Broadcasts the Intent
					sendBroadcast(localIntent);

				} catch (IOException e) {
					e.printStackTrace();

					// Falls through to the shared error handling below, which overwrites SAVING
					// with ERROR_SAVING.
					saveError = true;
				}
			}
		}

		if (saveError) 
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The STATUS extra always comes from the status field, so callers set the error status before
	 * calling. The filename and playlist id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();

		localIntent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.ERROR");

		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			localIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			localIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(localIntent);
	}
}
