/*
 * Runs an audio playlist screen. It builds the playlist from resource arrays or asks a
 * playlist-manager service to load or expand it, shows it in a RecyclerView, and sends play,
 * pause, seek, shuffle and repeat commands to a bound AudioService, mostly as startService intents
 * built from the service's action strings. onStart binds the service and registers broadcast
 * receivers. Service broadcasts then drive the seek bar, time labels, title and play/pause
 * buttons, and playlist-manager broadcasts replace currentPlaylist and hand it back to the
 * service. Long-press menu choices set ringtones after a permission chain, share tracks, open
 * track-info dialogs and drive an AudioCacheService. onStop undoes what onStart set up.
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
 * Serves as its own click listener for the player buttons, its own row-click listener and its own
 * row context-menu listener. refreshList passes this instance three times to the PlaylistAdapter.
 */
public class Audio331025 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Dialog ids and request codes
	
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs. showDialog passes them to onCreateDialog once and to
	 * onPrepareDialog on each showing.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings.
	 * onActivityResult matches on it to continue a pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	// Context menu groups
	
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Each menu item's group id picks the action and its item id holds the playlist position. The
	 * ringtone, notification and alarm group ids (1, 2, 3) are also used as permission request
	 * codes, so onRequestPermissionsResult switches on these same constants.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_FOR_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_W_SPINNER = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;
	
	// Ringtone types passed to SetRingtoneService
	
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Values sent to SetRingtoneService as the RINGTONE_TYPE extra. getTypeLabel maps exactly
	 * these three (1, 2, 4) to display labels and throws for anything else.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// Application
	
	int appId = -1;
	
	// Controlling medium for audio service.
	
	private PlayerType playerType = PlayerType.STREAM;
	
	// Pending context menu request
	
	private int pendingType = -1;
	/**
	 * Together with pendingType, remembers which ringtone action and which row to finish after a
	 * permission dialog or the settings screen returns. -1 means nothing is pending, and each
	 * decline, cancel or completion path resets both to -1.
	 */
	private int pendingPosition = -1;

	/**
	 * Static, so every instance of this screen shares one helper. It is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	private static boolean enabled = true;
	
	private Toast toast = null;
	
	/**
	 * Both start as a fixed translucent white and are replaced by applyThemeColors. primaryColor
	 * tints active controls, and indicatorColor tints shuffle and repeat while they are off.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	private int controlsBackgroundColor;

	// Audio Service
	
	private AudioService audioService;
	
	// Set at startup and to tell when the audio service is bound.
	
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before onServiceConnected does not
	 * bind again. onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	// Audio Cache Service
	
	private AudioCacheService audioCacheService;
	
	private boolean cacheBound;

	// Time labels and seek bar
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	// Playlist
	
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state, that is, on a fresh launch. It gates the
	 * one-time auto-play of track 0.
	 */
	private boolean initialLoadPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedForConfig;

	private PlaylistLoadTask playlistLoadTask;
	
	private Playlist currentPlaylist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Various receivers
	
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// Context menu options
	
	private boolean notificationAllowed = true;
	private boolean ringtoneAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	
	private boolean shareVisible = false;
	private int displayRotation = -1;
	
	// Track info
	
	boolean showingTrackInfo;
	
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	AudioItem gettingTrackInfo;
	private View trackInfoView;
	TrackInfoTask infoTask;
	
	/**
	 * differsFromLast returns false for a uri equal to this value, which makes a live-stream info
	 * request skip the download. It is carried across recreation under the "LastBad7Html" bundle
	 * key.
	 */
	volatile String lastBad7Html;
	
	// Refresh action item 
	private boolean needRefreshAction; // True if the refresh action item is needed, eg. the playlist is expandable
	private boolean refreshInProgress; // True if the refresh animation should start once the action item is available
	/**
	 * Null whenever the inflated menu has no refresh action. startRefreshAnimation then only
	 * records refreshInProgress, and onCreateOptionsMenu starts the animation once the item
	 * exists.
	 */
	private MenuItem refreshItem;
	
	// Player controls
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Mirrors the last text given to setTrackTitle, even when no title view was found. It is saved
	 * in the bundle and compared with the no_track string to decide whether a stopped state clears
	 * the title.
	 */
	private String statusText;

	// Cache sync
	
	private CacheSyncTask cacheSyncTask = null;

	// Blinks the current time while playback is paused.
	
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Runs on each BlinkTimer tick and applies the current blinkVisible value before flipping
		// it, so the time label alternates between visible and invisible while paused.
		// stopBlinking forces the label back to visible.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	}
	);

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Reschedules itself on the seek bar every 1000 ms only while the service reports isPlaying,
	 * so the loop ends on its own after a pause or stop. updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					
					// A position of -1 means the service has none, and the label then shows "0:00"
					// instead of a formatted time.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when the connection to the service is established.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder returned by AudioService is assumed to be a ServiceBinder whose
			// serviceReference holds the service instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			
			serviceBound = true;
			
			// Update play/pause and seek information now in case Activity is restored.
			
			updateSeekBar();
			
			// A restored screen may reconnect to a service that was paused earlier, and no
			// STATE_CHANGED broadcast would then restart the blinking.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			// When the service already holds a non-empty playlist that isSameAs ours, its instance
			// is adopted so the list shows the service's current index and state. When it holds
			// nothing, ours is handed over. A non-empty, different playlist in the service is left
			// as it is.
			if (currentPlaylist != null && audioService != null) {
				Playlist svcpl = audioService.getPlaylist();
				
				if (svcpl != null && svcpl.size() != 0) {
					// Reconcile resumed Activity playlist with audio service playlist.
					
					if (currentPlaylist.isSameAs(svcpl)) {
						// Use the playlist from the audio service.
						
						currentPlaylist = svcpl;
						
						// Every setPlaylist or adoption in this class is followed by this same
						// pair of resets before any play command is sent.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcpl);
						}
					}
				}
				else {
					// Set playlist from the Activity.  
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				
				// initialLoadPending is only true after a fresh launch. Here the first track
				// starts under the same auto-play conditions as in refreshList. Whichever runs
				// first with both a playlist and a service clears the flag.
				if (initialLoadPending) {
					boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
					initialLoadPending = false;
				}
			}
			
			// Runs after the playlist reconcile so the shuffle and repeat icons match the stored
			// modes, whichever playlist won.
			updateIndicators();
		}

		// Called when the connection to the service is disconnected.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection to the service is established.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same ServiceBinder pattern as the player connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			
			cacheBound = true;
			
			// Each time the cache service connects it is asked to queue a save under this file
			// name.
			audioCacheService.queueSave("Audio331025_cache.dat");
		}
	
		// Called when the connection to the service is disconnected.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			
			// Losing the cache service also drops the playlistLoadTask reference.
			playlistLoadTask = null;
		}
	};
	
	// Static Methods

	private static String getEventName() {
		// "Audio".toLowerCase() gives "audio", so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	// Class methods
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Every broadcast is ignored unless the service's playlist isSameAs currentPlaylist,
			// so playback of another playlist leaves these controls untouched.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
				intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
				
				// PlaybackState.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is being prepared. The title is taken from the service, the
					// pause button is shown, and the bar and label are zeroed before any
					// POSITION_CHANGED broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
						
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// The no_track text is kept so the user still sees why nothing plays. Any
						// other title is blanked on stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
						
					default:
						break;
				}
				
				// Every handled state change redraws all rows so per-row play state in the adapter
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String str = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
					
				// An empty or missing text becomes no_track. A real text is blanked when the
				// service is stopped and the title is not already no_track, which matches the
				// STATE_CHANGED Stopped rule.
				if (str == null || str.length() == 0) {
					str = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped 
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					
					// Playback is stopped, so the now playing text is cleared.
					
					str = "";
				}

				setTrackTitle(str);
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
				
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before currentPlaylist is replaced. It is true when the service has
				// no playlist or is using one that isSameAs the old list, and only then is the new
				// list pushed again below.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
				
				// Modes are read from preferences and written onto the newly loaded playlist, so a
				// file loaded from disk cannot override the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist playlist = Audio331025_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					currentPlaylist = playlist;
					
					currentPlaylist.repeatMode = repeatMode;  
					currentPlaylist.shuffleMode = shuffleMode;
					
					// Order matters: the service is synced first so refreshList's auto-play check
					// sees the new playlist, then the list, icons and saved file are updated.
					syncServicePlaylist(currentPlaylist);
					
					// Notify the adapter with the playlist regardless of which one is in use by the playback service.
					
					refreshList();
					updateIndicators();
					savePlaylist();
						
					// Re-set the playlist for the player and keep playing if necessary.
					
					if (playing) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					
					updateSeekBar();
					
					// Start blinking if paused.
					
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored playlist to load, a fresh one is built from resources and
				// expanded.
				expandPlaylist();
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Same steps as PLAYLIST_LOADED without savePlaylist, because expandPlaylist
				// already asks the manager to save after expanding. The refresh animation stops
				// even when no playlist came back.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist playlist = Audio331025_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					currentPlaylist = playlist;
					
					currentPlaylist.repeatMode = repeatMode;  
					currentPlaylist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(currentPlaylist);
						
					// Notify the adapter with the playlist regardless of which one is in use by the playback service.
					
					refreshList();
					updateIndicators();
						
					// Re-set the playlist for the player and keep playing if necessary.
					
					if (playing) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String statusStr;
				
				if ((statusStr = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS")) != null) {
					
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					
					switch (status) {
						case ERROR_EXPANDING:
							// An expand that fails sends ERROR instead of PLAYLIST_EXPANDED, so
							// the refresh action is collapsed here too.
							stopRefreshAnimation();
							break;
						
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver  {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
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
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored, so playTrack only
		// sees row indexes.
		if (position < 0) {
			return;
		}
		
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Only valid rows get a menu. Each added item stores the row position as its item id for
		// onContextItemSelected, and the track-info entry appears only when the row has an item.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem listItem = currentPlaylist.getItem(position);
			
			if (listItem != null) {
				menu.setHeaderTitle(listItem.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry needs telephony. hasPhoneService is false only when a
			// TelephonyManager exists and reports PHONE_TYPE_NONE.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio331025_activity_title);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				
				// Kept in a field because the dialog is created once and then filled by
				// onPrepareDialog each time it is shown, and onSaveInstanceState reads its scroll
				// position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both the OK button and a cancel clear showingTrackInfo, so a later
						// recreation does not reopen the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd;
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling stops the lookup and removes the dialog, so the next showDialog
					// builds a new one and onPrepareDialog starts a fresh request. Nothing happens
					// when no task is held.
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return pd;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Filled only while showingTrackInfo is true. showTrackInfo sets it just before
			// showDialog, and onCreate restores it from the bundle.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title falls back to track_has_no_title instead of a blank
					// header.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// The artist, album, year, shoutcast and description sections follow one rule:
				// heading, divider line and text are shown together only when the value is
				// non-empty, and otherwise all three are GONE so no empty section leaves a gap.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text); 
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text); 

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text); 

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text); 

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text); 

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Restore scroll position.
						
						final Audio331025 self = this;
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's views are laid out,
							// because scrolling an unmeasured ScrollView has no room to move. The
							// value comes from trackInfoScrollY, which is 0 for a new lookup or a
							// saved offset after recreation.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, self.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			
			// Preparing the progress dialog starts the lookup for gettingTrackInfo. Live streams
			// use a Downloader, assets use an AssetInfoTask over an opened file descriptor, and
			// anything else uses a RemoteInfoTask. Each task is held in infoTask so the cancel
			// listener can stop it.
			final AudioItem trackInfo = gettingTrackInfo;
			
			if (trackInfo != null) {
				
				if (trackInfo.type.isLiveStream()) {
					
					// If this is a Shoutcast stream URI then get metadata.
					
					if (differsFromLast(trackInfo.uri)) {
						gettingTrackInfo = trackInfo;
						
						Downloader task = new Downloader(new Audio331025$16(this, trackInfo));
						infoTask = task;
						task.execute(new String[] { trackInfo.uri });
						return;
					}
					
					showTrackInfo(trackInfo, TrackMetadata.empty());
					return;
				}
				
				gettingTrackInfo = trackInfo;
				
				final Audio331025$17 listener = new Audio331025$17(this, trackInfo);
				
				if (trackInfo.isAsset()) {	// Asset resource
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;

					try {
						// If there's a folder then prepend it to the file name.
						
						String assetName = trackInfo.uri;
						String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
						
						// For folder "music" and uri "a.mp3" the path is "music/a.mp3". A null or
						// empty folder leaves just "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
						
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor, which lands in the catch below.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} 
					catch (IOException e) {
						e.printStackTrace();
						
						// The lookup state is cleared before the posted step runs, so the cancel
						// listener no longer sees a running task.
						infoTask = null;
						gettingTrackInfo = null;
						
						if (handler != null) {
							handler.post(new Audio331025$18(this, trackInfo));
						}
						return;
					}
				}
				
				RemoteInfoTask task = new RemoteInfoTask(listener);
				infoTask = task;
				task.execute(new String[] { trackInfo.uri });
				return;
			}
			
			// Nothing to look up, so the progress dialog is removed, and the failure told, on the
			// next loop pass rather than from inside its own prepare call.
			if (handler != null) {
				handler.post(new Audio331025$19(this));
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio331025_activity_title);

		// Inflate the player controls.
		
		ViewStub playerControlVS = (ViewStub) findViewById(R.id.music_controls);
		if (playerControlVS != null) {
			
			playerControlVS.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file instead of taking
			// one from the stub.
			playerControlVS.setInflatedId(ViewStub.NO_ID);
			
			if (playerControlVS.inflate() == null) {
				playerControlVS.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only when not already cached. updatePlayPauseButtons uses the
		// same lazy lookup.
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
		
		ImageButton prevButton;
		prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton;
		nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
	
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
	
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is dereferenced without a null check here and in several handlers, so the
		// audio_main layout must contain the recycler id.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appId == -1) {
			appId = AppInfo.getAppId(this);
		}

		boolean haveInfo;
		
		if (savedInstanceState != null) {
			// haveInfo ends up true when the info dialog was showing or a lookup was in progress
			// at save time. That choice makes the playlist load below use a max age of 0.
			haveInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			showingTrackInfo = haveInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				haveInfo = true;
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
				// setTrackTitle both restores statusText and puts it back in the title view.
				setTrackTitle(statusText);
			}
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			haveInfo = false;
		}

		// initialLoadPending is false after any recreation, so rotating the screen never starts
		// track 0 again.
		initialLoadPending = savedInstanceState == null;
		
		// When the manager is already loading or expanding, for example after a rotation, no
		// second request is sent. Its broadcast fills the list instead.
		if (!Audio331025_PlaylistManager.isLoadingOrExpanding(this)) {
			
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio331025_track_types, R.array.Audio331025_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is passed to the manager as
				// MAX_AGE_MILLISECS.
				long maxAge = showingTrackInfo || haveInfo ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else {
				// Build the playlist.
				
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio331025/playlist_810944_633959_331025";
				
				Playlist.PlaylistExpander ep = expander.withResources(this, 
						R.array.Audio331025_track_files, R.array.Audio331025_track_titles, 
						R.array.Audio331025_track_descriptions, R.array.Audio331025_track_types);
				ep.expandMode = Playlist.ExpandMode.AUTOMATIC;
				ep.shuffleMode = getShuffleMode();
				ep.repeatMode = getRepeatMode();
				ep.className = getClass().getName();
				
				currentPlaylist = ep.build();
				
				refreshList();
			}
		}
		else {
		
			// While the manager is busy, a fresh launch works out expandability itself. A restored
			// launch keeps the values read from the bundle above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio331025_track_types, R.array.Audio331025_track_files);
			}
			
			if (Audio331025_PlaylistManager.isExpanding(this)) {
				// Before the menu exists this only sets refreshInProgress, and onCreateOptionsMenu
				// then starts the animation.
				startRefreshAnimation();
			}
		}
		
		// Respond to volume keys as music volume
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
		// Initiate ad loading.
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}
		
		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Set up Share action
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
			
		// refreshItem stays null when the playlist needs no refresh action, which turns the
		// refresh animation calls into flag changes only.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
			
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		switch (item.getItemId()) {
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
				
			// The shuffle cases leave handled false, so the item also goes to
			// super.onOptionsItemSelected and the return value comes from there.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices count as handled only when a playlist exists. Otherwise they fall
				// through to super.
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {	
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {	
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The list position is saved first, because the expanded playlist arrives later
				// through refreshList, which scrolls back to the saved index.
				savePosition();
				expandPlaylist();
			
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;				
			case R.id.share: {
				String shareString = "";
				
				// The share text is the service's now-playing title unless it is empty or
				// no_track, with a space and the uri added for a remote current item. Without a
				// track in the service, the playlist's current item is used through
				// buildTrackLabel. The app-name text is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isRemote()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}

						shareString += currentItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					shareString = buildTrackLabel(currentPlaylist.getCurrentItem());
				}
				
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);
				
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					// The stop intent is addressed to the service's own class with its own stop
					// action string.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				handled = true;
				break;
		}
		
		if (!handled) {
			// Unhandled items go to super, whose result becomes this method's result.
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Change shuffle mode to match current setting.
		
		MenuItem shuffle;
		SubMenu submenu;
		
		shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			submenu = shuffle.getSubMenu();
			if (submenu != null) {
				MenuItem option;
				
				// Exactly one shuffle option is checked: off for SEQUENTIAL, on for any other
				// mode.
				option = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}
		
		// Change repeat mode to match current setting.
		
		MenuItem repeat;
		
		repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			submenu = repeat.getSubMenu();
			if (submenu != null) {
				MenuItem option;
				Playlist.RepeatMode mode;
				
				mode = getRepeatMode();
				
				// Starts at the off option, so a mode other than ONE_TRACK or ALL_TRACKS checks
				// "off".
				int curresID = R.id.repeat_mode_off;
				
				switch (mode) {
					case ONE_TRACK:
						curresID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						curresID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				option = submenu.findItem(curresID);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request codes are the context-menu group ids that requestStoragePermission passed to
			// requestPermissions. On a grant the ringtone action continues for pendingPosition,
			// and a denial or empty result only drops it.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Pending state is cleared after every result, including request codes handed to super.
		pendingType = -1;
		pendingPosition = -1;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		
		// Item id -1 carries no row, so the item goes to super.
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
			if (currentPlaylist != null) {
				AudioItem listItem = currentPlaylist.getItem(itemIndex);
				
				if (listItem != null) {
					listItem.type.isLiveStream();
					
					// showDialog causes onPrepareDialog to start the lookup for this item, so
					// gettingTrackInfo must be set first.
					gettingTrackInfo = listItem;
		
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			
			return true;
		}
		
		boolean tracked = false;
		Intent shareIntent = null;
		
		switch (groupId) {
			// Ringtone, notification and alarm share one chain: on API 23 and later the
			// write-settings permission is checked first, then storage permission, then
			// setAsRingtone. Each step records the pending type and row.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, itemIndex);
					}
					else {
						requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, itemIndex);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION, itemIndex);
					}
					else {
						requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, itemIndex);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(CONTEXT_MENU_GROUP_ALARM, itemIndex);
					}
					else {
						requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, itemIndex);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed) {
					if (currentPlaylist != null) {
						AudioItem listItem = currentPlaylist.getItem(itemIndex);
						
						if (listItem != null) {
							String shareString = buildTrackLabel(listItem);
							
							if (shareString.length() == 0) {
								shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
	
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Uses the bound cache service when present. Otherwise the same download is requested
			// through a DOWNLOAD intent with AUTOPLAY true. Live streams and non-cacheable items
			// are skipped.
			case CONTEXT_MENU_GROUP_CACHE_FOR_PLAY:
				if (currentPlaylist != null) {
					
					AudioItem listItem = currentPlaylist.getItem(itemIndex);
					
					if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(listItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", listItem.uri);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
							startService(intent);
						}
						
						// tracked makes the end of the method call the analytics helpers. Only
						// this case and the play cases set it.
						tracked = true;
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CACHE:
				if (currentPlaylist != null) {
					
					AudioItem listItem = currentPlaylist.getItem(itemIndex);
					
					if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream()) {
					
						if (audioCacheService != null) {
							audioCacheService.download(listItem.uri, false, false);
							return true;
						}
						
						Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", listItem.uri);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CANCEL_CACHE:
				if (currentPlaylist != null && audioCacheService != null) {
					
					AudioItem listItem = currentPlaylist.getItem(itemIndex);
					
					if (listItem != null) {
						audioCacheService.cancelDownload(listItem.uri);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY_W_SPINNER:
				playTrack(itemIndex);
				
				tracked = true;
				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				// Pause and stop are sent only for the row that is the current track of the
				// playlist the service is using. Other rows fall through and do nothing.
				if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
					
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio331025.this, audioService.getClass());
					startService(intent);
					
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
					
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					Intent intent = new Intent(audioService.getStopAction(), null, Audio331025.this, audioService.getClass());
					startService(intent);
					
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_RESET:
				if (audioService != null && currentPlaylist != null) {
					boolean progressReset = false;
					
					// For the current track the player seeks to 0 and the cached progress is
					// cleared. For other rows only the cached progress is cleared, and only when
					// the cache service is bound.
					if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(itemIndex), 0);
						}
						
						progressReset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getUri(itemIndex), 0);
						
						progressReset = true;
					}
					
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
				if (currentPlaylist != null) {
					AudioItem listItem = currentPlaylist.getItem(itemIndex);
					
					if (listItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(listItem.uri);
							return true;
						}
						
						Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", listItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				// Only an unknown group id returns super's result.
				return super.onContextItemSelected(item);
		}
		
		if (tracked) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		
		// Every known group reaches here or an earlier return true, so a known action always
		// reports the item as consumed, even when it did nothing.
		return true;
	}
	
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			// On return from the settings screen, a granted permission moves a pending request on
			// to the storage permission step. A refusal drops it.
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingType, pendingPosition);
				}
			}
			else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int res = v.getId();

		if (res == R.id.play) {
			if (audioService != null) {
				// Set playlists every time before playing in case PlaylistManager updated first.
				
				audioService.setPlaylist(currentPlaylist);
				// The track index is the playlist's current index, or 0 when there is no playlist.
				audioService.startPosition = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio331025.this, audioService.getClass());
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (res == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio331025.this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (res == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio331025.this, audioService.getClass()));
			}
		}
		else if (res == R.id.prev) {
			
			// When the service is playing this playlist the command goes to the service. Otherwise
			// only the local current index moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				Intent prev = new Intent(audioService.getPrevAction(), null, Audio331025.this, audioService.getClass());
				startService(prev);
			}
			else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (res == R.id.next) {
			
			if (isPlayingThisPlaylist()) {
				Intent next = new Intent(audioService.getNextAction(), null, Audio331025.this, audioService.getClass());
				startService(next);
			}
			else {
				if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (res == R.id.indicator_shuffle) {					
			// Shuffle toggles between the two modes. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
			// OFF, each with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (res == R.id.indicator_repeat) {					
			Playlist.RepeatMode mode = getRepeatMode();
			
			switch (mode) {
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

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A lookup still running is cancelled so it cannot post a dialog for a destroyed screen.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves the list position each time the screen leaves the foreground, so refreshList can
		// scroll back to it later.
		savePosition();

		retainedForConfig = false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// If this activity is designed to expand the playlist, do so
		
		if (playlistExpandable) {
			
			// Only an expandable playlist reacts to a restart. EXPANDED status rebuilds and
			// expands again, SAVED reloads with a one-day max age, and any other status leaves the
			// list as it is.
			AdManager.refresh();
			
			PlaylistStatus status = Audio331025_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {					// Reload and expand playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {					// Reload playlist
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// The lookup item is saved only when one is running, so onCreate gets null and does not
		// treat it as pending info.
		if (gettingTrackInfo != null) {
			state.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		state.putString("LastBad7Html", lastBad7Html);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service now instead of waiting for user action.
		
		if (!serviceBound && !serviceBinding) {
			
			serviceBinding = true;
			
			Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
			
			// BIND_AUTO_CREATE creates the service if it is not running. The START action and
			// PLAYER_TYPE 0 travel with the binding intent.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register a receiver for audio service broadcasts.
		
		if (audioReceiver == null) {
			// Each receiver is registered only when its field is null. onStop unregisters and
			// nulls all three, so each start registers them exactly once.
			IntentFilter filter = new IntentFilter();
			
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		// Register a receiver for set as ringtone broadcasts.
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Register a receiver for playlist broadcasts.
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Brings the bar up to date on start. It does nothing useful until the service is
		// connected, and onServiceConnected repeats it.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding it.
		if (playlistExpandable && !Audio331025_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind if service is bound.
		
		if (serviceBound) {
			// Only a connected binding is released here. Both flags are then cleared so the next
			// onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Unregister audio service broadcast receiver.
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		// Unregister ringtoneReceiver broadcast receiver.
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		// Unregister playlist broadcast receiver.
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so setTrackTitle and updateSeekBar look them up again after
		// the next start.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background color of -1 leaves the controls' background unchanged, while the text color
		// is still applied.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	// Helper methods
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	void showTrackInfo(final AudioItem trackInfo, final TrackMetadata metadata) {
		infoTask = null;
		gettingTrackInfo = null;
		
		if (handler != null) {
			// The dialog work is posted to handler, which was created with the activity on its
			// main looper, so background task callbacks may call this method.
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcastDesc = "";
					
					// Metadata counts as present only when it is not the TrackMetadata.empty()
					// instance, compared by reference. For example, a stream title "Radio" with
					// song "Tune" gives "Radio", two line separators and then "Tune".
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? trackInfo.title + lineSeparator + lineSeparator + metadata.getSongTitle() : trackInfo.title;
						
						// A status of 0 means offline; any other value means online.
						String shoutcastStatus = getString((metadata.status != 0) ? 
								R.string.metadata_status_online : R.string.metadata_status_offline);
						
						int currentListeners = metadata.currentListeners;
						int maximumListeners = metadata.maxListeners;
						int peakListeners = metadata.peakListeners;
						int uniqueListeners = metadata.uniqueListeners;
						int bitRate = metadata.bitrate;
						
						// The shoutcast section has one line per value: status, current and unique
						// listeners, peak, maximum and bitrate, joined with the platform line
						// separator.
						shoutcastDesc += shoutcastStatus;
						shoutcastDesc += lineSeparator;
						shoutcastDesc += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
						shoutcastDesc += lineSeparator;
						shoutcastDesc += getString(R.string.metadata_peak_listeners, peakListeners);
						shoutcastDesc += lineSeparator;
						shoutcastDesc += getString(R.string.metadata_max_listeners, maximumListeners);
						shoutcastDesc += lineSeparator;
						shoutcastDesc += getString(R.string.metadata_bitrate, bitRate);
					}
					else {
						trackInfoTitle = trackInfo.title;
					}
					
					trackInfoShoutcast = shoutcastDesc;
					
					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections for every item shown this way.
					trackInfoArtist = "";
					
					trackInfoAlbum = "";
					
					trackInfoYear = "";
					
					trackInfoDescription = trackInfo.description;
					// A new lookup always opens at the top, unlike a restored dialog.
					trackInfoScrollY = 0;
			
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO);

					differsFromLast(trackInfo.uri);
				}
			});
		}
	}
	
	/**
	 * The steps the track-info helpers (Audio331025$16 to $19) take on this screen:
	 * resetTrackInfo forgets the finished lookup, scrollTrackInfoToTop opens the info at its top.
	 */
	void resetTrackInfo() {
		infoTask = null;
		gettingTrackInfo = null;
	}
	
	void scrollTrackInfoToTop() {
		trackInfoScrollY = 0;
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		
		// Show either the play or the pause button.
		
		if ((playing = playing && isPlayingThisPlaylist())) {
			
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
	
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			
			int color;
			
			// SHUFFLE tints the icon with primaryColor. SEQUENTIAL and any other mode reset the
			// drawable and use the dimmer indicatorColor.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		
		int color;
		int drawableId;
		
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (image != null) {
			// ONE_TRACK gets its own repeat-one drawable. ALL_TRACKS and OFF share the plain
			// repeat drawable and differ only in tint.
			switch (mode) {
				case OFF:
					drawableId = R.drawable.ic_repeat_black_24dp;
					color = indicatorColor;
					break;
				case ONE_TRACK:
					drawableId = R.drawable.ic_repeat_one_black_24dp;
					color = primaryColor;
					break;
				case ALL_TRACKS:	
					drawableId = R.drawable.ic_repeat_black_24dp;
					color = primaryColor;
					break;
				default:
					drawableId = R.drawable.ic_repeat_black_24dp;
					color = indicatorColor;
					break;
			}
			
			image.setImageDrawable(getResources().getDrawable(drawableId));
			
			int highlight;
			
			if (mode == Playlist.RepeatMode.ALL_TRACKS) {
				highlight = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				image.setColorFilter(highlight);
			}
			
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Shuffle mode is written to both the local and the service playlist, so either one plays
		// in the chosen mode.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			// Shuffle the service's playlist unless it already shares the order of the current one.
			
			if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, which getShuffleMode reads back. commit writes
				// synchronously before the toast.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its own setter and the local playlist gets the field.
		// REPEAT_MODE in preferences is what getRepeatMode reads back.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlinking() {
		// Does nothing when no time view has been found yet. After stopping, the label is forced
		// visible so a stop between ticks cannot leave it hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	// Hands a newly loaded or expanded playlist to the audio service, keeping its current track.
	
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist sp = audioService.getPlaylist();
			
			if (sp != null) {
				Playlist.prepare();
				
				// When the service's playlist differs from the current one but isSameAs the new
				// one, the service's current track is found in the new list, by identity and then
				// by uri, and made current. A service playlist that is not the same as the new one
				// is left as it is.
				if (!sp.isEqualTo((Object) currentPlaylist)) {
					if (!sp.isSameAs(playlist)) {
						return;
					}
					
					int position = sp.getCurrentIndex();
					
					// Example: the service reports index 3, but that slot no longer holds its
					// current item. indexOf finds the item at 5 in the new list, so 5 becomes
					// current. If neither lookup finds it, position is -1, isValidIndex fails and
					// the index stays unchanged.
					if (position == -1 || !AudioItem.areSame(sp.getItem(position), audioService.getCurrentItem())) {
						AudioItem newCurrent = audioService.getCurrentItem();
						
						if (newCurrent != null) {
							position = playlist.indexOf(newCurrent);
							if (position == -1) {
								position = playlist.indexOfUri(newCurrent.uri);
							}
						}
						else {
							position = -1;
						}
					}
					
					if (playlist.isValidIndex(position)) {
						playlist.setCurrentIndex(position);
					}
				}
				
				// The service's playback state is copied onto the new list so the rows show play
				// state before any broadcast arrives.
				playlist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}
	
	private boolean isFileCached(String uri) {
		// True only with a bound cache service, a non-empty uri and an existing file at the cache
		// path for that uri.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}
	
	private void applyThemeColors(int newColor) {
		// Set colors of items NOT in the toolbar

		if (newColor == -1) {
			// Default color
			
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
				int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = textColor;
						
				newColor = textColor;
			}
		}
		else {
			primaryColor = newColor;
		}
		
		// indicatorColor equals primaryColor unless the toolbar theme resolves, in which case
		// ThemeUtils derives an inactive shade from primaryColor.
		indicatorColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		
		ImageView image;
		
		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;
		
		text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
		// updateRepeatIndicator switch them to primaryColor when active.
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}
	
	private void setCurrentTime(String time) {
		// The view is looked up lazily and cached, and the call does nothing when the layout has
		// no such view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setTrackTitle(String track) {
		// statusText is updated even when no view is found, so onSaveInstanceState still captures
		// the latest text.
		statusText = track;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(track);
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		return audioService != null && currentPlaylist != null && 
				currentPlaylist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// WRITE_SETTINGS became a special permission in API 23 and is checked with
		// Settings.System.canWrite. Earlier versions are treated as allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private void requestWriteSettings(int type, int position) {
		
		// Pending values are stored before the dialog so onActivityResult can continue the same
		// request after the settings screen closes.
		pendingType = type;
		pendingPosition = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						
						// Opens the write-settings page for this package.
						// REQUEST_CODE_WRITE_SETTINGS routes the return to onActivityResult.
						intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Declining the prompt discards the pending request.
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}
	
	private void requestStoragePermission(int type, int position) {
		
		pendingType = type;
		pendingPosition = position;
		
		// Three outcomes: with storage permission already granted the ringtone is set at once,
		// with a rationale needed the user confirms first, and otherwise the system prompt is
		// shown directly. Both prompts use the group id as request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								ActivityCompat.requestPermissions(Audio331025.this, 
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			
			ActivityCompat.requestPermissions(this, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		
		// Reached only with permission already granted. The type is mapped from menu group to
		// ringtone type, and pending state is cleared right after.
		switch (type) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				setAsRingtone(position, RINGTONE_TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				setAsRingtone(position, RINGTONE_TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				setAsRingtone(position, RINGTONE_TYPE_ALARM);
				break;
			default:
				break;
		}
		
		pendingType = -1;
		pendingPosition = -1;
	}
	
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons. The which argument tells OK (BUTTON_POSITIVE)
		// from Cancel (BUTTON_NEGATIVE).
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
	private boolean differsFromLast(String trackUri) {
		// A null uri counts as not different, so a live stream without a uri never starts a
		// download.
		return trackUri != null && !trackUri.equals(lastBad7Html);
	}
	
	private String getTypeLabel(int type) {
		int id;
		
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Any value other than the three RINGTONE_TYPE constants throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(id);
	}

	// Shows the current playlist in the list view.
	
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once, with this activity as click and context-menu listener.
		// Later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio331025));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		
		// Move list to previous scroll position in case user reentered activity.
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		if (initialLoadPending && currentPlaylist != null && audioService != null) {
			boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
			
			// Track 0 auto-plays only when the service is stopped, or paused on a different
			// playlist. A service paused on this same list, or playing anything, is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrack(0);
			}
			
			initialLoadPending = false;
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		
		SharedPreferences prefs = getPrefs();
		
		// When preferences are available the stored name or SEQUENTIAL is returned, so the
		// fallbacks below apply only when prefs is null. valueOf throws for a stored name that is
		// not a mode.
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null; 

		if (shuffleMode != null) {
			return shuffleMode;
		}
		
		return currentPlaylist != null ? currentPlaylist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
	}
	
	private Playlist.RepeatMode getRepeatMode() {

		SharedPreferences prefs = getPrefs();
		
		// Same pattern as getShuffleMode, with REPEAT_MODE and a default of OFF.
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null; 

		if (repeatMode != null) {
			return repeatMode;
		}
		
		return currentPlaylist != null ? currentPlaylist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
	}

	private void loadPlaylist(long maxAge) {
		
		// Asks the manager to load the JSON file no older than maxAge. The answer arrives as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.action.LOAD", null,
				this, Audio331025_PlaylistManager.class);
		
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331025_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.action.SAVE", null,
				this, Audio331025_PlaylistManager.class);
		
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331025_playlist.json");
		
		// The playlist reaches the manager through its static setter, so it must be set before the
		// SAVE intent is started.
		Audio331025_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		
		startService(intent);
	}
	
	private void expandPlaylist() {				
		
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331025.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio331025_PlaylistManager.class);
		
		// The manager is seeded with a freshly built playlist that carries the current modes and
		// this class name. It then expands it from the resource arrays, saves it
		// (SAVE_AFTER_EXPANDING) and broadcasts PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander ep = new Playlist.PlaylistExpander(this);
		ep.path = "Audio331025/playlist_810944_633959_331025";
		ep.expandMode = Playlist.ExpandMode.AUTOMATIC;
		ep.shuffleMode = getShuffleMode();
		ep.repeatMode = getRepeatMode();
		ep.className = getClass().getName();
	
		Audio331025_PlaylistManager.setCurrentPlaylist(ep.build());
		
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331025_track_files);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331025_track_titles);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331025_track_descriptions);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331025_track_types);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331025_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();		
	}
	
	private void startRefreshAnimation() {
		// Without a menu item the request is kept in refreshInProgress for onCreateOptionsMenu.
		// With one, the flag is cleared once the action view is expanded.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		refreshInProgress = false;
	}
	
	// Save the list position and current track so they're shown when the activity restarts.
	
	private void savePosition() {
		if (layoutManager == null) {
			return;
		}
		
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, when no row is fully visible, is stored as 0 so refreshList scrolls to the
		// top.
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
	
		// These keys go to the activity's own preference file, while the shuffle and repeat modes
		// go to the named file from getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				
				if (currentPlaylist != null) {
					editor.putString("playerState", currentPlaylist.playbackState.name());
					editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", MODE_PRIVATE);
	}
	
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			// The current index is set before the adapter lookup, so the playlist also moves to a
			// row whose item turns out to be null.
			currentPlaylist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at that position and a service object
		// exists.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		
		if (item != null && audioService != null) {
			// Set playlists every time before playing in case PlaylistManager updated first.
			
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			Intent selected = new Intent(audioService.getPlayAction(), null, Audio331025.this, audioService.getClass());
			
			selected.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", position);
			startService(selected);
			
			// Nulling the title view makes updateSeekBar fetch the now-playing text again.
			trackTitleView = null;

			// If the service isn't bound yet, the seek bar is updated once it connects.
			
			if (!serviceBound) {
				serviceBinding = true;
				// Binding with the same play intent lets onServiceConnected bring the seek bar up
				// to date once the connection exists.
				bindService(selected, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			updateSeekBar();
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration in the same units as getPosition, so
					// progress maps one to one onto seek positions.
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int progress = audioService.getPosition();
					
					String time;
								
					if (progress != -1) {
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					
					setCurrentTime(time);
					
					int duration;
					
					duration = audioService.getDuration();
					
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					// Starts the one-second progressUpdater loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						
						// Only moves made by the user seek, and only on this playlist. Progress
						// set in code arrives with fromUser false and is ignored here.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			
			// The bar is disabled whenever the service is missing or playing another playlist.
			seekBar.setEnabled(false);
		}
	}

	private String buildTrackLabel(AudioItem trackInfo) {
		String status = "";
		
		if (trackInfo != null) {
			if (trackInfo.title != null && trackInfo.title.length() > 0) {
	
				String trackTitle = trackInfo.title;
				String artistName = trackInfo.artist;
				String albumTitle = trackInfo.album;
				String trackYear = trackInfo.year;
				
				boolean haveArtist = artistName != null && artistName.length() > 0;
				boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				
				// Examples: title "T", artist "A", year "Y" gives "T (A, Y)". Album "B" alone
				// gives "T (B)". With no artist, album or year it stays "T".
				if (haveArtist || haveAlbum || haveYear) {
					trackTitle += " (";
					
					if (haveArtist) {
						trackTitle += artistName;
						
						if (haveAlbum) {
							trackTitle += ", " + albumTitle;
						}
						
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveAlbum) {
						trackTitle += albumTitle;
						
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveYear) {			
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				
				// Remote items get a space and their uri appended. A titleless item falls back to
				// its uri. The result is always formatted through listening_to.
				status = trackInfo.isRemote() ? (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + trackInfo.uri : trackTitle;
			}
			else if (trackInfo.uri != null && trackInfo.uri.length() > 0) {
				status = trackInfo.uri;
			}
		}
		
		status = getString(R.string.listening_to, status);

		return status;
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated toggles replace its text instead of queueing
			// separate toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setAsRingtone(int position, int type) {
		// "mounted" is the MEDIA_MOUNTED state, and without it every ringtone type is refused with
		// a message naming that type.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), 
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem ti = null;

		if (currentPlaylist != null) {
	
			if (currentPlaylist.isValidIndex(position)) {
				ti = currentPlaylist.getItem(position);
			}
			
			if (ti != null) {
				
				// Live streams cannot be set, and the plain ringtone type also needs phone
				// service. Notification and alarm sounds do not.
				if (ti.type.isLiveStream()) {
					Toast.makeText(Audio331025.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
				}
				else if (!hasPhoneService() && type == RINGTONE_TYPE_RINGTONE) {
					Toast.makeText(Audio331025.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
	
					Intent intent = new Intent(this, SetRingtoneService.class);
									
					// The item, the playlist folder and the type go to SetRingtoneService, which
					// reports back through the RINGTONE_SET or ERROR broadcast.
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", ti);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
					
					startService(intent);
				}
			}
			else {
				Toast.makeText(Audio331025.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio331025.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
		
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as having phone service. Only a reported
		// PHONE_TYPE_NONE returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Walks currentPlaylist in the background and brings the cache service's records in line with
	 * the files and the playback state. The activity field must be set before execute, since the
	 * task reads everything through it. onPostExecute redraws the list when anything changed, and
	 * onStop cancels a running task.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio331025 activity;
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			
			Playlist playlist = activity.currentPlaylist;
			
			boolean needRefresh = false;
			
			if (playlist != null && activity.audioCacheService != null) {
				
				boolean download = CacheSettings.isCacheEnabled();
				boolean queuedForStreaming = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					
					// playing is true when the service uses this playlist. Otherwise
					// AudioItem.empty() stands as the current item, so no row counts as the
					// current track.
					boolean playing = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.currentPlaylist.size();
					
					// The loop checks isCancelled on each row, so a cancel from onStop ends the
					// walk early.
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem oldItem = activity.currentPlaylist.getItem(i);

						if (oldItem != null) {
							String streamUri = oldItem.uri;
							boolean sameTrack = oldItem.isSameAs(current);
							
							if (activity.audioCacheService.isKnown(streamUri)) {
								CacheItem item = activity.audioCacheService.getItem(streamUri);

								// Drop the download flag if downloads are disabled or the file is missing.
								if (item.cached && !(download && activity.isFileCached(streamUri))) {
									activity.audioCacheService.setCached(streamUri, false);
									
									needRefresh = true;
								}
								
								CacheItem.CacheState cacheState = item.state;
								
								// With auto-download enabled, queued rows that can be cached and
								// are not live streams are sent for download.
								if (queuedForStreaming && cacheState == CacheItem.CacheState.QUEUED) {
									if (oldItem.isCacheable() && !oldItem.type.isLiveStream()) {
										activity.audioCacheService.download(oldItem.uri, false, false);
									}
								}
								// Stop items marked as playing or streaming that aren't the current track.
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !sameTrack)) {
									activity.audioCacheService.setStatus(streamUri, CacheItem.CacheState.STOPPED);
									
									needRefresh = true;
								}
							}
							
							// Update the cache item state for the current track.
							if (playing && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(streamUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(streamUri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									// A current track that is neither playing nor paused is
									// skipped without marking a refresh.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									
									activity.audioCacheService.setStatus(streamUri, CacheItem.CacheState.PAUSED);
								}
								
								needRefresh = true;
							}
						}
					}
				}
				else {
					// With no player service, only stale cached flags are cleared, using the same
					// rule as the branch above.
					int length = activity.currentPlaylist.size();
					
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem oldItem = activity.currentPlaylist.getItem(i);
						
						if (oldItem != null) {
							String streamUri = oldItem.uri;
							
							if (activity.audioCacheService.isKnown(streamUri) && activity.audioCacheService.getItem(streamUri).cached
									&& !(download && activity.isFileCached(streamUri))) {
								activity.audioCacheService.setCached(streamUri, false);
								
								needRefresh = true;
							}
						}
					}
				}
			}  
			else if (activity.currentPlaylist != null) {
				AudioCacheService cache = activity.audioCacheService;
			} 
			
			return new Boolean(needRefresh);
		}
			
		@Override
		protected void onPostExecute(Object result) {
			Boolean needsRefresh = (Boolean) result;
			
			// The list is redrawn only if the task was not cancelled, at least one record changed
			// and the RecyclerView still exists.
			if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
