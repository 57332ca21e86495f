/*
 * Runs the audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar, per-track context actions and a track-info dialog.
 * Playback happens in AudioService, which onStart binds through playerConnection and onStop
 * unbinds; the service reports state changes back as broadcasts to AudioServiceReceiver. The
 * playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Audio331051_PlaylistManager. PlaylistManagerReceiver installs that result into the shared
 * playlist field and hands it to the service through syncServicePlaylist. Shuffle and repeat modes
 * persist in a named SharedPreferences file, the list scroll position in the activity's own
 * preferences, and dialog contents in the instance-state Bundle.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button listener and as the row click and context-menu listener; updateAdapter
 * passes this instance in those roles when it creates the PlaylistAdapter, and the callbacks
 * receive the row index.
 */
public class Audio331051 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Context-menu group ids: onCreateItemContextMenu adds each entry with one of these as its
	 * group and the playlist index as its item id, and onContextItemSelected switches on the group
	 * and acts on that index.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REFRESH = 18;
	private static final int CONTEXT_MENU_FORCE_CACHE_PLAY = 11;
	private static final int CONTEXT_MENU_FORCE_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_FORCE_CACHE_DOWNLOAD_AND_PLAY = 13;
	private static final int CONTEXT_MENU_CACHE_REMOVE = 19;

	/**
	 * Request code for the system write-settings screen that requestWriteSettingsPermission opens;
	 * onActivityResult matches it to resume the pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Runtime permission request codes, one per ringtone type; they pass through
	 * ActivityCompat.requestPermissions and come back to onRequestPermissionsResult, where each
	 * maps to its RingtoneManager type. They are a separate set of numbers from the context-menu
	 * ids even where the values coincide.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int RINGTONE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int RINGTONE_PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Managed dialog ids for showDialog: DLG_TRACK_INFO_PROGRESS is shown while a metadata lookup
	 * runs and DLG_TRACK_INFO shows its result; onCreateDialog builds each once and
	 * onPrepareDialog refills it every time it is shown.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_TRACK_INFO_PROGRESS = 3;

	private static boolean initial = true;
	/**
	 * Static, so one helper serves every instance of this screen; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Background colour received in onToolbarSwatchReady and applied to the music_controls bar.
	 */
	private int toolbarColor;

	/**
	 * Mirrors whatever setTrackTitle last wrote, even when the title view was not found, so
	 * onSaveInstanceState can store it and the receivers can tell whether the title currently
	 * reads the no_track string.
	 */
	private String statusText;

	/**
	 * -1 until onCreate resolves it with AppInfo. It is used for the share fallback text.
	 */
	int sourceId = -1;

	/**
	 * This pair remembers which ringtone type and which playlist row a permission flow is for
	 * while dialogs or the settings screen are open; -1 in both means nothing is pending. Every
	 * ending of a flow, whether granted, denied or cancelled, resets both together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneIndex = -1;

	// Defaults
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set only by playerConnection and cleared in onDestroy; nearly every caller checks it for
	 * null, because taps and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * The list this screen shows. It can be replaced by a loaded or expanded playlist, or by the
	 * service's own instance when onServiceConnected finds that both hold the same list; after
	 * that, moves of the current index are shared with the service.
	 */
	private Playlist playlist;
	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of the
	 * toast on screen instead of queueing another one.
	 */
	private Toast toast = null;

	/**
	 * Initial colours, replaced when applyThemeColors resolves the toolbar theme; the indicators
	 * use the active colour for an enabled mode and the inactive colour otherwise.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true in onServiceConnected and false on disconnect or in onStop;
	 * serviceBinding marks a bind already requested, so onStart and playTrack do not issue a
	 * second bindService while the first is still connecting.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the per-track context actions; each one is checked when the menu is built and
	 * again when its entry is selected. With shareEnabled false the share entry is never added.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
	 */
	private boolean showShareAction = false;

	/**
	 * The visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the UI thread, where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation as read in onCreate.
	 */
	private int lastRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The toolbar refresh item, or null before the menu exists or when the playlist is not
	 * expandable; updateRefreshProgress and stopRefreshProgress expand and collapse its action
	 * view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner that was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu starts the spinner once the item is found, and the flag is saved across
	 * recreation.
	 */
	private boolean showRefresh;
	/**
	 * Whether the refresh item stays in the menu; it follows whether the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources need expansion by the playlist manager; it decides whether
	 * onRestart reloads the playlist and whether onStop saves it.
	 */
	private boolean playlistExpandable;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only when onCreate ran without saved state. Whichever of onServiceConnected and
	 * updateAdapter first sees both a playlist and the service makes the auto-start decision and
	 * clears the flag.
	 */
	private boolean firstLaunch;

	// UI
	private TextView totalTimeView;
	/**
	 * These views are looked up lazily by their setters and then cached; onStop drops
	 * trackTitleView and seekBar, and playTrack drops trackTitleView so the next updateSeekBar
	 * rewrites the title.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// State keepers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Registered in onStart and unregistered in onStop; a non-null field means the receiver is
	 * registered, which keeps onStart from registering it twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;


	/**
	 * Cache service reference and its bound flag, both set by cacheConnection; CacheSyncTask reads
	 * cacheService from a background thread.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistLoadTask cacheTask;
	/**
	 * Cancelled and dropped in onStop, so no cache sync outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	// Dialogs
	private View trackInfoView;
	/**
	 * showingTrackInfo and the trackInfo strings hold the info dialog's contents. They are kept in
	 * fields so onPrepareDialog can fill a rebuilt view and onSaveInstanceState can carry them
	 * across recreation; an empty string hides that section of the dialog.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose metadata lookup is in progress, with trackInfoTask as the running task. Both
	 * are cleared when the result is shown or the progress dialog is cancelled, and a non-null
	 * item is saved so that a recreated screen knows a lookup was pending.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds a stream address that the lookup skips; isNewBadHtml compares against it. It is
	 * volatile, so a write from one thread is visible to the others.
	 */
	volatile String lastBadHtml;

	/**
	 * Receives the AudioService binding; from then on the screen can drive playback directly, and
	 * the seek bar and indicators are brought up to date.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				// Takes the service instance out of the binder's serviceReference.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;

				// Refreshes the seek bar, the time labels and the play/pause buttons against the
				// service state, which is now known.
				updateSeekBar();
				AudioService.PlaybackState playerState = audioService.getState();
				// A paused service starts the blinking current-time display, so the pause shows on
				// connect just as it would on a Paused broadcast.
				if (playerState == AudioService.PlaybackState.Paused)
				{
					if (blinkToggle != null) blinkToggle.start();
				}

				// Associate playlist with service
				if (playlist != null)
				{
					if (audioService != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						// The service has no tracks yet, so it takes this screen's playlist
						// without starting playback. A non-empty service list is adopted below
						// only when it is the same list; a different list is left untouched.
						if (servicePlaylist == null || servicePlaylist.size() == 0)
						{
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
						}
						else
						{
							// Check to make sure playlists match
							if (playlist.isSameAs(servicePlaylist))
							{
								// Playlists match, so use the service's instance
								playlist = servicePlaylist;
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null)
									adapter.setPlaylist(servicePlaylist);
							}
						}

						// On a fresh launch, track 0 starts as soon as the service connects, by
						// the same rule as updateAdapter: a stopped service always, a paused one
						// only when it holds a different playlist, and a playing one never.
						// Clearing the flag stops updateAdapter from starting it again.
						if (firstLaunch)
						{
							boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
							if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
								Audio331051.this.playTrack(0);
							firstLaunch = false;
						}
					}
				}

				// The indicators are drawn from the stored preferences, not from either playlist
				// object.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				updateShuffleIndicator(shuffleMode);

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				updateRepeatIndicator(repeatMode);
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0)
			{
				// Only the flag drops; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};

	/**
	 * Receives the AudioCacheService binding that the context-menu cache actions and CacheSyncTask
	 * use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;

				// Queue up auto-save after service is bound
				cacheService.queueSave("Audio331051_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0)
			{
				// Losing the cache service also drops any pending playlist load task.
				cacheBound = false;
				cacheTask = null;
			}
		};

	/**
	 * Blink tick: alternates the current-time view between shown and hidden. It runs from its
	 * start on Paused until it is stopped on Playing, Stopped or Preparing, or in onDestroy.
	 */
	private BlinkTimer blinkToggle = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				// The view may not have been looked up yet, and without it there is nothing to
				// blink.
				if (currentTimeView == null) return;

				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		});

	/**
	 * Polls the service position about once per second while it plays; because it reposts itself
	 * only while isPlaying, one chain stays alive during playback and ends by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						final int seekPosition = audioService.getPosition();
						// -1 means the service has no position yet, so the time reads 0:00.
						if (seekPosition != -1)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.TimeFormatter.format(seekPosition));
						}
						else
						{
							seekBar.setProgress(seekPosition);
							setCurrentTimeText("0:00");
						}

						// Keep updating
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	/**
	 * Builds the share sentence for one item: the title, then whichever of album, artist and year
	 * exist in brackets, then the address for a remote item, all passed to the listening_to
	 * string. For example, title Song, album A, no artist, year 1999 and remote uri U give 'Song
	 * (A, 1999) U'. A null item yields listening_to with an empty string.
	 */
	private String describeItem(final AudioItem item)
	{
		String combinedTitle = "";
		if (item != null)
		{
			final String title = item.title;
			// Without a title the uri alone is used, and the bracket and address steps are
			// skipped.
			if (title == null || title.length() <= 0)
			{
				final String filename = item.uri;
				if (filename != null && filename.length() > 0)
					combinedTitle = item.uri;
			}
			else
			{
				combinedTitle = title;
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean haveAlbum = (album != null && album.length() > 0);
				final boolean haveArtist = (artist != null && artist.length() > 0);
				final boolean haveYear = (year != null && year.length() > 0);
				if (haveAlbum || haveArtist || haveYear)
				{
					// Combined string: Title (Album, Artist, Year), leaving out missing parts
					combinedTitle += " (";
					if (haveAlbum)
					{
						combinedTitle += album;
						if (haveArtist)
							combinedTitle += ", " + artist;
						if (haveYear)
							combinedTitle += ", " + year;
					}
					else if (haveArtist)
					{
						combinedTitle += artist;
						if (haveYear)
							combinedTitle += ", " + year;
					}
					else if (haveYear)
						combinedTitle += year;
					combinedTitle += ")";
				}

				// Add the track address at the end
				if (item.isRemote())
				{
					if (combinedTitle.length() > 0)
						combinedTitle += " ";
					combinedTitle += item.uri;
				}
			}
		}

		// The listening_to resource formats the combined text into the final sentence.
		return getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.listening_to, combinedTitle);
	}

	/**
	 * Second step of the ringtone flow, after write-settings access: it ensures storage write
	 * permission, then applies the sound. The pending pair is recorded first, because the dialog
	 * buttons and onRequestPermissionsResult finish the flow later with only those fields to go
	 * on.
	 */
	private void requestRingtonePermission(final int requestCode, final int index)
	{
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		pendingPermissionRequest = requestCode;
		pendingRingtoneIndex = index;

		if (ContextCompat.checkSelfPermission(
			this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// Should provide an additional rationale to the user if the
			// user denied permission to the storage
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				// After an earlier denial the rationale is shown first. OK asks the system using
				// the stored request code; Cancel or dismissing the dialog clears the pending
				// pair, so a later result cannot act on a stale row.
				final String rationale =
					getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.file_save_permission_request);
				showConfirmDialog(rationale,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
									ActivityCompat.requestPermissions(
										Audio331051.this, permissions, pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingRingtoneIndex = -1;
									break;

								default:
									pendingPermissionRequest = -1;
									pendingRingtoneIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingRingtoneIndex = -1;
						}
					});
			}
			else
			{
				// No rationale is needed, so the system prompt is raised directly and
				// onRequestPermissionsResult finishes the flow.
				ActivityCompat.requestPermissions(this, new String[] { permission },
					requestCode);
			}
		}
		else
		{
			// The permission is already held, so the request code picks the ringtone type for the
			// row. The pending pair is cleared here because no callback will follow; an unknown
			// code applies nothing.
			switch (requestCode)
			{
				case RINGTONE_PERMISSION_REQUEST_RINGTONE:
					setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case RINGTONE_PERMISSION_REQUEST_NOTIFICATION:
					setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case RINGTONE_PERMISSION_REQUEST_ALARM:
					setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is younger than
	 * maxAgeMilliSecs. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, which on PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliSecs)
	{
		// Have our PlaylistManager load the playlist for us
		final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.action.LOAD",
			null, this, Audio331051_PlaylistManager.class);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331051_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		this.startService(intent);
	}

	/**
	 * Finishes a metadata lookup: it forgets the task and the pending item at once, then, on the
	 * main thread, replaces the progress dialog with the info dialog filled from the item and, for
	 * a stream, from its status. The lookup callbacks reach it through handleTrackMetadata, and it
	 * is called directly for addresses known to be bad.
	 */
	void showTrackInfo(final AudioItem playlistItem, final TrackMetadata trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			// Posting puts the dialog work on the UI thread, whichever thread delivered the
			// result.
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						// removeDialog rather than dismiss, so the progress dialog is built fresh
						// for the next lookup.
						removeDialog(DLG_TRACK_INFO_PROGRESS);

						final String lineSep = System.getProperty("line.separator");
						// Null and TrackMetadata.empty() both give a title-only dialog with no stream
						// section.
						if (trackInfo == null || trackInfo == TrackMetadata.empty())
						{
							trackInfoTitle = playlistItem.title;
							trackInfoShoutcast = "";
						}
						else
						{
							trackInfoTitle = playlistItem.title;
							// A current song title is appended after a blank line: item title
							// Radio and song Tune give 'Radio', two line separators, then 'Tune'.
							if (trackInfo.getSongTitle().length() > 0)
								trackInfoTitle += lineSep + lineSep + trackInfo.getSongTitle();

							// Five lines joined by the platform line separator: online or offline
							// depending on whether status is non-zero, then current with unique
							// listeners, peak, maximum and bitrate, each through its own format
							// string.
							trackInfoShoutcast = ((trackInfo.status != 0)
								? getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.metadata_status_online)
								: getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.metadata_status_offline)) + lineSep +
								getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
								getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
								getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
								getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.metadata_bitrate, trackInfo.bitrate);
						}

						// The lookups here fill no artist, album or year, so those sections are
						// emptied and onPrepareDialog hides them.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = playlistItem.description;
						// A new result opens scrolled to the top.
						trackInfoScrollY = 0;

						// Set before showDialog, so that onPrepareDialog, which runs inside
						// showDialog, fills the view.
						showingTrackInfo = true;
						showDialog(DLG_TRACK_INFO);

						isNewBadHtml(playlistItem.uri);
					}
				});
		}
	}

	/**
	 * The steps the track-info helpers (Audio331051$16 to $19) take on this screen:
	 * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
	 * finished lookup, scrollTrackInfoToTop opens the info at its top.
	 */
	static void handleTrackMetadata(Audio331051 activity, AudioItem item, TrackMetadata info)
	{
		activity.showTrackInfo(item, info);
	}

	static void resetTrackInfo(Audio331051 activity)
	{
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
	}

	static void scrollTrackInfoToTop(Audio331051 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Applies a shuffle mode to both the local playlist and the service's playlist, redraws the
	 * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service's list is shuffled only when hasSameOrder reports that it does not match the
		// local list, which was just shuffled above; with no local playlist it is always shuffled.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean playlistsMatch =
					(this.playlist != null) ? servicePlaylist.hasSameOrder(this.playlist) : false;
				if (!playlistsMatch)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save playlist mode for next time we are loaded
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();	// REVIEW: Apply is faster
			}
		}

		// Menu selections pass null and stay silent; the indicator button passes a message.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it with the inactive colour; SHUFFLE keeps the
	 * current icon and tints it with the active colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.indicator_shuffle);
		if (imageView != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, for repeat: the service gets the mode through
	 * setRepeatMode, the local playlist through its field, and the mode name is stored under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save repeat mode for next time we are loaded
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();	// REVIEW: Apply is faster
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both left with the active colour by the final setColorFilter.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
						ThemeUtils.resolveColor(this, com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when active is true and the service holds
	 * this screen's playlist, play otherwise. The buttons are looked up lazily, like the other
	 * cached views.
	 */
	private void updatePlayPauseButtons(boolean active)
	{
		boolean isCurrent = active && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.play);
		if (playButton != null)
		{
			if (isCurrent)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.pause);
		if (pauseButton != null)
		{
			if (isCurrent)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null address is never new. While lastBadHtml is still null, every non-null address counts
	 * as new, so the lookup runs.
	 */
	private boolean isNewBadHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Audio331051.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * First step of the ringtone flow on devices that restrict system settings: it explains the
	 * need and, on OK, opens this package's write-settings page. onActivityResult continues with
	 * requestRingtonePermission if access was granted; Cancel and dismiss clear the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index)
	{
		pendingPermissionRequest = requestCode;
		pendingRingtoneIndex = index;

		final String rationale =
			getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.write_settings_permission_request);
		showConfirmDialog(rationale,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingRingtoneIndex = -1;
							break;

						default:
							pendingPermissionRequest = -1;
							pendingRingtoneIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingRingtoneIndex = -1;
				}
			});
	}

	/**
	 * Looks up the total-time view once and caches it; a missing view makes the call do nothing.
	 */
	private void setTotalTimeText(String timeStr)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.time_total);
		if (totalTimeView != null)
		{
			String s = timeStr;
			totalTimeView.setText(s);
		}
	}

	/**
	 * Resolves the control colours and paints them. homeScreenIcon -1 means take the toolbar
	 * theme's text colour; any other value is used as the active colour as given. The inactive
	 * colour is derived from the active one through the theme, or equals it when the theme
	 * attribute is unset.
	 */
	private void applyThemeColors(final int homeScreenIcon)
	{
		// No color given, use the one of the current toolbar theme
		if (homeScreenIcon == -1)
		{
			int themeResid =
				ThemeUtils.resolveResourceId(this, com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.attr.toolbar_theme);
			// If toolbar_theme does not resolve, activeColor keeps its previous value.
			if (themeResid != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResid));
			}
		}
		else
		{
			activeColor = homeScreenIcon;
		}

		inactiveColor = activeColor;
		int themeResid =
			ThemeUtils.resolveResourceId(this, com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.attr.toolbar_theme);
		if (themeResid != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResid), activeColor);
		}

		// Adjust active colors
		ImageView imageView = (ImageView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		imageView = (ImageView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Adjust inactive colors
		imageView = (ImageView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		// The total time is painted with the active colour, like the current time.
		textView = (TextView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, an item that is
	 * not a live stream, and a phone radio when the type is ringtone, toasting the first failure.
	 * Otherwise it hands the item, the playlist folder and the RingtoneManager type to
	 * SetRingtoneService. The type must be one of the three RingtoneManager constants, because
	 * getRingtoneTypeName throws for any other value.
	 */
	private void setRingtoneForItem(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(Audio331051.this,
				getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			// An out-of-range index is treated like a missing item.
			AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
			if (item != null)
			{
				// If streaming, don't allow ringtone to be set
				if (item.type.isLiveStream())
				{
					Toast.makeText(Audio331051.this,
						getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
					return;
				}

				// Only the ringtone type needs a phone; notification and alarm sounds pass on any
				// device.
				if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(Audio331051.this,
						com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();

					return;
				}

				Intent intent = new Intent(Audio331051.this, SetRingtoneService.class);
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
				Audio331051.this.startService(intent);
			}
			else
			{
				Toast.makeText(Audio331051.this,
					com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio331051.this,
				com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeStr)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.time_current);
		if (currentTimeView != null)
		{
			String s = timeStr;
			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even if the view is missing, so the saved state and the Stopped
	 * handling see the intended title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Makes index current in the local playlist and asks the service to play it, binding first if
	 * needed. The item is fetched through the adapter, so nothing is sent before updateAdapter has
	 * installed one. Without a service reference nothing is sent, although the local index has
	 * already moved.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				// The service always receives this screen's playlist, replacing whatever it held.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				// Play this track
				Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio331051.this, audioService.getClass());
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar fetch the new
				// now-playing text.
				trackTitleView = null;
				// The bind reuses the play intent, so onServiceConnected refreshes the controls
				// afterwards; when the service is already bound, the seek bar is refreshed at
				// once.
				if (!serviceBound)
				{
					serviceBinding = true;
					Audio331051.this.bindService(intent, Audio331051.this.playerConnection,
						Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names for messages; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays in the playlist manager service, using
	 * the stored shuffle and repeat modes. The built playlist is handed over through the static
	 * setCurrentPlaylist, and the EXPAND intent names the resource arrays and asks for a save
	 * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio331051_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio331051/playlist_810944_633959_331051";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio331051_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio331051_track_files);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio331051_track_titles);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio331051_track_descriptions);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio331051_track_types);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
			"Audio331051_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshProgress();
	}

	/**
	 * Binds the current playlist to the list: the first call creates the PlaylistAdapter with this
	 * activity as its listeners, and later calls swap the playlist into it. It then scrolls to the
	 * row that savePlaybackState stored under listIndex, or 0 if none, and on a first launch makes
	 * the same auto-start decision as onServiceConnected.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio331051));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (firstLaunch && playlist != null && audioService != null)
		{
			boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
				playTrack(0);
			firstLaunch = false;
		}
	}

	/**
	 * Gives a freshly loaded or expanded playlist to the service while keeping the track it is on.
	 * If the service's list differs in content but is the same list, the current index carries
	 * over: the service list's index if that slot still holds the service's current item,
	 * otherwise that item's position in the new list, found by item and then by uri. The service
	 * keeps its own list only when that list is a different playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			// Preserve current track when we reload playlist on demand
			Playlist.prepare();
			if (!servicePlaylist.isEqualTo(playlist))
			{
				// A different playlist in the service is left alone and not replaced.
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();
				// Example: the service list says index 4, but its current item now sits at 6 in
				// the new list, so the search yields 6. If neither search finds the item, the
				// index is -1.
				if (index == -1 ||
					!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						index = newPlaylist.indexOf(audioItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(audioItem.uri);
					}
					else
						index = -1;
				}
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// Copies the service's playback state onto the new list, whether or not the index
			// moved.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		// startPosition is set to 0 each time the service receives a playlist from this screen.
		audioService.startPosition = 0;
	}

	/**
	 * Builds the screen: inflates the controls, wires the buttons and list, restores dialog and
	 * refresh state, then obtains a playlist. It either asks the playlist manager to load or
	 * expand one, or builds it directly from resources. Services and receivers are not touched
	 * here; onStart binds and registers them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio331051_activity_title);

		// View for controls is simple, just inflate it.
		ViewStub stub = (ViewStub) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.music_controls);
		if (stub != null)
		{
			// With NO_ID, the inflated root keeps the id from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Setup button controls
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		// One local is reused for previous, next and both indicators; each gets this activity as
		// its click listener.
		ImageButton stopButton = (ImageButton) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.prev);
		if (stopButton != null) stopButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.next);
		if (stopButton != null) stopButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.indicator_shuffle);
		if (stopButton != null) stopButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.indicator_repeat);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// The vertical LinearLayoutManager is kept in a field for saving and restoring the scroll
		// position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1)
			sourceId = AppInfo.getAppId(this);

		// These record whether a track-info dialog or lookup was active before recreation; that
		// sets the playlist load below to a maximum age of 0 instead of one day.
		boolean wasScrollingTrackInfo = false, wasTrackInfoPending = false;

		// Restore track info, if needed
		if (savedInstanceState != null)
		{
			wasScrollingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasScrollingTrackInfo;
			// The key spelling must match the one used in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null item means a lookup was in flight; when the managed progress dialog is
			// restored, its onPrepareDialog starts the lookup again.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			wasTrackInfoPending = (pendingTrackItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Refresh flags from the previous instance; the else branch below overwrites them only
			// when there was no saved state.
			showRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Restore playlist
		firstLaunch = (savedInstanceState == null);
		// If the manager is not already loading, this instance starts the work; otherwise the
		// running load reports through the receiver registered in onStart.
		if (!Audio331051_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio331051_track_types, R.array.Audio331051_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the saved playlist, forcing a reload while track info is shown or pending
				long maxExpandAge =
					(!showingTrackInfo && !wasScrollingTrackInfo && !wasTrackInfoPending)
						? 3600000L * 24
						: 0;
				// 3600000 ms times 24 is 86,400,000 ms, or one day, passed on as the
				// MAX_AGE_MILLISECS extra.
				loadPlaylistWithMaxAge(maxExpandAge);
			}
			else
			{
				// Playlist can't be expanded, build it from the resources
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Same path string and resource arrays as expandPlaylist, but the playlist is
				// built here on this thread through withResources, so no broadcast follows.
				playlistExpander.path = "Audio331051/playlist_810944_633959_331051";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
					R.array.Audio331051_track_files, R.array.Audio331051_track_titles,
					R.array.Audio331051_track_descriptions, R.array.Audio331051_track_types);

				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();

				// Manually update the adapter since the result won't be called
				updateAdapter();
			}
		}
		else
		{
			// On a fresh start while a load is already running, expandability is still computed so
			// the refresh action appears.
			if (savedInstanceState == null)
			{
				boolean expandable = Playlist.isExpandable(
					this, R.array.Audio331051_track_types, R.array.Audio331051_track_files);
				playlistExpandable = expandable;
				needRefreshAction = playlistExpandable;
			}

			// An expansion that is already running keeps the refresh spinner requested for the
			// menu.
			if (Audio331051_PlaylistManager.isExpanding(this))
				updateRefreshProgress();
		}

		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Setup ad helper
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Style all the initial views with the default toolbar color
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs once; their content comes from onPrepareDialog. Cancelling
	 * the progress dialog cancels the running lookup and clears its pending item. Closing the info
	 * dialog with OK or back clears showingTrackInfo, so the dialog is not saved and restored.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case DLG_TRACK_INFO_PROGRESS:
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				trackInfoDialog.setMessage(getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DLG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return trackInfoDialog;

			case DLG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView for onPrepareDialog and so
				// onSaveInstanceState can read its scroll position.
				trackInfoView = li.inflate(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();

			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * The share action is kept only when showShareAction is set, and the refresh action only when
	 * the playlist is expandable. A spinner requested while the menu did not yet exist starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefresh)
				updateRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument variant finishes the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Manually load the single ad view
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.contentAdLayout));
	}

	/**
	 * Stops what could still call back into this instance, the metadata task and the blink timer;
	 * audioService is dropped so late callbacks find no service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		if (blinkToggle != null)
		{
			blinkToggle.stop();
		}
	}

	/**
	 * Handles toolbar actions; anything not handled falls through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position and current track are saved first, because the expanded
				// playlist replaces the list.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
			{
				// With a service track, the text is the service's now-playing text wrapped in
				// listening_to, unless it reads no_track, plus the address for a remote item.
				// Without one it is describeItem of the local current item, and with nothing at
				// all listening_to with the app name. Example: now playing Tune on a remote item
				// with uri U gives listening_to(Tune), a space, then U.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
							text = text + " ";
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, sourceId))
					: text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Stop goes through the service's stop action; with no service nothing is sent, but
			// the item still counts as handled.
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Named private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF if never set. valueOf returns a constant or throws, so a
	 * stored name must match a RepeatMode constant exactly, and the playlist and service fallbacks
	 * below are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Load repeat mode
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Load playlist mode
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		// Same rule as getRepeatMode: the stored value must be a ShuffleMode name, as
		// written by setPlaylistMode. The fallback runs only without preferences.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Writes the first fully visible row, or 0 if no row is fully visible, plus the playlist's
	 * playback state name and current index into this activity's own preferences; updateAdapter
	 * reads listIndex back. Without a layout manager nothing is written.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null) return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();	// REVIEW: Apply is faster
			}
		}
	}

	/**
	 * True when the service's playlist is the same list as this screen's, whatever the playback
	 * state. The transport controls and receivers use it to decide whether the service is acting
	 * on this screen's list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 there is no write-settings permission to check, so access counts as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing telephony service counts as capable.
	 */
	private boolean isPhoneCapable()
	{
		// Devices without a phone radio report PHONE_TYPE_NONE
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null)
		{
			return true;
		}
		return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts the refresh spinner by expanding the item's action view; before the menu exists it
	 * sets showRefresh instead, so onCreateOptionsMenu starts the spinner later.
	 */
	private void updateRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefresh = false;
		}
		else showRefresh = true;
	}

	/**
	 * Collapses the spinner if it is shown and cancels any deferred request for it.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefresh = false;
	}

	/**
	 * Synchronises the seek bar and time labels with the service. The bar is disabled unless the
	 * service holds this screen's playlist. With a track, the bar's maximum is the duration,
	 * position and total time are shown (0:00 for -1), and the one-second poll starts while
	 * playing. It also installs the drag listener and updates play/pause.
	 */
	private void updateSeekBar()
	{
		// Always looked up afresh, since onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				return;
			}
			else seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is filled only when the cached view was cleared, which playTrack does
				// when the track changes.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				String timeStr = null;
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime != -1)
					timeStr = TimeFormatter.format(totalTime);
				else timeStr = "0:00";
				setTotalTimeText(timeStr);
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only when the service is playing this list; the
					// time label follows the thumb either way.
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {}

				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through the static setter and asks it to write the
	 * playlist file; PLAYLIST_SAVED arrives later.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.action.SAVE",
			null, this, Audio331051_PlaylistManager.class);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331051_playlist.json");
		Audio331051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
			return;

		// Play track at index
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for row index: a header and a track-info entry when the item
	 * exists, then the enabled sound and share entries. Every entry carries index as its item id
	 * for onContextItemSelected, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Invalid rows get no menu entries at all.
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, index, 0,
				com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.audio_context_menu_title);

		if (ringtoneEnabled)
		{
			if (isPhoneCapable())
			{
				menu.add(CONTEXT_MENU_RINGTONE, index, 0,
					com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled)
		{
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0,
				com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0,
				com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(CONTEXT_MENU_SHARE, index, 0,
				com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.Audio331051_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Resumes the ringtone flow after the system write-settings screen. If access is now granted
	 * and a request is pending, the storage-permission step follows; otherwise the pending pair is
	 * dropped. The result code is ignored, since only canWriteSettings decides.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 &&
					pendingRingtoneIndex != -1)
				{
					requestRingtonePermission(pendingPermissionRequest, pendingRingtoneIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingRingtoneIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play)
		{
			// Play hands the local playlist to the service and starts the current track, or track
			// 0 when there is no playlist, with player type 0; without a service the tap does
			// nothing.
			if (audioService != null)
			{
				// Queue up playlist to play
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Play this track
				Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio331051.this, audioService.getClass());
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
					Audio331051.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					Audio331051.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.prev)
		{
			// When the service is on this list, previous goes to the service; otherwise only the
			// local cursor moves, and the rows are redrawn so the new current row shows.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null,
					Audio331051.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Audio331051.this,
					com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
					Audio331051.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Audio331051.this,
					com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.indicator_shuffle)
		{
			// Toggles between sequential and shuffle, starting from the stored mode.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Dispatches a context-menu choice: the group id chooses the action and the item id is the
	 * playlist index. Item id -1 and unknown groups go to the base class; everything else counts
	 * as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case CONTEXT_MENU_RINGTONE:
				// The sound entries first need write-settings access and then storage permission;
				// the pending pair set in either step lets the later callbacks finish with the
				// same row.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_RINGTONE, id);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_RINGTONE, id);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_NOTIFICATION, id);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_NOTIFICATION, id);
					}
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_ALARM, id);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_ALARM, id);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							String text = describeItem(audioItem);
							if (text.length() == 0)
								text = getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.listening_to,
									AppInfo.getAppName(this, sourceId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this,
								com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this,
							com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(id);
					if (playlistItem != null)
					{
						boolean useHttpBasedInfo = playlistItem.type.isLiveStream();
						// Only the item is recorded here; showing the progress dialog runs
						// onPrepareDialog, which starts the lookup for pendingTrackItem.
						pendingTrackItem = playlistItem;

						showDialog(DLG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_RESUME:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the service is playing this list and the row is
					// its current track.
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id))
					{
						// Pause this track
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio331051.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null)
				{
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null,
							Audio331051.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_REFRESH:
				if (audioService != null && playlist != null)
				{
					boolean refreshed = false;
					// Refresh restarts the current track from 0 and resets its cache progress; for
					// any other row only the cache progress is reset, which needs the cache
					// service.
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						refreshed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(id), 0);
						refreshed = true;
					}

					// Update the view so the caching icons reflect the change
					if (refreshed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_MENU_FORCE_CACHE_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null &&
						audioItem.isCacheable() &&
						!audioItem.type.isLiveStream())
					{
						// With the cache service bound, the download starts directly; otherwise
						// the DOWNLOAD intent, carrying the same address and autoplay flag, starts
						// the service to do it.
						if (cacheService != null)
							cacheService.download(audioItem.uri, false, true);
						else
						{
							Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case CONTEXT_MENU_FORCE_CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null &&
						audioItem.isCacheable() &&
						!audioItem.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.download(audioItem.uri, false, false);
						else
						{
							Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_MENU_FORCE_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_CACHE_REMOVE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Keep track of paused states and anything else
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Fills the dialogs every time they are shown. In the info dialog, each optional section
	 * (artist, album, year, stream status and description) shows its heading, divider and text
	 * when its string is non-empty and hides all three otherwise. For the progress dialog, this is
	 * where the metadata lookup for pendingTrackItem starts.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DLG_TRACK_INFO)
		{
			// Skipped when no info is meant to be visible or the view was never inflated.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String text = trackInfoTitle;
					// An empty title shows the track_has_no_title text.
					if (text == null || text.length() <= 0)
						text = getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				View row = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (!(trackInfoArtist == null || trackInfoArtist.length() <= 0))
				{
					if (row != null) row.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (row != null) row.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				row = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (!(trackInfoAlbum == null || trackInfoAlbum.length() <= 0))
				{
					if (row != null) row.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (row != null) row.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				row = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (!(trackInfoYear == null || trackInfoYear.length() <= 0))
				{
					if (row != null) row.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (row != null) row.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				row = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (!(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0))
				{
					if (row != null) row.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (row != null) row.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				row = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (!(trackInfoDescription == null || trackInfoDescription.length() <= 0))
				{
					if (row != null) row.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position of the info view
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out its new
							// text.
							scrollView.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (row != null) row.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == DLG_TRACK_INFO_PROGRESS)
		{
			final AudioItem playlistItem = pendingTrackItem;
			if (playlistItem != null)
			{
				// A live stream is queried through Downloader with the stream address, unless that
				// address equals lastBadHtml; in that case the dialog opens at once with empty
				// metadata.
				if (playlistItem.type.isLiveStream())
				{
					// Only start task if the address isn't known to be bad
					if (isNewBadHtml(playlistItem.uri))
					{
						pendingTrackItem = playlistItem;
						Downloader streamInfoTask = new Downloader(new Audio331051$16(this, playlistItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(playlistItem.uri);
					}
					else
					{
						// Just don't bother trying if it's bad
						showTrackInfo(playlistItem, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackItem = playlistItem;
					// Non-stream items share one callback; assets are read through an asset file
					// descriptor and other items by their address.
					Audio331051$17 callback = new Audio331051$17(this, playlistItem);
					if (playlistItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try
						{
							String track = playlistItem.uri;
							// Asset path: the playlist folder, a slash and the uri, so folder
							// music and uri a.mp3 open music/a.mp3; an empty or missing folder
							// opens the uri alone.
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								track = folder + "/" + track;
							assetInfoTask.execute(getAssets().openFd(track));
						}
						catch (IOException e)
						{
							// An unreadable asset still shows the dialog with the item's own title
							// and description. The pending state is cleared first so it is not
							// saved for another attempt.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new Audio331051$18(this, playlistItem));
						}
					}
					else
					{
						RemoteInfoTask info3Task = new RemoteInfoTask(callback);
						trackInfoTask = info3Task;
						info3Task.execute(playlistItem.uri);
					}
				}
			}
			else
			{
				// With nothing to look up, dialog 3 is closed and the failure is told.
				if (handler != null)
					handler.post(new Audio331051$19(this));
			}
		}
	}

	/**
	 * Each time the menu is shown, ticks the shuffle and repeat submenu entries that match the
	 * stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update shuffle menu based on our current state
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(resId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		// Update repeat menu
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				menuItem = subMenu.findItem(resId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the storage-permission step: on a grant, the pending row gets the sound type that
	 * matches the request code. Empty results or a denial apply nothing, and the pending pair is
	 * cleared in every case, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
		final int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case RINGTONE_PERMISSION_REQUEST_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case RINGTONE_PERMISSION_REQUEST_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * When the screen comes back from the background, an expandable playlist is refreshed. It is
	 * re-expanded when the manager's status is EXPANDED, or reloaded from the saved file under the
	 * one-day age limit when the status is SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus playlistStatus = Audio331051_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Load the saved playlist if it is less than a day old
				loadPlaylistWithMaxAge(3600000L * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that this instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog contents, the pending lookup, the refresh flags and the title text that
	 * onCreate reads back. The scroll offset is read from the live info view only while the dialog
	 * shows; otherwise the last known value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showRefresh);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reconnects each time the screen becomes visible: reads the player type, binds AudioService
	 * with its START action unless it is already bound or binding, registers the three receivers
	 * and refreshes the seek bar. onStop undoes the binding and the registrations.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Check preferences to see what player is currently set
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent2 = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START",
				null, this, AudioService.class);
			intent2.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
			Audio331051.this.bindService(intent2, Audio331051.this.playerConnection,
				Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter audioFilter =
				new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter alongside its actions.
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio331051.AudioServiceReceiver();
			if (audioReceiver != null)
				Audio331051.this.registerReceiver(audioReceiver, audioFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter audioFilter =
				new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
			audioFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio331051.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				Audio331051.this.registerReceiver(ringtoneReceiver, audioFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter =
				new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio331051.PlaylistManagerReceiver();
			if (playlistReceiver != null)
				Audio331051.this.registerReceiver(playlistReceiver, playlistFilter);
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already under way, cancels the cache sync,
	 * unbinds the player, unregisters the receivers, drops the cached views and stops the refresh
	 * spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save playlist if it is expandable
		if (playlistExpandable &&
			!Audio331051_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Stop syncing cache status
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// Unbinds only when bound; the binding flag is reset along with the bound flag.
			Audio331051.this.unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			Audio331051.this.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			Audio331051.this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			Audio331051.this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drop cached view references
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Tints the controls bar with the toolbar swatch unless it is -1, then recolours the controls
	 * from homeScreenIcon.
	 */
	@Override
	protected void onToolbarSwatchReady(final int finalToolbarSwatch,
		final int homeScreenIcon)
	{
		// Match the music controls background to the toolbar
		if (finalToolbarSwatch != -1)
		{
			toolbarColor = finalToolbarSwatch;
			LinearLayout mediaControls = (LinearLayout) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.music_controls);
			if (mediaControls != null)
				mediaControls.setBackgroundColor(toolbarColor);
		}

		// Recolor the player controls
		applyThemeColors(homeScreenIcon);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts to AudioService broadcasts, but only while the service holds this screen's playlist;
	 * updates for any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;

			// Update track title
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateExtra = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
				intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name, since valueOf throws on anything
				// else.
				switch (AudioService.PlaybackState.valueOf(stateExtra))
				{
					// Playing: refresh the bar and times, show pause, stop blinking and leave the
					// time visible.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkToggle != null && currentTimeView != null)
						{
							blinkToggle.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Stopped: zero the bar and time, show play, stop blinking, and blank the
					// title unless it already reads no_track.
					case Stopped:
						// Look up the seek bar if it isn't cached
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkToggle != null && currentTimeView != null)
						{
							blinkToggle.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
							!statusText.equals(getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.no_track)))
							setTrackTitle("");
						break;

					// Preparing: show the upcoming title and the pause button, and reset the
					// position.
					case Preparing:
						if (audioService != null)
							Audio331051.this.setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkToggle != null && currentTimeView != null)
						{
							blinkToggle.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Paused: show play and start blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkToggle != null) blinkToggle.start();
						break;

					default:
						break;
				}

				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates use only the cached bar; with no bar cached they are dropped.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeStr = com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeStr);
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
					intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows no_track. When the service is stopped and the title
				// is not no_track, arriving text is replaced by an empty title, so the blank set
				// on Stopped stays.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					if (statusText != null &&
						!statusText.equals(getString(com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.R.string.no_track)))
						nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String errorString = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
				if (errorString != null)
					setTrackTitle(errorString);
			}
		}
	}

	/**
	 * Installs the playlist manager's results into this screen and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has a list that is
				// either empty of content (null) or the same list as the old local one.
				boolean servicePlaylistsMatch = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio331051_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list takes the stored repeat and shuffle modes, not the ones
					// saved with it.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Bind new list to UI
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back to the file at once.
					savePlaylist();

					if (servicePlaylistsMatch)
					{
						// A service that had no list, or had this screen's old list, gets the new
						// one even where syncServicePlaylist already handed it over.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// A paused service on this list starts the blinking time again.
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkToggle != null) blinkToggle.start();
					}
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Not loaded, so expand the playlist instead
				expandPlaylist();
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as PLAYLIST_LOADED, except that no save is requested and the spinner stops
				// whether or not a playlist arrived.
				boolean servicePlaylistsMatch = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio331051_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Bind new list to UI
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (servicePlaylistsMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331051.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has a visible effect: it stops the spinner.
				String statusString = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the playlist and the player on a background
	 * thread. doInBackground reads activity fields, so activity must be set before execute. The
	 * result says whether any entry changed, and onPostExecute then redraws the rows unless the
	 * task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio331051 activity;

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean requiresSave = (Boolean) result;
			if (!isCancelled() && requiresSave &&
				activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean requiresSave = false;
			// With no playlist or no cache service nothing changes, and the result is false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// current is the service's item only when the service holds this list;
					// otherwise it is AudioItem.empty().
					boolean onPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = (onPlaylist) ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each iteration, so cancelling in onStop ends the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isPlaying = audioItem.isSameAs(current);
							// For each item the cache knows: a cached flag is cleared when caching
							// is disabled, the address is empty or the file is gone. A QUEUED
							// entry downloads when auto-download is on and the item is cacheable
							// and not live. A PLAYING or STREAMING mark on any item other than the
							// one now playing becomes STOPPED.
							if (activity.cacheService.isKnown(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached)
								{
									boolean cacheFileExists = cacheEnabled && (activity.cacheService != null) &&
										url != null && url.length() > 0 &&
										new File(activity.cacheService.getPath(url)).exists();
									if (!cacheFileExists)
									{
										activity.cacheService.setCached(url, false);
										requiresSave = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.cacheService.download(audioItem.uri, false, false);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
									(!onPlaylist || !isPlaying))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									requiresSave = true;
								}
							}

							// The item the service is on is marked STREAMING or PLAYING while it
							// plays, chosen by isStreaming, or PAUSED while paused; a stopped
							// service leaves its mark unchanged.
							if (onPlaylist && isPlaying)
							{
								// Update playlist item
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cacheState = CacheItem.CacheState.STREAMING;
										activity.cacheService.setStatus(url, cacheState);
										requiresSave = true;
									}
									else
									{
										cacheState = CacheItem.CacheState.PLAYING;
										activity.cacheService.setStatus(url, cacheState);
										requiresSave = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									cacheState = CacheItem.CacheState.PAUSED;
									activity.cacheService.setStatus(url, cacheState);
									requiresSave = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player, only the missing-file check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (activity.cacheService.isKnown(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached)
								{
									boolean cacheFileExists = cacheEnabled && (activity.cacheService != null) &&
										url != null && url.length() > 0 &&
										new File(activity.cacheService.getPath(url)).exists();
									if (!cacheFileExists)
									{
										activity.cacheService.setCached(url, false);
										requiresSave = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			// Boxed so onPostExecute can read it from the untyped result.
			return new Boolean(requiresSave);
		}

		@Override
		protected void onCancelled() { }
	}
}
