/*
 * Runs an Android audio player screen. It shows a playlist in a RecyclerView, binds to
 * AudioService for playback, and keeps the play and pause buttons, seek bar, time labels and
 * shuffle and repeat icons in step with the service through broadcast receivers. The playlist is
 * either built straight from array resources in onCreate or loaded and expanded by
 * Audio331030_PlaylistManager, whose broadcasts hand back the list it stored with
 * setCurrentPlaylist; syncServicePlaylist then reconciles that list with the service's copy.
 * onStart binds the service and registers three receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so service callbacks and receivers are live only between those two calls.
 * Long-press menu entries set ringtone, notification or alarm sounds after a write-settings check
 * and a storage-permission check, share a track, drive the cache, or fetch track info through
 * dialogs 2 and 3.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is itself the click listener for the control buttons, and the item-click and
 * context-menu listener handed to PlaylistAdapter, so adapter taps and long presses come back into
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio331030 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean loggingEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing this activity and "material".
	 */
	private static AndromoActivity.NavigationHelper parentChecker;

	static {
		parentChecker = new AndromoActivity.NavigationHelper();
	}

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppId; share text uses it to name the app
	 * when no track text is available.
	 */
	int appIndex;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Item whose info dialog 3 is loading. The context menu sets it before showDialog(3),
	 * onSaveInstanceState keeps it under "GettingTrackInfo", and it is cleared once the info
	 * arrives, the lookup fails or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The screen's own playlist. It may be a different object from the service's playlist, which
	 * is why many branches compare the two with isSameAs before acting on the service.
	 */
	Playlist playlist;
	/**
	 * Last text set through setTrackTitle, kept even when the label view is missing, so it
	 * survives recreation and broadcast handlers can compare it with the no_track string.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBinding marks a bind already
	 * requested, so onStart and playTrack do not bind a second time while the first is pending.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean cacheServiceBound;
	private PlayerType playerType;
	private Toast toast;
	/**
	 * normalColor tints the play, pause and skip buttons and the text labels; activeColor tints
	 * the shuffle and repeat indicators. Both hold the same starting value until applyThemeColors
	 * derives them from the theme.
	 */
	private int normalColor;
	private int activeColor;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the ScrollView,
	 * onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio331030.CacheSyncTask cacheSyncTask;
	private PlaylistLoadTask cacheLoader;
	/**
	 * These flags decide both which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a chosen one; as set in the constructor, share starts off and
	 * the other three start on.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
	 */
	private boolean shareMenuVisible;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * True while the info dialog is meant to be open. The dialog's OK and cancel handlers clear
	 * it, onSaveInstanceState saves it, and onCreate treats a saved true value as state to
	 * restore.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the array resources describe a playlist that must be expanded by the playlist
	 * manager; it decides whether onRestart reloads the list and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate from whether saved state was absent, so only a fresh launch may start track
	 * 0 automatically.
	 */
	private boolean pendingRefresh;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh action, or null when the menu has not been built or lacks it;
	 * progressPending records a request to show refresh progress made while this is null.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable and is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Pending set-sound request carried through the permission dialogs: requestCode 1, 2 or 3
	 * means ringtone, notification or alarm, itemIndex is the playlist row, and both go back to -1
	 * when the flow finishes or is refused.
	 */
	private int requestCode;
	private int itemIndex;
	private BlinkTimer blinker;
	private boolean blinkVisible;
	/**
	 * A Handler built with no Looper argument binds to the thread that constructs the activity,
	 * the main thread in a normal launch, so runnables posted to it update views on that thread.
	 */
	private final Handler handler;
	/**
	 * The running track-info loader; the progress dialog's cancel handler and onDestroy cancel it.
	 */
	TrackInfoTask loadTask;
	/**
	 * When a live stream's URI equals this value, dialog 3 skips the Downloader and shows empty
	 * info at once. It is saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Contents of the info dialog; onPrepareDialog hides any section whose text is null or empty,
	 * and onSaveInstanceState keeps them all.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private int toolbarColor;
	private int displayRotation;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheServiceConnection;
	private Runnable progressRunnable;

	/**
	 * Every request and index marker starts at -1, meaning none. The two service connections, the
	 * blink timer and the progress updater are built here, so they already exist when onCreate and
	 * onStart use them.
	 */
	public Audio331030() {
		super();
		this.appIndex = -1;
		this.requestCode = -1;
		this.itemIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.normalColor = -536870913;
		this.activeColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneAllowed = true;
		this.notificationAllowed = true;
		this.alarmAllowed = true;
		this.shareAllowed = false;
		this.shareMenuVisible = false;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		// Connection for AudioService. On connect it adopts the service's playlist when isSameAs
		// matches, or hands the service this screen's list when the service has none, then
		// refreshes buttons, seek bar and mode icons.
		this.serviceConnection = new ServiceConnection() {
			// The binder is cast to ServiceBinder and the service is read from its
			// serviceReference with get(); a binder of any other type would make the cast throw.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				Audio331030.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				Audio331030.this.serviceBound = true;
				// Runs before the playlists are reconciled below, so at this moment the seek bar
				// is enabled only if the service already holds a playlist matching this one.
				Audio331030.this.updatePlayerUi();
				// A service already paused when the screen binds gets the blinking time label
				// straight away.
				if (Audio331030.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					Audio331030.this.startBlinking();
				}

				if (Audio331030.this.playlist != null && Audio331030.this.audioService != null) {
					Playlist servicePlaylist = Audio331030.this.audioService.getPlaylist();
					// A non-empty service playlist is kept, and the screen adopts that very object
					// when isSameAs matches, so index and state follow the service. A missing or
					// empty one is replaced by the screen's playlist with autoplay off.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Audio331030.this.playlist.isSameAs(servicePlaylist)) {
							// After this both sides share one Playlist object, so index changes
							// made by this screen are seen by the service too.
							Audio331030.this.playlist = servicePlaylist;
							// Start position 0 and autoplay off keep the bind itself from resuming
							// or starting playback.
							Audio331030.this.audioService.startPosition = 0;
							Audio331030.this.audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Audio331030.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						Audio331030.this.audioService.setPlaylist(Audio331030.this.playlist);
						Audio331030.this.audioService.startPosition = 0;
						Audio331030.this.audioService.setAutoPlay(false);
					}

					// pendingRefresh is only true on a fresh launch. Starting track 0 here, under
					// the same rule as refreshList, and clearing the flag keeps later rebinds from
					// restarting playback; refreshList clears the flag instead if the service was
					// already bound by then.
					if (Audio331030.this.pendingRefresh) {
						boolean isServicePlaylist = Audio331030.this.playlist.isSameAs(Audio331030.this.audioService.getPlaylist());
						if (Audio331030.this.audioService.isStopped() || Audio331030.this.audioService.isPaused() && !isServicePlaylist) {
							Audio331030.this.playTrack(0);
						}

						Audio331030.this.pendingRefresh = false;
					}
				}

				// The icons come from the stored preferences first, so they show the saved modes
				// even when no playlist matched.
				Audio331030.this.updateModeIcons();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag changes here; audioService keeps its last reference until
				// onDestroy clears it.
				Audio331030.this.serviceBound = false;
			}
		};
		// Connection for AudioCacheService. On connect it stores the service and passes the file
		// name "Audio331030_cache.dat" to queueSave; on disconnect it also drops cacheLoader.
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				Audio331030.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				Audio331030.this.cacheServiceBound = true;
				Audio331030.this.audioCacheService.queueSave("Audio331030_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Audio331030.this.cacheServiceBound = false;
				Audio331030.this.cacheLoader = null;
			}
		};
		// Toggles the current time label to make it blink while paused.
		this.blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// The label is looked up lazily by setCurrentTimeText, so ticks that come before
				// that lookup change nothing.
				if (Audio331030.this.currentTimeView != null) {
					// blinkVisible flips on every tick, so two ticks make one on and off cycle.
					// INVISIBLE (4) rather than GONE keeps the label's space, so the layout does
					// not shift while it blinks.
					if (Audio331030.this.blinkVisible) {
						Audio331030.this.currentTimeView.setVisibility(0);
					} else {
						Audio331030.this.currentTimeView.setVisibility(4);
					}

					Audio331030.this.blinkVisible = !Audio331030.this.blinkVisible;
				}
			}
		});
		// Updates the seek bar once a second while playing.
		this.progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (Audio331030.this.audioService != null) {
					if (Audio331030.this.seekBar != null) {
						int position = Audio331030.this.audioService.getPosition();
						// getPosition returns -1 when there is no position, and the label
						// then shows 0:00.
						if (position != -1) {
							Audio331030.this.seekBar.setProgress(position);
							Audio331030.this.setCurrentTimeText(TimeFormatter.format(position));
						} else {
							Audio331030.this.seekBar.setProgress(position);
							Audio331030.this.setCurrentTimeText("0:00");
						}

						// The loop reposts itself only while the service reports playing, so a
						// pause or stop ends it; updatePlayerUi posts it again, for example when
						// the Playing broadcast arrives.
						if (Audio331030.this.audioService.isPlaying()) {
							Audio331030.this.seekBar.postDelayed(Audio331030.this.progressRunnable, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the text put into the listening_to string: the title, then whichever of artist, album
	 * and year exist in brackets joined by ", ", then the URI for remote items. For title "Song",
	 * artist "A", no album, year "1999" and a remote URI u, the text is "Song (A, 1999) u"; a
	 * local item gives "Song (A, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}

						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							text = text + year;
						}
					} else {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					}

					title = text + ")";
				}

				if (item.isRemote()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				// Without a title the URI stands alone and any artist, album or year is ignored;
				// with neither, an empty value still goes through listening_to.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Second step of the set-sound flow, reached once writing system settings is allowed. If
	 * WRITE_EXTERNAL_STORAGE is already granted it runs the request at once, mapping request codes
	 * 1, 2 and 3 to sound types 1, 2 and 4. Otherwise it requests the permission, first showing an
	 * explanation when the platform says one is due; the answer comes back in
	 * onRequestPermissionsResult under the same request code, which is why requestCode and
	 * itemIndex are stored before anything else.
	 */
	private void handleStoragePermission(int requestCode, int itemIndex) {
		this.requestCode = requestCode;
		this.itemIndex = itemIndex;
		// 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
		// missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -2 is the negative (Cancel) button and -1 the positive (OK) button
							// of the confirm dialog; Cancel or any other value forgets the pending
							// request.
							case -2:
								Audio331030.this.requestCode = -1;
								Audio331030.this.itemIndex = -1;
								break;
							case -1:
								// Reads the stored field, since this click arrives after
								// handleStoragePermission has already returned.
								ActivityCompat.requestPermissions(Audio331030.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio331030.this.requestCode);
								break;
							default:
								Audio331030.this.requestCode = -1;
								Audio331030.this.itemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio331030.this.requestCode = -1;
						Audio331030.this.itemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}

			// Returns with the request still stored; onRequestPermissionsResult completes it or
			// clears it.
			return;
		}

		switch (requestCode) {
			case 1:
				this.setSoundFromItem(itemIndex, 1);
				break;
			case 2:
				this.setSoundFromItem(itemIndex, 2);
				break;
			case 3:
				// Request code 3 is the alarm entry and maps to sound type 4, the value
				// getTypeName labels as alarm sound.
				this.setSoundFromItem(itemIndex, 4);
				break;
			default:
				break;
		}

		// Cleared after a direct run so a later permission result cannot repeat the same request.
		this.requestCode = -1;
		this.itemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load "Audio331030_playlist.json", passing maxAgeMillis
	 * as MAX_AGE_MILLISECS. The outcome comes back to PlaylistManagerReceiver, whose
	 * PLAYLIST_LOADED branch adopts the list and whose PLAYLIST_NOT_LOADED branch expands it
	 * instead. onCreate passes one day on a plain start and 0 when track info is being restored.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.action.LOAD", null, this, Audio331030_PlaylistManager.class);
		loadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331030_playlist.json");
		loadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	/**
	 * An empty TrackMetadata yields just the item title. Otherwise the song title follows after two
	 * line separators, and the status and listener figures fill the shoutcast section. Artist,
	 * album and year are always reset, so no value from an earlier item shows.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata info) {
		String details;
		// != compares references, so only null or the very object returned by
		// TrackMetadata.empty() counts as no metadata.
		if (info != null && info != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// For item title "Radio" and song title "Tune" the title is "Radio", two line
			// separators, then "Tune"; an empty song title leaves just "Radio".
			this.trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// A status of 0 picks the offline string and any other value the online one; the
			// listener counts and bitrate fill their format strings, one line each.
			details = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
					+ this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
					+ this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
					+ this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			this.trackTitle = item.title;
			details = "";
		}

		this.trackShoutcast = details;
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = item.description;
	}

	/**
	 * Clears the pending lookup at once but does the dialog work in a runnable posted to the
	 * handler, so views change on the handler's thread whichever thread calls this. The progress
	 * dialog 3 is removed before dialog 2 is filled and shown.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata info) {
		this.loadTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog also drops the cached dialog, so the next showDialog(3) builds
					// it anew and onPrepareDialog picks a fresh loader.
					Audio331030.this.removeDialog(3);
					Audio331030.this.fillTrackInfo(item, info);
					// Each new info opens scrolled to its top.
					Audio331030.this.trackInfoScrollY = 0;
					Audio331030.this.showingTrackInfo = true;
					Audio331030.this.showDialog(2);
					Audio331030.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The steps the track-info helpers (TrackInfoDownloadListener, TrackInfoLoadListener,
	 * ShowItemInfoTask) take on this screen: handleTrackMetadata hands a stream's status to
	 * showTrackInfo, resetTrackInfo forgets the finished lookup,
	 * scrollTrackInfoToTop opens the info at its top.
	 */
	void handleTrackMetadata(AudioItem item, TrackMetadata info) {
		this.showTrackInfo(item, info);
	}

	void resetTrackInfo() {
		this.loadTask = null;
		this.pendingItem = null;
	}

	void scrollTrackInfoToTop() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL tints the icon with activeColor and SHUFFLE with normalColor; SEQUENTIAL and any
	 * other value reset the drawable, while SHUFFLE keeps the current one.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton image = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int filterColour;
			switch (mode) {
				case SEQUENTIAL:
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColour = this.activeColor;
					break;
				case SHUFFLE:
					filterColour = this.normalColor;
					break;
				default:
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			image.setColorFilter(filterColour, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's copy, stores it under
	 * "PLAYLIST_MODE" for getShuffleMode, updates the icon and shows message when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service copy is reshuffled only when there is no screen playlist or hasSameOrder
			// reports a different order, so a copy already in the same order as the freshly
			// shuffled list keeps it.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode calls that follow read the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OFF shows the repeat drawable in activeColor, ONE_TRACK the repeat-one drawable in
	 * normalColor, and ALL_TRACKS the repeat drawable; the final setColorFilter below sets the
	 * tint the icon ends with.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView image = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (image != null) {
			int filterColour;
			switch (mode) {
				case OFF:
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColour = this.activeColor;
					break;
				case ONE_TRACK:
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColour = this.normalColor;
					break;
				case ALL_TRACKS:
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					filterColour = this.normalColor;
					break;
				default:
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			// This filter replaces any filter set inside the switch, so ALL_TRACKS ends tinted
			// with normalColor like ONE_TRACK.
			image.setColorFilter(filterColour, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through setRepeatMode rather than by editing its
	 * playlist; the value is stored under "REPEAT_MODE", which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument (-1 OK, -2
	 * Cancel); cancelListener covers dismissal with the back key.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause instead of play only when playing is true and the service plays this screen's
	 * playlist, so playback of another list leaves play visible; 8 is GONE and 0 VISIBLE.
	 */
	private void updatePlaybackButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingThisPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(0);
			} else {
				pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the path the service
	 * gives for that URI exists on disk.
	 */
	private boolean isCached(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null URI counts.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * First step for setting a sound when the app may not write system settings. After the user
	 * confirms, the system page for this package opens with request code 50; onActivityResult
	 * checks the permission again and continues with handleStoragePermission using the stored
	 * requestCode and itemIndex.
	 */
	private void handleWriteSettingsPermission(int requestCode, int itemIndex) {
		this.requestCode = requestCode;
		this.itemIndex = itemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						Audio331030.this.requestCode = -1;
						Audio331030.this.itemIndex = -1;
						break;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package: URI opens the settings page for this app's package.
						intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
						Audio331030.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio331030.this.requestCode = -1;
						Audio331030.this.itemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio331030.this.requestCode = -1;
				Audio331030.this.itemIndex = -1;
			}
		});
	}

	// Brings the service's playlist in line with a freshly loaded one.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until the service is bound and a list was actually loaded.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The callers have already set this.playlist to newPlaylist. If the service's list
				// isEqualTo it, the list is swapped with no index work. If not, and isSameAs also
				// fails, the service keeps its own list and nothing changes. Otherwise the current
				// index is carried over below.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is kept if it still points at the item the service
					// is playing. Otherwise the playing item is looked up in the new list, first
					// with indexOf and then by URI; if only an item with the same URI is found at
					// row 2, the new list's current index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that isValidIndex rejects, such as -1 from a failed lookup, leaves
					// the new list's own current index in place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied onto the new list so its rows show that
				// state.
				newPlaylist.playbackState = this.audioService.getState();
			}

			// Reached whenever the service is bound and newPlaylist is non-null, except after the
			// early return above, including when the service had no playlist.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast, so a quick second message replaces the text of the first rather than
	 * queueing another; 0 is LENGTH_SHORT.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means none was given: normalColor then comes from the text colour of the
	 * toolbar_theme attribute, and stays as it was if the theme has none. activeColor is derived
	 * from normalColor through getInactiveColor, or equals it without a toolbar theme. Controls
	 * and labels are tinted with normalColor, the shuffle and repeat indicators with activeColor.
	 */
	private void applyThemeColors(int colour) {
		int toolbarTheme;
		if (colour == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				colour = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.normalColor = colour;
			}
		} else {
			this.normalColor = colour;
		}

		this.activeColor = this.normalColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.normalColor);
		}

		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(this.normalColor);
		}

		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.normalColor);
		}

		ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.normalColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the row holds
	 * an item, that it is not a live stream, and for type 1 that the device has a phone; each
	 * failure shows a long toast and stops. On success SetRingtoneService is started with the
	 * item, the playlist folder and the type.
	 */
	private void setSoundFromItem(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem;
				if (playlist.isValidIndex(index)) {
					trackItem = playlist.getItem(index);
				} else {
					trackItem = null;
				}

				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// 1 is LENGTH_LONG. getTypeName throws for any type other than 1, 2 or 4,
						// so this path must only get those values.
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), 1).show();
						return;
					}

					// A ringtone needs telephony, so type 1 is refused on a device hasPhone
					// reports as having none.
					if (!this.hasPhone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						return;
					}

					// The ringtone receiver registered in onStart listens for this service's
					// RINGTONE_SET and ERROR actions.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, 1).show();
			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), 1).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the current index, then, when the adapter has an item at that row and the service is
	 * bound, hands the service this playlist and starts it with the play action and TRACK_INDEX.
	 * If the connection flag is not yet set it also binds, leaving the UI update to
	 * onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// Autoplay stays off as in the other hand-overs; the explicit play intent below is
			// what starts the track.
			audioService.setAutoPlay(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
			startService(service);
			// Clearing the cached view makes updatePlayerUi look the label up again and refill it
			// with the service's now-playing text.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Flag 1 is BIND_AUTO_CREATE, which creates the service if it is not running.
				bindService(service, serviceConnection, 1);
				return;
			}

			updatePlayerUi();
		}
	}

	/**
	 * Like setTotalTimeText, the label is looked up once and then reused.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Yields "audio_event", the lowercased "Audio" type name with a suffix.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the sound types setSoundFromItem uses to labels: 1 ringtone, 2 notification sound, 4
	 * alarm sound; any other value throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int label;
		if (type != 4) {
			switch (type) {
				case 1:
					label = R.string.ringtone;
					break;
				case 2:
					label = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			label = R.string.alarm_sound;
		}

		return this.getString(label);
	}

	/**
	 * statusText is recorded even when the label is missing, so the text is still saved and
	 * restored by onCreate.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (titleView == null) {
			titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the track arrays through the playlist manager, carrying the
	 * stored shuffle and repeat modes, asking it to save "Audio331030_playlist.json" after
	 * expanding, and starting the refresh progress. The result comes back as PLAYLIST_EXPANDED,
	 * whose handler stops that progress.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio331030_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio331030/playlist_810944_633959_331030";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();
		// The built playlist is registered with the manager before the EXPAND intent is started.
		Audio331030_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331030_track_files);
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331030_track_titles);
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331030_track_descriptions);
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331030_track_types);
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331030_playlist.json");
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * savePosition stored under "listIndex" (0 if none). On a fresh launch with a bound service it
	 * may start track 0 and then clears pendingRefresh.
	 */
	private void refreshList() {
		// Returns before anything when the list view is missing, leaving pendingRefresh for
		// onServiceConnected.
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio331030));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
			boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
			// && binds tighter than ||, so the test reads: service stopped, or service paused on a
			// playlist other than this one.
			if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
				this.playTrack(0);
			}

			this.pendingRefresh = false;
		}
	}

	/**
	 * A shared file named after AudioActivity holding the mode keys, separate from
	 * getPreferences(0), which holds this activity's list position; mode 0 is MODE_PRIVATE.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", 0);
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}

		// Enum.valueOf throws for an unknown name and never returns null, so these fallbacks run
		// only when the preferences object itself is null.
		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}

			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}

		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}

			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row for refreshList, plus the playlist's playback state and
	 * current index. onPause and the refresh action call it.
	 */
	private void savePosition() {
		if (this.layoutManager == null) {
			return;
		}

		// -1 comes back when no row is fully visible, for example in an empty list, and is stored
		// as 0.
		int firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPos == -1) {
			firstPos = 0;
		}

		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", firstPos);
				if (this.playlist != null) {
					edit.putString("playerState", this.playlist.playbackState.name());
					edit.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	/**
	 * Many UI updates hinge on this: the service must be bound and this screen's playlist must
	 * match the service's by isSameAs; a null service playlist is passed to isSameAs as it is.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Stops the timer and forces the label visible, since the last tick may have left it
	 * INVISIBLE; it does nothing before the label has been found.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(0);
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23, when writing system settings began to need the
	 * user's approval; earlier versions are treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * True unless the device reports PHONE_TYPE_NONE (0); a missing TelephonyManager counts as
	 * having a phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephony = (TelephonyManager) this.getSystemService("phone");
		return telephony == null || telephony.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh action into its progress view when the menu item exists; otherwise sets
	 * progressPending so onCreateOptionsMenu starts it once the item is created.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		} else {
			pending = true;
		}

		this.progressPending = pending;
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Also clears progressPending so a menu built later does not start the progress again.
	 */
	private void stopRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.progressPending = false;
	}

	/**
	 * Refreshes seek bar, labels and buttons from the service. Unless the service plays this
	 * screen's playlist the seek bar is disabled and the rest skipped. With a track, the bar's
	 * position and the time labels come from the service, -1 showing as 0:00, and the
	 * once-a-second loop starts while playing. A new seek listener is set on each call.
	 */
	private void updatePlayerUi() {
		// Looked up on each call rather than reused, as onStop clears the field.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}

		if (this.audioService == null || !this.isPlayingThisPlaylist()) {
			this.seekBar.setEnabled(false);
			return;
		}

		this.seekBar.setEnabled(true);
		if (this.audioService.hasTrack()) {
			// The range is the track duration, the same scale getPosition and seekTo use.
			this.seekBar.setMax(this.audioService.getDuration());
			// A null titleView marks the label as stale (playTrack and onStop clear it), so the
			// now-playing text is fetched again.
			if (this.titleView == null) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}

			String timeStr;
			int progress = this.audioService.getPosition();
			if (progress != -1) {
				this.seekBar.setProgress(progress);
				timeStr = TimeFormatter.format(progress);
			} else {
				this.seekBar.setProgress(0);
				timeStr = "0:00";
			}

			this.setCurrentTimeText(timeStr);
			int duration = this.audioService.getDuration();
			this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressRunnable, 1000L);
			}
		} else {
			this.seekBar.setProgress(0);
		}

		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser leaves out the setProgress calls this class makes itself; a drag seeks
				// the service only while it plays this playlist, but always moves the time label.
				if (fromUser && Audio331030.this.audioService != null) {
					if (Audio331030.this.isPlayingThisPlaylist()) {
						Audio331030.this.audioService.seekTo(progress);
					}

					Audio331030.this.setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		this.updatePlaybackButtons(this.audioService.isPlaying());
	}

	/**
	 * Registers this playlist with the manager through setCurrentPlaylist, then starts the SAVE
	 * action on "Audio331030_playlist.json", the same file name loadPlaylistFile and
	 * expandPlaylist use.
	 */
	private void savePlaylistToService() {
		Intent saveIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.action.SAVE", null, this, Audio331030_PlaylistManager.class);
		saveIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331030_playlist.json");
		Audio331030_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		this.playTrack(position);
		Audio331030.eventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row, both read back in
	 * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Rows
	 * outside the playlist get no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone, matching the check in setSoundFromItem.
			if (this.ringtoneAllowed && this.hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio331030_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the write-settings page opened by handleWriteSettingsPermission. The
	 * permission itself is checked again rather than resultCode; if granted the flow moves on to
	 * the storage step, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.requestCode != -1 && this.itemIndex != -1) {
					this.handleStoragePermission(this.requestCode, this.itemIndex);
				}
			} else {
				this.requestCode = -1;
				this.itemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the service this playlist and plays its current index, or 0 with no playlist;
	 * pause and stop go to the service when it is bound. Shuffle toggles between its two modes and
	 * repeat cycles through its three, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					service.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", trackIndex);
					service.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
					this.startService(service);
					Audio331030.eventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Skip buttons act on the service only when it plays this list; otherwise they
				// move this list's cursor with previous or advance(MANUAL) and redraw the rows
				// without starting playback.
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle follows the stored mode, not the playlist's field.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist row and the group id the action; an item id of -1 and unknown
	 * groups go to the superclass, every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int contextIndex = menuItem.getItemId();
		if (contextIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			case 1:
				if (this.ringtoneAllowed) {
					// Ringtone, notification and alarm share one flow under request codes 1, 2 and
					// 3, taking the write-settings path first when that permission is missing.
					if (this.canWriteSettings()) {
						this.handleStoragePermission(1, contextIndex);
					} else {
						this.handleWriteSettingsPermission(1, contextIndex);
					}
				}
				break;
			case 2:
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.handleStoragePermission(2, contextIndex);
					} else {
						this.handleWriteSettingsPermission(2, contextIndex);
					}
				}
				break;
			case 3:
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.handleStoragePermission(3, contextIndex);
					} else {
						this.handleWriteSettingsPermission(3, contextIndex);
					}
				}
				break;
			case 4:
				if (this.shareAllowed) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(contextIndex);
						if (item != null) {
							String itemInfo = this.buildNowPlayingText(item);
							String nowPlaying;
							// An empty text falls back to naming the app in the listening_to
							// string.
							if (itemInfo.length() == 0) {
								nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appIndex));
							} else {
								nowPlaying = itemInfo;
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(contextIndex);
					if (item != null) {
						item.type.isLiveStream();
						// pendingItem must be set before showDialog(3): onPrepareDialog reads it
						// to pick the loader, and shows a failure when it is null.
						this.pendingItem = item;
						this.showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download a cacheable item that is not a live stream, with the third
			// download argument and the AUTOPLAY extra true for 11 and false for 12; without a
			// bound cache service an intent carries the same request.
			case 11:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(contextIndex);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
							this.startService(downloadIntent);
						}

						Audio331030.eventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(contextIndex);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem item = this.playlist.getItem(contextIndex);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Both 14 and 15 play the chosen row.
			case 14:
			case 15:
				this.playTrack(contextIndex);
				Audio331030.eventName();
				this.getActivityTitleForAnalytics();
				break;
			// 16 pauses and 17 stops, but only when the row is the current track of the playlist
			// the service plays.
			case 16:
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextIndex)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextIndex)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// Rewinds a row: the current track of the played list seeks to 0 and its cache
			// progress is reset when the cache service is bound; any other row only has its cache
			// progress reset, which needs that service. Rows are redrawn only if something was
			// done.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean doRefresh = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextIndex)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(contextIndex), 0);
						}

						doRefresh = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(contextIndex), 0);
						doRefresh = true;
					}

					if (doRefresh) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// 19 deletes the cached file, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(contextIndex);
					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Wires the controls, then gets the playlist one of three ways: while the manager is already
	 * loading or expanding it waits for its broadcast; an expandable playlist is loaded from the
	 * saved file through the manager; otherwise the list is built straight from the array
	 * resources and shown. Saved state restores the info dialog fields, the title and the refresh
	 * flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio331030_activity_title);
		ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id.
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(8);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// setHasFixedSize lets RecyclerView skip relayouts of itself when only its rows change.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appIndex == -1) {
			this.appIndex = AppInfo.getAppId(this);
		}

		boolean restored = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// restored marks info to bring back, either a shown dialog or a pending lookup, which
			// makes the load below ask for max age 0 instead of one day.
			restored = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restored = true;
			}

			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a launch without saved state may autostart track 0.
		this.pendingRefresh = savedInstanceState == null;
		if (!Audio331030_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio331030_track_types, R.array.Audio331030_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is one day.
				this.loadPlaylistFile(!this.showingTrackInfo && !restored ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio331030/playlist_810944_633959_331030";
				Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio331030_track_files, R.array.Audio331030_track_titles, R.array.Audio331030_track_descriptions, R.array.Audio331030_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = this.getShuffleMode();
				trackBuilder.repeatMode = this.getRepeatMode();
				trackBuilder.className = this.getClass().getName();
				this.playlist = trackBuilder.build();
				this.refreshList();
			}
		} else {
			// While the manager is busy, a fresh launch still works out whether the refresh action
			// belongs in the menu; a restored one already read that from the bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio331030_track_types, R.array.Audio331030_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio331030_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info in an inflated view kept in trackInfoView; dialog 3 is an
	 * indeterminate progress dialog. The Activity caches created dialogs, so their contents and
	 * loaders are set in onPrepareDialog, which runs before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio331030.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio331030.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog getInfoDialog = new ProgressDialog(this);
				getInfoDialog.setMessage(this.getString(R.string.getting_track_info));
				getInfoDialog.setIndeterminate(true);
				getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// A cancel with a running loader stops it and removes the dialog, so the
						// next request builds a fresh one; with no loader nothing extra happens.
						if (Audio331030.this.loadTask != null) {
							Audio331030.this.loadTask.cancel(true);
							Audio331030.this.loadTask = null;
							Audio331030.this.pendingItem = null;
							Audio331030.this.removeDialog(3);
						}
					}
				});
				return getInfoDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Removes share unless shareMenuVisible and refresh unless needRefreshAction; when refresh
	 * stays, a progress request made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
				share.setShowAsAction(2);
				if (share != null) {
					share.setShowAsAction(2);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info loader with interruption allowed, drops the pending item and the
	 * service reference, and stops the blink timer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Refresh saves the list position and expands the playlist again. Repeat entries need a
	 * playlist; share builds its text below. The shuffle entries set handled to false, so after
	 * changing the mode the item still goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 1).show();
				handled = true;
				break;
			case R.id.refresh:
				this.savePosition();
				this.expandPlaylist();
				Audio331030.eventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			case R.id.share:
				String nowPlaying = "";
				// Share text prefers the service's now-playing text, unless it is the no_track
				// string, plus the URI for a remote item; with nothing playing it uses this list's
				// current item, and failing both the app name.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, title);
					}

					AudioItem item = this.audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}

						nowPlaying = nowPlaying + item.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appIndex));
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
				this.startActivity(shareIntent);
				handled = true;
				break;
			// message is null here, so no toast is shown.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePosition();
		this.retainingConfig = false;
	}

	/**
	 * For dialog 2 it fills the title, or track_has_no_title when empty, and shows the artist,
	 * album, year, shoutcast and description sections only when their text is non-empty, hiding
	 * heading, divider line and text together (8 is GONE, 0 VISIBLE). For dialog 3 it starts the
	 * loader suited to the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					String trackInfoHeading;
					if (this.trackTitle != null && this.trackTitle.length() > 0) {
						trackInfoHeading = this.trackTitle;
					} else {
						trackInfoHeading = this.getString(R.string.track_has_no_title);
					}

					text.setText(trackInfoHeading);
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView value = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each section below follows this same pattern; null and empty text both hide it.
				if (this.trackArtist == null || this.trackArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(8);
					}

					if (line != null) {
						line.setVisibility(8);
					}

					if (value != null) {
						value.setVisibility(8);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(0);
					}

					if (line != null) {
						line.setVisibility(0);
					}

					if (value != null) {
						value.setText(this.trackArtist);
						value.setVisibility(0);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				value = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(8);
					}

					if (line != null) {
						line.setVisibility(8);
					}

					if (value != null) {
						value.setVisibility(8);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(0);
					}

					if (line != null) {
						line.setVisibility(0);
					}

					if (value != null) {
						value.setText(this.trackAlbum);
						value.setVisibility(0);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				value = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackYear == null || this.trackYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(8);
					}

					if (line != null) {
						line.setVisibility(8);
					}

					if (value != null) {
						value.setVisibility(8);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(0);
					}

					if (line != null) {
						line.setVisibility(0);
					}

					if (value != null) {
						value.setText(this.trackYear);
						value.setVisibility(0);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				value = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(8);
					}

					if (line != null) {
						line.setVisibility(8);
					}

					if (value != null) {
						value.setVisibility(8);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(0);
					}

					if (line != null) {
						line.setVisibility(0);
					}

					if (value != null) {
						value.setText(this.trackShoutcast);
						value.setVisibility(0);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				value = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackDescription == null || this.trackDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(8);
					}

					if (line != null) {
						line.setVisibility(8);
					}

					if (value != null) {
						value.setVisibility(8);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(0);
					}

					if (line != null) {
						line.setVisibility(0);
					}

					if (value != null) {
						value.setText(this.trackDescription);
						value.setVisibility(0);
						// The scroll is posted so it runs after the dialog has laid out its
						// content; it happens only when a description is shown.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio331030.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Picks a loader for the pending item. Streams use Downloader, unless the URI
			// equals lastBadHtml, which shows empty info at once. Assets use AssetInfoTask on an
			// opened file descriptor, and anything else uses RemoteInfoTask.
			AudioItem pending = this.pendingItem;
			if (pending != null) {
				if (pending.type.isLiveStream()) {
					if (this.isNewBadHtml(pending.uri)) {
						this.pendingItem = pending;
						Downloader streamTask = new Downloader(new TrackInfoDownloadListener(this, pending));
						this.loadTask = streamTask;
						streamTask.execute(new String[] { pending.uri });
						return;
					}

					this.showTrackInfo(pending, TrackMetadata.empty());
					return;
				}

				this.pendingItem = pending;
				TrackInfoLoadListener callback = new TrackInfoLoadListener(this, pending);
				if (pending.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.loadTask = assetTask;
					try {
						String fileName = pending.uri;
						String folder = (this.playlist != null) ? this.playlist.folder : null;
						// Folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
						// folder, or no playlist yet, uses the URI alone.
						String fileSpec = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(fileSpec) });
						return;
					} catch (IOException e) {
						// An asset that cannot be opened is dropped as the pending lookup, and
						// ShowItemInfoTask for that item is posted to the handler.
						e.printStackTrace();
						this.loadTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new ShowItemInfoTask(this, pending));
						}
						return;
					}
				}

				RemoteInfoTask localTask = new RemoteInfoTask(callback);
				this.loadTask = localTask;
				localTask.execute(new String[] { pending.uri });
				return;
			}

			// With no pending item, for example after the info already arrived, the progress
			// dialog is removed on a later turn of the message loop rather than during its own
			// preparation, and the failure is told.
			if (this.handler != null) {
				this.handler.post(new UnableToGetInfoTask(this));
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuShuffle = menu.findItem(R.id.shuffle_mode);
		if (menuShuffle != null) {
			SubMenu shuffleMenu = menuShuffle.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeat = repeatMenu.getSubMenu();
			if (repeat != null) {
				int resID = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
					case ONE_TRACK:
						resID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatItem = repeat.findItem(resID);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes the storage step: codes 1, 2 and 3 run setSoundFromItem with types 1, 2 and 4 for
	 * the stored row when the first result is 0 (granted). An empty result array, as after an
	 * interrupted request, does nothing, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setSoundFromItem(this.itemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setSoundFromItem(this.itemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setSoundFromItem(this.itemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.requestCode = -1;
		this.itemIndex = -1;
	}

	/**
	 * A restarted screen with an expandable playlist acts on the manager's status: EXPANDED
	 * expands again, SAVED reloads the file with a one-day age, and any other status leaves the
	 * list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio331030_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that state is being kept across a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is stored only while the dialog is meant to show; otherwise the key is
		// absent and onCreate reads 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService with a START intent unless a bind is done or under way, then registers
	 * each of the three receivers once; onStop undoes both.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while the first connection is still pending.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent startIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.serviceConnection, 1);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// On a first start, with no service connected yet, this leaves the seek bar disabled until
		// onServiceConnected updates it.
		this.updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers and forgets the cached title and seek bar
	 * views so updatePlayerUi finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio331030_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistToService();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			// serviceBinding is cleared too, so the next onStart binds again.
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	/**
	 * A primary of -1 leaves the controls' background as it is; foreground goes to
	 * applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int foreground) {
		if (primary != -1) {
			this.toolbarColor = primary;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist with the stored modes, reconcile it with the service, redraw, and may hand it to
	 * the service. NOT_LOADED falls back to expanding; EXPANDED, and an ERROR whose status is
	 * ERROR_EXPANDING, end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean shareWithService = true;
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old list before this.playlist is replaced: false with no
				// service, or when the service holds a non-null playlist that differs from it.
				if (Audio331030.this.audioService == null
						|| Audio331030.this.audioService.getPlaylist() != null && !Audio331030.this.audioService.getPlaylist().isSameAs(Audio331030.this.playlist)) {
					shareWithService = false;
				}

				// The modes are read before the swap, so the new list takes the stored modes
				// rather than those it came with.
				Playlist.RepeatMode repeatMode = Audio331030.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio331030.this.getShuffleMode();
				Playlist loaded = Audio331030_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio331030.this.playlist = loaded;
					Audio331030.this.playlist.repeatMode = repeatMode;
					Audio331030.this.playlist.shuffleMode = shuffleMode;
					Audio331030.this.syncServicePlaylist(Audio331030.this.playlist);
					Audio331030.this.refreshList();
					Audio331030.this.updateModeIcons();
					Audio331030.this.savePlaylistToService();
					if (shareWithService) {
						// audioService is non-null here, because shareWithService is false
						// whenever it was null.
						Audio331030.this.audioService.setPlaylist(Audio331030.this.playlist);
						Audio331030.this.audioService.startPosition = 0;
					}

					Audio331030.this.updatePlayerUi();
					if (Audio331030.this.audioService != null && Audio331030.this.isPlayingThisPlaylist()
							&& Audio331030.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio331030.this.startBlinking();
					}
				}
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio331030.this.expandPlaylist();
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio331030.this.audioService == null
						|| Audio331030.this.audioService.getPlaylist() != null && !Audio331030.this.audioService.getPlaylist().isSameAs(Audio331030.this.playlist)) {
					shareWithService = false;
				}

				Playlist.RepeatMode repeatMode = Audio331030.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio331030.this.getShuffleMode();
				Playlist expanded = Audio331030_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio331030.this.playlist = expanded;
					Audio331030.this.playlist.repeatMode = repeatMode;
					Audio331030.this.playlist.shuffleMode = shuffleMode;
					Audio331030.this.syncServicePlaylist(Audio331030.this.playlist);
					Audio331030.this.refreshList();
					Audio331030.this.updateModeIcons();
					if (shareWithService) {
						Audio331030.this.audioService.setPlaylist(Audio331030.this.playlist);
						Audio331030.this.audioService.startPosition = 0;
					}
				}

				// Progress ends even when the manager had no playlist to give.
				Audio331030.this.stopRefreshProgress();
				return;
			}

			if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331030.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must name a PlaylistStatus constant, or valueOf throws.
				String status = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio331030.this.stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies AudioService broadcasts to the title, buttons, seek bar and rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked first for every action, so broadcasts about another playlist's playback
			// change nothing on this screen.
			if (!Audio331030.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
				intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant, or valueOf throws.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows the pause button and resets the position to 0:00 for
					// the new track.
					case Preparing:
						if (Audio331030.this.audioService != null) {
							Audio331030.this.setTrackTitle(Audio331030.this.audioService.getNowPlayingText());
						}

						Audio331030.this.updatePlaybackButtons(true);
						Audio331030.this.stopBlinking();
						if (Audio331030.this.seekBar != null) {
							Audio331030.this.seekBar.setProgress(0);
						}

						Audio331030.this.setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and clears the title unless it already shows
					// no_track.
					case Stopped:
						Audio331030.this.resetSeekBar();
						Audio331030.this.updatePlaybackButtons(false);
						Audio331030.this.stopBlinking();
						if (Audio331030.this.statusText != null
								&& !Audio331030.this.statusText.equals(Audio331030.this.getString(R.string.no_track))) {
							Audio331030.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio331030.this.updatePlayerUi();
						Audio331030.this.updatePlaybackButtons(true);
						Audio331030.this.stopBlinking();
						break;
					case Paused:
						Audio331030.this.updatePlaybackButtons(false);
						Audio331030.this.startBlinking();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so the current row shows its new
				// state.
				RecyclerView.Adapter adapter = Audio331030.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio331030.this.seekBar != null) {
					// SEEK_POSITION defaults to 0 when the extra is absent.
					int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
					Audio331030.this.seekBar.setProgress(position);
					Audio331030.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track; non-empty text is blanked while the
				// service is stopped and the title is not no_track, matching the Stopped branch
				// above.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Audio331030.this.audioService != null && Audio331030.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio331030.this.statusText != null
							&& !Audio331030.this.statusText.equals(Audio331030.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Audio331030.this.getString(R.string.no_track);
				}

				Audio331030.this.setTrackTitle(nowPlaying);
				return;
			}

			// TRACK_CHANGED is matched only to be passed over; ERROR puts a non-null message in
			// the title.
			if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio331030.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the player and the files on disk.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The screen whose playlist and services the task reads; it must be set before execute, as
		 * doInBackground dereferences it.
		 */
		Audio331030 activity;

		/**
		 * Runs off the UI thread, reading the playlist and both services. Known items marked
		 * cached are marked uncached when caching is off or the file is gone. With the player
		 * bound, queued items download when auto-download is on, items left PLAYING or STREAMING
		 * that are not the current one become STOPPED, and the current item takes STREAMING,
		 * PLAYING or PAUSED from the service. Returns whether any status changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked for each item, so the cancel in onStop ends the walk
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Marked uncached when caching is disabled or the file is missing
								// on disk.
								if (cacheItem.cached && !(storageAvailable && activity.isCached(uri))) {
									activity.audioCacheService.setCached(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A stopped service leaves the current item's cache state
										// as it was.
										continue;
									}

									newState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isKnown(uri) && activity.audioCacheService.getItem(uri).cached
									&& !(storageAvailable && activity.isCached(uri))) {
								activity.audioCacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the rows only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
