/*
 * Plays a list of audio tracks on one screen. The list is shown in a RecyclerView, and playback is
 * handed to AudioService, which the screen binds in onStart and unbinds in onStop. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Audio331037_PlaylistManager. That service is driven by intents, and its results come back as
 * broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver copies playback state into the
 * buttons, seek bar, time labels and title. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the local playlist and the service's playlist. A per-track
 * context menu can fetch track details into two managed dialogs, or, after a write-settings and
 * storage permission flow, pass the track to SetRingtoneService.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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

public class Audio331037 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Set only by onToolbarSwatchReady when it gets a real color, and then painted onto the music
	 * controls background.
	 */
	private int toolbarColor;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO
	 * shows the fetched details, and DIALOG_GETTING_TRACK_INFO is the spinner whose preparation
	 * starts the lookup.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Saved and restored under the key "LastBad7Html"; isDifferentFromLastBad compares a stream
	 * URI against it, and a match makes the lookup show empty metadata at once instead of
	 * downloading.
	 */
	volatile String lastBadHtml;
	/**
	 * The texts and scroll offset shown by DIALOG_TRACK_INFO; they are saved in
	 * onSaveInstanceState and read back in onCreate so the dialog can be refilled after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills
	 * the info view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog; onSaveInstanceState reads the scroll position of its scroll
	 * view.
	 */
	private View trackInfoView;
	/**
	 * The item whose details are being fetched: set by context-menu group 6 before the spinner is
	 * shown, and cleared once the result is shown or the lookup is cancelled. A saved non-null
	 * value makes onCreate treat a lookup as pending.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running lookup; the spinner's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Last text given to setTrackTitle, saved across recreation; the receivers compare it with the
	 * no_track string to decide whether to blank the title when playback stops.
	 */
	private String statusText;

	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays. It selects the
	 * manager-driven load path in onCreate and gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh creation with no saved state. Whichever of onServiceConnected and
	 * refreshList first sees both a playlist and a service may start track 0 and then clears it,
	 * so auto-start happens at most once per creation.
	 */
	private boolean initialLoadPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means not yet known; onCreate fills it from AppInfo.getAppId, and the share text uses it
	 * to look up the app name.
	 */
	int sourceId = -1;
	/**
	 * pendingPermissionRequest (menu request type 1, 2 or 3) and pendingTrackIndex carry the
	 * chosen track through the rationale dialog, the system permission prompt and the
	 * write-settings screen; -1 means nothing is pending, and every outcome resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list this screen shows. Manager broadcasts may replace it, and isSameAs against the
	 * service's playlist decides whether the playback controls apply to it.
	 */
	private Playlist playlist;
	private PlaylistLoadTask playlistLoadTask;
	/**
	 * The receiver fields are non-null only while registered: onStart creates and registers them
	 * when null, and onStop unregisters and nulls them, so each start registers once.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Views are found lazily by the setters; onStop drops titleView and seekBar, and playTrackAt
	 * drops titleView so that bindSeekBar reloads the title.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Reused by showToast so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	
	/**
	 * applyThemeColors overwrites activeColor when a toolbar theme attribute or a swatch text
	 * color is available, and it sets inactiveColor on every call.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBinding is set as soon as bindService is called so onStart does not bind twice before
	 * the connection arrives; serviceBound is set on connection. onStop resets both only when it
	 * actually unbinds.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * These flags gate the context-menu entries; with shareEnabled false, the share entry (group
	 * 4) is not offered.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Phase of the blink: each tick shows the time when it is true, hides it when it is false, and
	 * then flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Set by cacheConnection. The cache context-menu actions call it directly when present and
	 * otherwise send intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created with the activity, so the dialog work it posts runs on the main thread.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Reconciles the two playlists on connection. If the service has no list or an empty one,
		// it gets ours without auto-play. If it already holds the same list, its instance is
		// adopted so the screen and the service share one current index and state. A list from
		// another screen is left alone.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;

			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			bindSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(audioPlaylist)) {
						// Adopting the service's instance makes the adapter show the service's
						// current track and state rather than a separate copy.
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// On first creation, track 0 starts when the service is stopped, or when it is
				// paused on a different list; a paused copy of this same list stays paused.
				if (initialLoadPending) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(0);
					}
					initialLoadPending = false;
				}
			}

			// The indicators are re-read from preferences because the connection may arrive after
			// onCreate drew them.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The connection only keeps a reference and queues saving of the cache index file; on
		// disconnect the load task reference is dropped as well.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;

			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.queueSave("Audio331037_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoadTask = null;
		}
	};

	// Toggles the current time display on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressTicker = new Runnable() {
		// Reposts itself every 1000 ms only while the service is playing, so it stops by itself on
		// pause or stop; bindSeekBar starts it again. A position of -1 means no known position, so
		// the label shows 0:00.
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressTicker, 1000);
			}
		}
	};

	/**
	* This BroadcastReceiver intercepts the broadcast Intents sent by AudioService.
	*/
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each state change below sets the buttons, the blink and the seek bar together, so
			// the controls match the service's state after any broadcast.
			String action = intent.getAction();

			// Every broadcast is ignored unless the service's playlist is this screen's list, so
			// playback started from another screen does not drive these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
				intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState name, because Enum.valueOf throws for
				// any other string, including null.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the pause button early, stops any pause blink with the time left
				// visible, and resets progress to 0:00 for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					// onStop nulls seekBar, so a broadcast after a restart looks it up again
					// before resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it already shows the no_track text,
					// which is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					bindSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused is the only state that starts the blink; the other states stop it and
				// leave the time visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}

				// Rows are redrawn after any state change so the per-row playing indicators match
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// Position broadcasts move the seek bar and time label directly, apart from the
			// once-a-second ticker.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. A non-empty text that
				// arrives while stopped is blanked unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Playback is stopped, and we're being notified about an old song that had been playing
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			// Track changes need no handling here; the following STATE_CHANGED broadcasts update
			// the controls.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
				// A non-null error message takes the place of the track title; a missing message
				// leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the outcomes of the playlist manager service, which leaves its result in
		 * Audio331037_PlaylistManager.getCurrentPlaylist() before broadcasting.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// reprepare stays true when the service has no playlist or holds the same list,
				// and becomes false when there is no service or it plays a different list. For
				// example, a service playing another screen's list is not handed this one.
				boolean reprepare = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					reprepare = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The modes saved in preferences override the ones stored in the loaded list, so
				// the user's last choice wins over the file.
				Playlist newPlaylist = Audio331037_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					rebindPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// A loaded list is saved again here; the expand path does not save, because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					if (reprepare) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					bindSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

				return;
			}
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
				return;
			}
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean reprepare = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					reprepare = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio331037_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					rebindPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (reprepare) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is stopped even when the manager produced no playlist.
				stopRefreshAnimation();
				return;
			}
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses, only ERROR_EXPANDING changes anything: it stops the
				// refresh spinner. Load and save errors leave the screen unchanged.
				String statusName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
					case ERROR_LOADING:
						return;
					case ERROR_SAVING:
						return;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Brings the cache service's records in line with the playlist on a background thread. It
	 * clears cached flags whose files are gone, starts queued downloads when auto-download is on,
	 * and marks the state of the current track. It returns whether any record changed, and
	 * onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean updated = false;

			if (playlist == null || cacheService == null) {
				return new Boolean(updated);
			}

			boolean storageAvailable = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			if (audioService != null) {
				boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				// When another list is playing, AudioItem.empty() stands in as the current track,
				// so no item matches it and no item gets a new state.
				AudioItem currentTrack = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

				int itemCount = playlist.size();
				for (int i = 0; i < itemCount && !isCancelled(); i += 1) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String path = item.uri;
					boolean isCurrent = item.isSameAs(currentTrack);

					if (cacheService.isKnown(path)) {
						CacheItem cacheItem = cacheService.getItem(path);
						// A cached flag is cleared when caching is disabled or the file is no
						// longer on disk.
						if (cacheItem.cached && !(storageAvailable && isCachedFilePresent(path))) {
							cacheService.setCached(path, false);
							updated = true;
						}

						CacheItem.CacheState state = cacheItem.state;
						// Queued items download without auto-play (both flags false) only when
						// auto-download is on, the item is cacheable and it is not a live stream.
						if (autoDownload && state == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								cacheService.download(item.uri, false, false);
							}
						} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							// A PLAYING or STREAMING mark on any track other than the current one
							// of the playing list is stale and is reset to STOPPED.
							if (!playlistIsPlaying || !isCurrent) {
								cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
					}

					if (!playlistIsPlaying || !isCurrent) {
						continue;
					}

					CacheItem.CacheState newState;
					// The current track's state follows the service: playing and streaming gives
					// STREAMING, playing from a file gives PLAYING, paused gives PAUSED, and any
					// other state leaves the record untouched.
					if (audioService.isPlaying()) {
						if (audioService.isStreaming()) {
							newState = CacheItem.CacheState.STREAMING;
						} else {
							newState = CacheItem.CacheState.PLAYING;
						}
					} else if (audioService.isPaused()) {
						newState = CacheItem.CacheState.PAUSED;
					} else {
						continue;
					}

					cacheService.setStatus(path, newState);
					updated = true;
				}
			} else {
				// Without a bound audio service, only the missing-file check runs.
				int itemCount = playlist.size();
				for (int i = 0; i < itemCount && !isCancelled(); i += 1) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String path = item.uri;

					if (cacheService.isKnown(path) && cacheService.getItem(path).cached
							&& !(storageAvailable && isCachedFilePresent(path))) {
						cacheService.setCached(path, false);
						updated = true;
					}
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// A cancelled task, such as the one onStop cancels, does not touch the list.
			if (isCancelled()) {
				return;
			}

			if (updated && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isCachedFilePresent(String path) {
		// False for a null or empty path or when no cache service is bound; otherwise it checks
		// for a file at the path the cache service maps the URI to.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio331037_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The order matters: the controls stub is inflated before the buttons are looked up, and the
	 * RecyclerView and its layout manager exist before refreshList can fill them. Saved state is
	 * restored before the playlist path is chosen, because a pending track-info dialog changes the
	 * maximum age of the load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio331037_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id from its own root instead of being
			// given a new one.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			shuffleModeButton.setOnClickListener(this);
		}

		ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null) {
			repeatModeButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// An already known sourceId is kept.
		if (sourceId == -1) {
			sourceId = AppInfo.getAppId(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was open, or a lookup that was still pending, marks track info as
			// pending; this makes the load below pass a maximum age of 0.
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh creation, with no saved state, may auto-start track 0.
		initialLoadPending = savedInstanceState == null;

		// Check if the collection is already loading
		if (!Audio331037_PlaylistManager.isLoading(this)) {
			// If no load is already running: an expandable list goes through the manager service,
			// and a fixed list is built here and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio331037_track_types, R.array.Audio331037_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With no track info pending, the maximum age is DateUtils.DAY_IN_MILLIS,
				// 86,400,000 ms; with a dialog open or pending, 0 is passed as MAX_AGE_MILLISECS.
				long maxAge = 0;
				if (!showingTrackInfo && !trackInfoPending) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			} else {
				// The path must match the one used in expandPlaylist, so both ways of
				// building the list describe the same playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio331037/playlist_810944_633959_331037";
				// withResources builds the list from the files, titles, descriptions and types
				// arrays, which are expected to line up index by index.
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio331037_track_files, R.array.Audio331037_track_titles, R.array.Audio331037_track_descriptions, R.array.Audio331037_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// Set the status if this is a newly created activity, and not a restored one after a rotation
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio331037_track_types, R.array.Audio331037_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is already expanding, for example after a rotation, the spinner
			// resumes.
			if (Audio331037_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A listTextColor of -1 means the color is taken from the toolbar theme attribute when it
	 * resolves; any other value is used as given. The inactive color is derived from the active
	 * one through the themed context, or equals it when the attribute is missing. Transport
	 * controls and time labels get the active color, and shuffle and repeat start inactive until
	 * updateShuffleIndicator and updateRepeatIndicator recolor them.
	 */
	private void applyThemeColors(int listTextColor) {
		if (listTextColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				listTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				activeColor = listTextColor;
			}
		} else {
			activeColor = listTextColor;
		}

		inactiveColor = activeColor;
		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeColor);
		}
		TextView progressText = (TextView) findViewById(R.id.time_current);
		if (progressText != null) {
			progressText.setTextColor(activeColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView durationText = (TextView) findViewById(R.id.time_total);
		if (durationText != null) {
			durationText.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * The keys written here must match the ones onCreate reads. The track-info scroll offset is
	 * captured only while the info dialog is showing and its view exists.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
        	outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio331037_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Records the list scroll position and playback state every time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The bind intent carries the START action and a player type of 0.
			Intent serviceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		bindSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio331037_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

		// Null out references to views
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;

		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Request codes 1, 2 and 3 are the menu request types that applySoundWithPermission passed to
	 * requestPermissions, and they map to sound types 1, 2 and 4. A denied or empty result does
	 * nothing. The pending fields are cleared after any request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the result of the write-settings screen opened by requestSettingsPermission.
		// If writing is now allowed, the flow continues to the storage-permission step with the
		// remembered request; otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					applySoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each menu item's id is the track position, so onContextItemSelected can find the track.
	 * Groups: 6 track info, 1 ringtone (only on devices with telephony), 2 notification sound, 3
	 * alarm sound, 4 share. An empty slot still gets the sound entries under a generic header.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track position, with -1 passed to the base class; the group id selects
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int itemGroup = item.getGroupId();
		if (itemGroup == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// gettingTrackInfo must be set before showDialog, because onPrepareDialog for
					// the spinner reads it to start the lookup.
					gettingTrackInfo = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (itemGroup) {
		// Sound entries go straight to the storage-permission step when system settings may be
		// written, and otherwise ask the user to open the write-settings screen first.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(1, id);
				} else {
					requestSettingsPermission(1, id);
				}
			}
			return true;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(2, id);
				} else {
					requestSettingsPermission(2, id);
				}
			}
			return true;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(3, id);
				} else {
					requestSettingsPermission(3, id);
				}
			}
			return true;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String message = describeTrack(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, (Object) AppInfo.getAppName(this, sourceId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		// Group 11 downloads with auto-play and group 12 without, either through the bound cache
		// service or through a DOWNLOAD intent to AudioCacheService. Live streams and
		// non-cacheable items are skipped.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, false);
					} else {
						Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		case 13: {
			// Cancelling a download needs a bound cache service; without one the action is
			// consumed and nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
			}
		case 14:
		case 15:
			// Groups 14 and 15 both play the track at this position.
			playTrackAt(id);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause (16) and stop (17) act only when this list is the one playing and the position
			// is its current track.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
			return true;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
			return true;
		case 18: {
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				// Rewind: the current track of the playing list seeks to 0 and has its stored
				// progress reset; any other track only has its stored progress reset, which needs
				// the cache service. The list is redrawn when something changed.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
					}
					refresh = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(id), 0);
					refresh = true;
				}

				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
			}
		case 19: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					// Deletes the cached file through the bound cache service when there is one,
					// and otherwise through a DELETE intent.
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}

					Intent serviceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
					startService(serviceIntent);

					return true;
				}
			}
			return true;
			}
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds "title (details)" from whichever of artist, album and year are present, adds the URI
	 * for remote items, and falls back to the bare URI when there is no title. For example, title
	 * "Rain" with album "Storms" and year "2001" but no artist gives "Rain (Storms, 2001)". The
	 * result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String message = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					String details = title + " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum) {
							details += ", " + album;
						}
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveAlbum) {
						details += album;
						if (haveYear) {
							details += ", " + year;
						}
					} else {
						details += year;
					}
					title = details + ")";
				}

				if (audioItem.isRemote()) {
					message = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					message = title;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				message = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, (Object) message);
	}

	/**
	 * The pause button is shown, and play hidden, only when the caller says playing and the
	 * service is playing this list; in every other case play is shown, so exactly one of the two
	 * is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isCurrentPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Enabled only while the service plays this list. It then sets the maximum to the duration,
	 * restores position and total time, starts the ticker when playing and installs a listener
	 * that seeks on user drags.
	 */
	private void bindSeekBar() {
		// this is called when playback starts
		// and when the activity starts
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
		} else {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The title is loaded from the service only when no title view is cached, as after
				// onStop or playTrackAt.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				// An unknown duration of -1 shows as 0:00.
				setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// User drags always update the time label, but they seek only while this list
					// is the one playing.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The label is found on first use and cached; a missing view leaves the text unset.
	 */
	private void setCurrentTime(String currentTimeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeStr);
		}
	}

	private void setTotalTime(String totalTimeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeStr);
		}
	}

	private void setTrackTitle(String titleStr) {
		// statusText records every title, including an empty one, so it can be saved and restored
		// with the activity.
		statusText = titleStr;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleStr);
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens. SEQUENTIAL
	 * checks "shuffle off" and anything else checks "on"; repeat starts at "off" and moves to
	 * "all" or "single" for ALL_TRACKS and ONE_TRACK.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int selectedId;

		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(selectedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}


		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				selectedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}

				MenuItem menuItem = submenu.findItem(selectedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is kept only when shareMenuVisible is true. The refresh item is kept, and its
	 * reference stored, when needRefreshAction is true, and a spinner requested earlier starts now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Without a refresh item yet, the request is remembered in startProgressWhenReady; otherwise
	 * the item's action view is expanded and the request is cleared.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem == null) {
			startProgressWhenReady = true;
			return;
		}

		MenuItemCompat.expandActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
    protected void onUserLeaveHint() {
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * DIALOG_TRACK_INFO is built once around trackInfoView and refilled in onPrepareDialog; its OK
	 * button and cancel both clear showingTrackInfo. The spinner's cancel stops a running lookup
	 * and removes the dialog, so the next showDialog creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater li = LayoutInflater.from(this);
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			Dialog dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();

			return dialog;
			}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			return dialog;
			}
		default:
			return super.onCreateDialog(id);
		}
	}

    /**
     * For the info dialog, each section (heading, rule line and text) is shown only when its field
     * is non-empty, and the title falls back to the track_has_no_title string. For the spinner,
     * preparing the dialog starts the lookup that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
        	if (!showingTrackInfo || trackInfoView == null) {
        		return;
        	}

        	TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        	if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        	}

        	View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
                if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
            } else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
            } else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
            } else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout and restores the offset saved
					// before recreation, or the top after a new lookup.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
            } else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
        	// gettingTrackInfo can be null, for instance after a restore without an item. The
        	// dialog is then closed and the failure is told.
        	final AudioItem audioItem = gettingTrackInfo;
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Audio331037$19(this));
				}
				return;
			}

			// Live streams use Downloader unless their URI equals lastBadHtml, in which case empty
			// metadata is shown at once. Asset items read their asset file descriptor, and other
			// items use RemoteInfoTask.
			if (audioItem.type.isLiveStream()) {
				if (isDifferentFromLastBad(audioItem.uri)) {

					gettingTrackInfo = audioItem;

					Downloader task = new Downloader(new Audio331037$16(this, audioItem));

					trackInfoTask = task;
					task.execute(new String[] { audioItem.uri });
				} else {
					showTrackInfo(audioItem, TrackMetadata.empty());
				}
			} else {
				gettingTrackInfo = audioItem;

				Audio331037$17 listener2 = new Audio331037$17(this, audioItem);

				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener2);

					trackInfoTask = task;

					String name;
					try {
						name = audioItem.uri;

						// For example, folder "sounds" and URI "hen.mp3" open "sounds/hen.mp3"; a
						// null or empty folder leaves the URI as it is.
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							name = folder + "/" + name;
						}

						// openFd throws an IOException when the asset cannot be opened, which is
						// handled below.
						AssetFileDescriptor afd = getAssets().openFd(name);
						task.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						e.printStackTrace();

						// On a failed open, the task and pending item are dropped before the item's
						// own info is shown, so a cancel of the dialog finds nothing to stop.
						trackInfoTask = null;

						gettingTrackInfo = null;

						if (handler != null) {
							handler.post(new Audio331037$18(this, audioItem));
						}
					}
				} else {
					RemoteInfoTask task = new RemoteInfoTask(listener2);
					
					trackInfoTask = task;
					task.execute(new String[] { audioItem.uri });
				}
			}
        }
    }

	/**
	 * Clears the lookup state at once, then on the main thread removes the spinner, fills the info
	 * fields and shows DIALOG_TRACK_INFO.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo) {
		trackInfoTask = null;

		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The empty result is compared by identity with TrackMetadata.empty(). Anything
					// else is treated as real stream metadata.
					if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");

						// For example, item "Radio One" with song "Track X" gives "Radio One", a
						// blank line, then "Track X"; an empty song title leaves just the item
						// title.
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSep + lineSep + trackInfo.getSongTitle() : audioItem.title;

						trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;

						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked, so only title, stream status and
					// description sections can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The steps the track-info helpers (Audio331037$16 to $19) take on this screen:
	 * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
	 * finished lookup, scrollTrackInfoToTop opens the info at its top.
	 */
	void handleTrackMetadata(AudioItem audioItem, TrackMetadata trackInfo) {
		// Passes a finished lookup's metadata on unchanged; showTrackInfo does the clean-up and
		// the main-thread work.
		showTrackInfo(audioItem, trackInfo);
	}

	void resetTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	void scrollTrackInfoToTop() {
		trackInfoScrollY = 0;
	}

    /**
     * True only for a non-null path that differs from lastBadHtml; a null path gives false. While
     * lastBadHtml is null, any non-null path counts as different.
     */
    private boolean isDifferentFromLastBad(String path) {
    	boolean log;
    	if (path != null) {
    		if (!path.equals(lastBadHtml)) {
    			log = true;
    		} else {
    			log = false;
    		}
    	} else {
    		log = false;
    	}
    	return log;
    }

	/**
	 * handled decides whether the base class also sees the item. The shuffle cases leave it false,
	 * so the base class gets them too. The repeat cases set it only when a playlist exists, and
	 * goto_current_track only shows a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
			break;
		case R.id.share:
			handled = true;

			// Share text comes from the service's now-playing text plus the URI of a remote item.
			// Without a track it comes from describeTrack on this list's current item, and as a
			// last resort from the app name.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, (Object) title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
			} else if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, (Object) AppInfo.getAppName(this, sourceId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			break;
		case R.id.refresh: {
			handled = true;

			// The list position is saved before the rebuild so refreshList can scroll back to it.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
			}
		}

		// Returns true when the item was handled here or by the base class.
		if (!handled && !super.onOptionsItemSelected(item)) {
			return false;
		}

		return true;
	}

	/**
	 * The local list is reshuffled when SHUFFLE is chosen. The service's list is shuffled again
	 * only when hasSameOrder says it does not already match the local order. The mode is then
	 * written synchronously under "PLAYLIST_MODE".
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = audioService != null? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (audioPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioPlaylist.hasSameOrder(playlist)) {
						audioPlaylist.shuffle();
					}
				} else {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service, the local list and the indicator, then commits it under
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it inactive, and SHUFFLE keeps the icon and tints it
	 * active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int newColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				newColor = inactiveColor;
				break;
			case SHUFFLE:
				newColor = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, with
	 * OFF tinted inactive and ALL_TRACKS active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			int newColor;
			switch (repeatMode) {
			case OFF:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				newColor = inactiveColor;
				break;
			case ONE_TRACK:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				newColor = activeColor;
				break;
			case ALL_TRACKS:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				newColor = activeColor;
				break;
			default:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatImageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Both buttons report to onOkListener, with which set to BUTTON_POSITIVE or BUTTON_NEGATIVE so
	 * the callers can tell them apart; dismissing the dialog goes to onCancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkListener)
				.setNegativeButton(android.R.string.cancel, onOkListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Play hands this list to the service and plays its current index, or 0 without a list.
	 * Previous and next go to the service only while this list is playing; otherwise they move the
	 * local cursor and redraw. Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
	 * OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				this.startService(intent);
		 	} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * One named preferences file holds the shuffle and repeat modes; the list position is kept
	 * separately in the activity's own preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored string must be a ShuffleMode name, and SEQUENTIAL is the default when nothing is
	 * stored. Without preferences the mode falls back to the local list, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * Same lookup as loadShuffleMode, with OFF as the default and final fallback.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * The list is handed over through the manager's static slot before the SAVE intent names the
	 * file to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.action.SAVE", null, this, Audio331037_PlaylistManager.class);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331037_playlist.json");

		Audio331037_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) saved as 0, together with the
	 * playback state name and current index; refreshList reads "listIndex" to scroll back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
    public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
    }

	/**
	 * Without a TelephonyManager the device is assumed to have telephony; a phone type of
	 * PHONE_TYPE_NONE means it does not.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the manager service to load the saved list file if it is no older than maxAgeMillis;
	 * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.action.LOAD", null, this, Audio331037_PlaylistManager.class);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331037_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll row and, on first creation with a service bound, applies the same auto-start rule as
	 * onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
		    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331037));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (initialLoadPending && playlist != null && audioService != null) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrackAt(0);
			}
			initialLoadPending = false;
		}
	}

	/**
	 * Remembers the request, then makes sure the external-storage write permission is granted. A
	 * rationale dialog or the system prompt continues in onRequestPermissionsResult, with the
	 * request type as the request code. When the permission is already held, the sound is set at
	 * once.
	 */
	private void applySoundWithPermission(int requestType, int position) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The remembered request type is used as the request code so
								// onRequestPermissionsResult can map it to a sound type.
								ActivityCompat.requestPermissions(Audio331037.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
			return;
		}

		// Request types 1, 2 and 3 map to ringtone types 1, 2 and 4
		switch (requestType) {
		case 1:
			setTrackAsSound(position, 1);
			break;
		case 2:
			setTrackAsSound(position, 2);
			break;
		case 3:
			setTrackAsSound(position, 4);
			break;
		default:
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need and, on OK, opens the system screen that lets this package write settings;
	 * the result returns to onActivityResult with code 50.
	 */
	private void requestSettingsPermission(int requestType, int position) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
    			public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Below API 23 (M) there is no runtime check for writing system settings, so the answer is
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Refuses with a toast when external storage is not mounted, when there is no playlist or
	 * valid item, for live streams, and for ringtones on devices without telephony. Otherwise it
	 * passes the item, folder and sound type to SetRingtoneService.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		String extStorageState = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && ringtoneType == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", audioItem);
			serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(serviceIntent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only sound types 1, 2 and 4 are valid; any other value throws. Callers turn menu request
	 * type 3 into 4 first.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Moves the list cursor, then needs both an adapter item and a bound service; without a
	 * service it only moves the cursor. The play intent starts the chosen index, and it is also
	 * used to bind when no connection exists yet.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", position);
				startService(intent);

				titleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					bindSeekBar();
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty list built with the same path and modes as the resource
	 * path. The manager then rebuilds it from the resource arrays and saves it afterwards. The
	 * spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		// The path and modes match the list built directly in onCreate, so both ways of building
		// describe the same playlist.
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331037.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331037_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio331037/playlist_810944_633959_331037";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();

		// The seed list must be in the manager's static slot before the EXPAND intent starts the
		// service.
		Audio331037_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331037_track_files);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331037_track_titles);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331037_track_descriptions);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331037_track_types);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331037_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	// Hands the new playlist to the service, keeping the current track position when the service plays the same list
	private void rebindPlaylist(Playlist boundPlaylist) {
		// When the service holds a list other than this.playlist but the same one as
		// boundPlaylist, its current track is carried over: first by its current index, and when
		// that no longer points at the service's item, by searching for the item, then for its
		// URI. For example, a track at index 3 that moved to 5 becomes current index 5. A
		// different list makes the method return without handing anything over.
		if (audioService != null && boundPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(boundPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = boundPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = boundPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (boundPlaylist.isValidIndex(index)) {
						boundPlaylist.setCurrentIndex(index);
					}
				}
				boundPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(boundPlaylist);
			audioService.startPosition = 0;
		}
	}
}
