/*
 * Shows a list of audio tracks, plays them through a bound audio service, and lets the user
 * shuffle, repeat, cache, share, set tracks as tones and view track info. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded, expanded and saved by a
 * playlist manager service that reports back by broadcast; the receiver then swaps in the new list
 * and hands it to the audio service. Broadcasts from the audio service update the seek bar, time
 * labels, title and play/pause buttons, but only while the service plays this activity's playlist.
 * onStart binds the service and registers the three receivers, and onStop undoes both; shuffle and
 * repeat modes persist in shared preferences and are pushed to both the local and the service
 * playlists.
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

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.ExpandMode;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.ShuffleMode;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter, so every user action on this screen is routed to a method of this
 * class.
 */
public class Audio331027 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * One helper shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached, passing the "material" style name.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * carried across recreation under "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
    /**
     * Set by startRefresh when the refresh menu item does not exist yet, so that
     * onCreateOptionsMenu starts the progress animation once it has created the item; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item found in onCreateOptionsMenu; null while the menu has not been built or
     * has no refresh action, and startRefresh and stopRefresh then only adjust the pending flag.
     */
    private MenuItem refreshItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Display rotation captured in onCreate; stays -1 if no default display is returned.
     */
    private int rotation = -1;
	/**
	 * True while the track info dialog (id 2) is on screen; the trackInfo strings below hold its
	 * contents so both survive recreation through onSaveInstanceState and onCreate.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up: set before showDialog(3), read by onPrepareDialog to
	 * start the lookup, and cleared when the lookup finishes, fails or is cancelled. A non-null
	 * value is saved so a restored activity knows a lookup was pending.
	 */
	AudioItem trackInfoItem;

	/**
	 * A live stream uri compared against in isNewHtml; when a stream's uri equals it, the info
	 * dialog shows empty metadata instead of downloading. Saved and restored under the
	 * "LastBad7Html" key, and volatile because lookup tasks run off the main thread.
	 */
	volatile String lastBadHtml;
			
	/**
	 * Running track-info lookup; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and set to null whenever a result or failure is handled.
	 */
	TrackInfoTask loadTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's text; captured in onSaveInstanceState while the
	 * dialog shows and reapplied in onPrepareDialog. showTrackInfo resets it to 0 for each new
	 * lookup.
	 */
	int trackInfoScrollY;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * branches compare it with the no_track string to decide whether a stopped player should blank
	 * the title.
	 */
	private String statusText;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager. It decides whether onCreate starts a load, whether onStop saves and whether
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio331027_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
    /**
     * Set when the audio connection is established and set to null in onDestroy; every playback
     * path checks it for null first, since clicks and broadcasts can arrive before binding
     * completes.
     */
    private AudioService audioService;
	private Playlist playlist;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask cacheLoader;
	private boolean cacheBound;
    /**
     * The three receivers are non-null exactly while they are registered, from onStart to onStop;
     * onStart creates one only when the field is null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Helper class for Cache receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives nothing useful: every broadcast is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Helper class for receiving actions for Ringtone Settings
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean status;
			status = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!status) {
				status = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Helper class for handling service actions
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores every broadcast while the service is playing some other playlist, so
			// playback started from another screen never moves this screen's seek bar or title.
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the extra is not a PlaybackState
				// constant name, and NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before
						// resetting progress.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPause(false);
						
						// Stopping the blinker alone could leave the time label hidden mid-blink,
						// so the label is forced visible as well; the same pair of steps appears
						// for Preparing and Playing.
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked unless it currently shows the no_track text, which
						// stays so the user still sees that nothing is loaded.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// While a track is preparing the title comes straight from the service,
						// and the buttons show pause because updatePlayPause is told playback is
						// under way.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPause(true);
						
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					case Playing:
						// updateSeekBar re-reads the duration, fills in position and total time,
						// and schedules progressUpdater, which stops rescheduling itself whenever
						// playback pauses or stops.
						updateSeekBar();
						updatePlayPause(true);
						
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPause(false);
						
						if (blinker != null) {
							// While paused the blinker flashes the current time label on and off.
							blinker.start();
						}
						break;
					default: break;
				}
				// Rows are redrawn after every state change so the adapter can show which row is
				// playing, paused or stopped; recyclerView is set in onCreate before any receiver
				// is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
				// Read into a local once so the check and the update use the same seek bar. The
				// position extra goes straight into the seek bar, whose maximum updateSeekBar set
				// from the service's duration, and into the time label.
				SeekBar seek = seekBar;
				if (seek != null) {
					int seekPos = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
					seek.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
				// A missing or empty title becomes the no_track text. A real title is replaced by
				// an empty string while the service is stopped and the label shows anything but
				// no_track; for example, stopped with "Song A" showing, a new "Song B" leaves the
				// label blank.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
				// An error message, when present, takes the place of the title; without one the
				// title is left as it was.
				String title = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
				if (title != null) {
					setTrackTitle(title);
				}
			}
		}
	}
	/**
	 * Helper class for receiving actions for Playlist Manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean status;
			
			status = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (status) {
				// Computed before the list is replaced, against the old playlist: true when the
				// service has no playlist yet or is playing ours, so a service busy with another
				// screen's list keeps that list.
				boolean playlistMatch = false;
				if (audioService != null) {
					playlistMatch = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				}
				
				// Modes are read from preferences before the swap, so the loaded list carries the
				// user's stored shuffle and repeat settings rather than whatever the saved file
				// held.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				
				// The manager hands over the loaded list through a static slot instead of the
				// intent; a null slot leaves the current playlist in place.
				Playlist loadedList = Audio331027_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					// syncServicePlaylist gives the service the new list with its current track
					// still selected; refreshList then shows it and may start autoplay.
					syncServicePlaylist(playlist);
					refreshList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// A freshly loaded list is saved straight away; the expanded branch below does
					// not save, because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					
					if ((audioService != null) && playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateSeekBar();

					// If the service was paused on this playlist, the blinker is restarted because
					// the swap has not re-run the paused handling.
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
				return;
			}
			
			status = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
			if (status) {
				// A load that produced no usable list falls back to expanding the playlist from
				// the resource arrays.
				expandPlaylist();
				return;
			}
			
			status = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
			if (status) {
				boolean playlistMatch = false;
				if (audioService != null) {
					playlistMatch = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				
				Playlist loadedList = Audio331027_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if ((audioService != null) && playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The refresh animation is stopped after expansion whether or not a list came
				// back.
				stopRefresh();
				return;
			}
			
			status = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
			if (status) {
				return;
			}
			
			status = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.ERROR".equals(action);
			if (status) {
				// Only an expansion error needs action here, stopping the refresh animation;
				// saving and loading errors are ignored. valueOf throws if the status name is not
				// a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus errStatus = PlaylistStatus.valueOf(statusName);
					switch (errStatus) {
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
    /**
     * Polls the service once a second while it plays and reposts itself on the seek bar. It stops
     * when the service stops playing or when onStop has set seekBar to null, so updateSeekBar must
     * be called to start it again.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
		public void run() {
    		if (audioService == null) {
    			return;
    		}

    		SeekBar seek = seekBar;
    		if (seek == null) {
    			return;
    		}

    		// A position of -1 means the service has none; the label then reads "0:00".
    		int seekPosition = audioService.getPosition();
    		if (seekPosition != -1) {
    			seek.setProgress(seekPosition);
    			setCurrentTime(TimeFormatter.format(seekPosition));
    		} else {
    			seek.setProgress(seekPosition);
    			setCurrentTime("0:00");
    		}

    		if (audioService.isPlaying()) {
        		seek.postDelayed(this, 1000);
    		}
    	}
    };
    
    /**
     * bindingRequested keeps onStart from calling bindService a second time while the first
     * connection is still pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cName, IBinder binder) {
			// The binder holds a reference to the service object, which is only valid because the
			// service runs in this process.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();

			// If the service is already paused when the screen connects, the blinker starts at
			// once instead of waiting for the next state broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			// Reconciles the two playlists: when the service holds a non-empty list that is the
			// same as ours, the activity adopts the service's instance so its current index and
			// state match what is playing; when the service list is null or empty, ours is handed
			// over. A different non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// autoPlay is only true after a fresh onCreate. Track 0 plays when the service is
				// stopped, or paused on another playlist, and the flag is cleared so this runs
				// once; refreshList holds the same check for when the list arrives after the
				// connection.
				if (autoPlay) {
					boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName cName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			
			// As soon as the cache service is available it is asked to queue a save of this
			// activity's cache file.
			cacheService.queueSave("Audio331027_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	@Override
    	public void run() {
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
    /**
     * One toast is reused so that quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyColors, which runs at the end of onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
	private int toolbarColor;
    private int inactiveColor = -536870913;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether the matching
     * context actions run; no code in this class changes them after initialisation.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = false;
    private boolean showShareAction = false;
    /**
     * Refreshed from the podcast preferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean autoPlay;
    /**
     * Fetched once in onCreate and used to put the app name into share text when nothing better is
     * available.
     */
    private int appId = -1;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; track-info results are
     * posted through it so dialogs are handled on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The tone type (1 to 3) and track position waiting on a permission prompt; -1 means nothing
     * is pending, and every outcome of a prompt clears both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Update the seekbar and time indicator with latest values, if available.
     */
    private void updateSeekBar() {
    	// Looked up again on each call because onStop drops the cached seek bar. The bar is
    	// enabled only while the service plays this playlist; otherwise it is disabled and left as
    	// it is.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		SeekBar seek;
		if ((seek = seekBar) != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
    			seek.setEnabled(true);
				if (audioService.hasTrack()) {
					seek.setMax(audioService.getDuration());
					
					// The title view is null right after playTrack or onStop, which is the signal
					// to pull the now-playing text from the service again.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String time;
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seek.setProgress(seekPosition);
						time = TimeFormatter.format(seekPosition);
					} else {
						seek.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

	    			// A duration of -1 means the service does not know it yet, and the total shows
	    			// "0:00".
	    			int maxPosition = audioService.getDuration();
	    			if (maxPosition != -1) {
	    				time = TimeFormatter.format(maxPosition);
	    			} else {
	    				time = "0:00";
	    			}
					setTotalTime(time);
					
		    		if (audioService.isPlaying()) {
		        		// Starts the one-second progress polling; progressUpdater reposts itself
		        		// while playback continues.
		        		seek.postDelayed(progressUpdater, 1000);
		    		}
				} else {
					seek.setProgress(0);
				}
				// The listener is replaced on every call. Only drags by the user seek, and only on
				// this playlist, but the time label follows the thumb in either case.
				seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
					   		if (isPlayingThisPlaylist()) {
					   			audioService.seekTo(progress);
					   		}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Brings the play/pause buttons in line with the service after the bar has been
				// refreshed.
				updatePlayPause(audioService.isPlaying());

    		} else {
    			seek.setEnabled(false);
    		}
		}
    }
    
    /**
     * Convenience method to update the current time indicator.
     * @param currentTime - The current time to set
     */
    private void setCurrentTime(String currentTime) {
    	// The view is found lazily and cached; a layout without the label makes this a no-op.
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(currentTime);
    	}
    }
    
    /**
     * Convenience method to update the total time indicator.
     * @param totalTime - The total duration to set
     */
    private void setTotalTime(String totalTime) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(totalTime);
    	}
    }
    
    /**
     * Convenience method to update the displayed track title.
     * @param newTitle - The new title to apply
     */
    private void setTrackTitle(String newTitle) {
    	// statusText is recorded before the view lookup so the text is saved in instance state
    	// even when no title view exists.
    	statusText = newTitle;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(newTitle);
    	}
    }

    /**
     * Update the play/pause icon
     */
    private void updatePlayPause(boolean playing) {
    	// Playback of another screen's playlist counts as not playing here, so this screen shows
    	// its play button; exactly one of the two buttons is visible afterwards.
    	boolean reallyPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (reallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
    	if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (reallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }
    
    /**
     * Whether the audio service is currently using this activity's playlist.
     * @return true if the service plays this playlist
     */
    private boolean isPlayingThisPlaylist() {
    	// Compares with isSameAs, not identity, so a reloaded copy of the same playlist still
    	// counts as the one being played.
    	if ((audioService != null) && (playlist != null)) {
    		return playlist.isSameAs(audioService.getPlaylist());
    	}
    	return false;
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track selected.
     */
    private void syncServicePlaylist(Playlist newList) {
    	// When the service holds a list equal to ours, only the state is copied before handing
    	// over. When it plays an unrelated playlist, nothing is touched. Otherwise the new list's
    	// current index is set to the track the service is playing: for example, if the service is
    	// on "b.mp3" and that track sits at position 5 in the new list, index 5 is selected, found
    	// first by item and then by uri.
    	if ((audioService != null) && (newList != null)) {
    		Playlist serviceList = audioService.getPlaylist();
    		if (serviceList != null) {
    			// Runs before isEqualTo() is called on the service list.
    			Playlist.prepare();
    			if (!serviceList.isEqualTo(playlist)) {
    				if (!serviceList.isSameAs(newList)) {
    					return;
    				}
    				int index = serviceList.getCurrentIndex();
    				// The service list's own index is kept only if its item is still the service's
    				// current item; otherwise the index is searched for in the new list, and -1
    				// when nothing is playing.
    				if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						index = newList.indexOf(currentItem);
    						if (index == -1) {
    							index = newList.indexOfUri(currentItem.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				if (newList.isValidIndex(index)) {
    					newList.setCurrentIndex(index);
    				}
    			}
    			// The new list also takes over the service's playback state so rows draw correctly
    			// before the next state broadcast.
    			newList.playbackState = audioService.getState();
    		}
    		audioService.setPlaylist(newList);
    		audioService.startPosition = 0;
    	}
    }

    /**
     * Whether the cached copy of the given track exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
    	// False without a cache service or with a null or empty path; otherwise it checks that the
    	// file at the cache service's path for this track exists.
    	return (cacheService != null) && (path != null) && (path.length() > 0) &&
    			new File(cacheService.getPath(path)).exists();
    }
    
    private void savePlaybackState() {
    	if (layoutManager != null) {
			// The first fully visible row is remembered, or 0 when no row is fully visible, and
			// refreshList scrolls back to it after a reload.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			// Uses the activity's private preferences, a different file from the one getPrefs
			// returns for shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
    	}
    }
    
	/**
     * Shared preferences holding the shuffle and repeat modes.
     * @return SharedPreferences object
     */
    private SharedPreferences getPrefs() {
    	// A named file rather than getPreferences, so the stored modes are read and written by
    	// name from any screen that opens this file.
    	return this.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity",
    			MODE_PRIVATE);
    }
    
    /**
     * Get the current shuffle mode.
     * @return the current shuffle mode for the playlist.
     */
    private ShuffleMode getShuffleMode() {
    	ShuffleMode scrambleMode = null;
    	
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		// A stored name that is not a ShuffleMode makes valueOf throw. The playlist,
    		// service and SEQUENTIAL fallbacks are used only when no preferences object is
    		// returned.
    		String stringMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
    		scrambleMode = ShuffleMode.valueOf(stringMode);
    	}
    	
    	if (scrambleMode == null) {
    		if (playlist != null) {
    			scrambleMode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			scrambleMode = audioService.getShuffleMode();
    		} else {
    			scrambleMode = ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return scrambleMode;
    }
    
    /**
     * Get the current repeat mode.
     * @return the current repeat mode for the playlist.
     */
    private RepeatMode getRepeatMode() {
    	// Works like getShuffleMode: a stored name that is not a RepeatMode constant makes valueOf
    	// throw, OFF is used when the key is missing, and the playlist, service and OFF fallbacks
    	// are only reached without a preferences object.
    	RepeatMode looping = null;
    	
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
        	String stringRepeat = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
    		looping = RepeatMode.valueOf(stringRepeat);
    	}
    	
		if (looping == null) {
			if (playlist != null) {
	    		looping = playlist.repeatMode;
			} else if (audioService != null) {
    			looping = audioService.getRepeatMode();
    		} else {
    			looping = RepeatMode.OFF;
    		}
		}

    	return looping;
    }
    
    /**
     * Update the display of the shuffle mode.
     */
    private void updateShuffleIcon(ShuffleMode playlistMode) {
		// SEQUENTIAL restores the plain drawable with the inactive tint; SHUFFLE keeps the
		// drawable and only switches to the active tint.
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
    }
    
    /**
     * Update the display of the repeat mode.
     */
    private void updateRepeatIcon(RepeatMode repeat) {
		// ONE_TRACK swaps in the repeat-one drawable, while ALL_TRACKS and OFF use the plain
		// repeat drawable and differ only in tint; the last setColorFilter call decides the tint.
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (shuffleIcon != null) {
			int color;
			switch (repeat) {
			
			case ALL_TRACKS:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				shuffleIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
				case ONE_TRACK:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case OFF:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
    }
    
    /**
     * Update the shuffle mode, store it and show an optional message.
     * @param newMode is the new shuffle mode.
     */
    private void setShuffleMode(ShuffleMode newMode, String message) {
    	// Shuffling happens on the local list first. The service's list is shuffled only when
    	// hasSameOrder reports that its order differs from ours, or when there is no local list,
    	// and the choice is then stored under PLAYLIST_MODE.
    	if (playlist != null) {
    		playlist.shuffleMode = newMode;
    		if (newMode == ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}

    	Playlist serviceList = null;
    	if (audioService != null) {
    		serviceList = audioService.getPlaylist();
    	}
    	if (serviceList != null) {
    		serviceList.shuffleMode = newMode;
    		if (newMode == ShuffleMode.SHUFFLE) {
    			if ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true) {
        			serviceList.shuffle();
    			}
    		}
    	}
    	
    	updateShuffleIcon(newMode);

    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", newMode.name());
    			editor.commit();
    		}
    	}
    	
    	if (message != null && (message.length() > 0)) {
    		showToast(message);
    	}
    }
    
    /**
     * Update the repeat mode, store it and show an optional message.
     * @param newMode is the new repeat mode.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
    	// The service is told through its setter and the local list through its field; the
    	// service's list is not touched directly here.
    	if (audioService != null) {
    		audioService.setRepeatMode(newMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = newMode;
    	}
    	
    	updateRepeatIcon(newMode);
    	
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", newMode.name());
    			editor.commit();
    		}
    	}

       	if (message != null && (message.length() > 0)) {
    		showToast(message);
    	}
    }

    private void showToast(String message) {
    	// Empty messages are ignored, which lets setShuffleMode and setRepeatMode pass null from
    	// the options menu to change a mode silently.
    	if ((message != null) && (message.length() > 0)) {
        	if (toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	
        	if (toast != null) {
        		toast.setText(message);
        		toast.show();
        	}
    	}
    }
    
	/**
	 * Start a playlist save operation.
	 */
	private void savePlaylist() {
		// The intent carries only the file name; the list travels through the manager's static
		// slot, which must be filled before the service is started.
		Intent saveIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.action.SAVE",
				null, this, Audio331027_PlaylistManager.class);
		saveIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331027_playlist.json");
		Audio331027_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void setTrackAsTone(int trackIndex, int type) {
		// A tone can only be set with external storage mounted. Live streams are refused, as are
		// ringtones on a device without a phone radio; otherwise SetRingtoneService gets the item,
		// the playlist folder and the RingtoneManager type.
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			AudioItem selectedItem = null;
			
			Playlist trackList = playlist;
			if (trackList != null) {
				boolean validIndex = trackList.isValidIndex(trackIndex);
				if (validIndex) {
					selectedItem = trackList.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String toneName = getToneName(type);
						String message = getString(R.string.unable_to_set_live_stream, toneName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
							int message = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", trackList.folder);
							setRingtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					int message = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				int message = R.string.error_no_playlist;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String toneName = getToneName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, toneName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Returns the name of the type of tone for user messages
     * @param type - A RingtoneManager tone type
     * @return the localized name of the tone type
     */
    private String getToneName(int type) {
    	// Throws for any type other than the three RingtoneManager constants; setAsTone and
    	// onRequestPermissionsResult only pass those.
    	String toneName;
    	switch(type) {
    		case RingtoneManager.TYPE_RINGTONE:
    			toneName = getString(R.string.ringtone);
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			toneName = getString(R.string.notification_sound);
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			toneName = getString(R.string.alarm_sound);
    			break;
    		default: throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return toneName;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog and id 3 the progress dialog shown while info loads. The
		// info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
		// it, and both OK and cancel clear showingTrackInfo.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the lookup and removes dialog 3, so the next showDialog(3)
				// builds a fresh dialog and runs onPrepareDialog again to start a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

		case 2: // track info dialog
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					String title;
					String trackTitle = trackInfoTitle;
					// An empty title is replaced by the track_has_no_title text so the heading is
					// never blank.
					if (trackTitle != null && trackTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					trackInfoTitleView.setText(title);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoArtist);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (headingView != null) {
						headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoAlbum);
    					textView.setVisibility(View.VISIBLE);
    				}
				} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoYear);
    					textView.setVisibility(View.VISIBLE);
    				}
				} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoShoutcast);
    					textView.setVisibility(View.VISIBLE);
    				}
				} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoDescription);
    					textView.setVisibility(View.VISIBLE);
    					
        				// The scroll is posted so it runs after layout, when the description text
        				// has its height and the saved offset can be applied.
        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        				if (scrollView != null) {
        					scrollView.post(new Runnable() {
        						@Override
        						public void run() {
        		    				scrollView.scrollTo(0, trackInfoScrollY);
        						}
        					});
        				}
    				}
				} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
				}
			}
			break;

		case 3: { // track info progress dialog
			// Case 3 starts the lookup once the progress dialog is shown. A live stream is
			// downloaded unless its uri equals lastBadHtml, which shows empty metadata instead; an
			// asset is read through a file descriptor; any other item is fetched remotely.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				
				if (audioItem.type.isLiveStream()) {
        			if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						Downloader streamTask = new Downloader(new AudioItemResultListener(this, audioItem));
						loadTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
						return;
					} else {
        				showTrackInfo(audioItem, TrackMetadata.empty());
        				return;
        			}
				} else {
					trackInfoItem = audioItem;
					AudioItemTrackInfoListener listener = new AudioItemTrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						loadTask = assetTask;
						try {
							String filePath = null;
							String localPath = audioItem.uri;
							String folderPath = (playlist != null) ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set: folder "music"
							// and uri "a.mp3" open "music/a.mp3", and an empty or missing folder
							// opens the uri as given.
							if ((folderPath != null) && !"".equals(folderPath)) {
								filePath = folderPath + "/" + localPath;
							} else {
								filePath = localPath;
							}

							AssetFileDescriptor fd = getAssets().openFd(filePath);
							assetTask.execute(new AssetFileDescriptor [] { fd });
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and a
							// fallback runnable is posted, so it runs after this call returns and
							// can remove the dialog.
							e.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							final Handler handler = Audio331027.this.handler;
							if (handler != null) {
								handler.post(new AudioItemTrackInfoFallback(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask localTask = new RemoteInfoTask(listener);
						loadTask = localTask;
						localTask.execute(new String[] { audioItem.uri });
					}

					return;
				}
			}
			
			// Reached without an item, so the progress dialog removes itself once this call has
			// finished, and the failure is told.
			final Handler handler = Audio331027.this.handler;
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
		}
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shuffle mode sub-menu
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				int radioId;
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				switch (getShuffleMode()) {
					case SEQUENTIAL:
						radioId = R.id.shuffle_mode_off;
						break;
					default:
						radioId = R.id.shuffle_mode_on;
						break;
				}
				
				MenuItem radioItem = shuffleMenu.findItem(radioId);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}
		
		// repeat mode sub-menu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				
				int radioId;
				switch (repeatMode) {
					case ONE_TRACK:
						radioId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						radioId = R.id.repeat_mode_all;
						break;
					default:
						radioId = R.id.repeat_mode_off;
						break;
				}
				
				MenuItem radioItem = shuffleMenu.findItem(radioId);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Code 50 is the system write-settings screen started by requestWriteSettings. The grant
		// is checked again through canWriteSettings rather than through the response code, and a
		// granted request finishes the pending tone.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			} else {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					setAsTone(pendingRingtoneType, pendingTrackIndex);
				}
			}
		}

		super.onActivityResult(requestCode, responseCode, intent);
	}
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings check, so writing is assumed allowed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void requestWriteSettings(int type, int trackIndex) {
		// The request is remembered so onActivityResult can finish it; OK opens the system screen
		// for this package, while cancel, dismiss or any other button drops it.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		showAlert(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	private void showAlert(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		
		alert.show();
	}
	private boolean hasPhone() {
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE makes this
		// false.
		if ((telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}
	private void setAsTone(int type, int trackIndex) {
		// Types 1 to 3 are this class's codes for ringtone, notification and alarm. They double as
		// permission request codes and are mapped to RingtoneManager types only when the tone is
		// set. Without storage permission the request stays pending until
		// onRequestPermissionsResult.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showAlert(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio331027.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// With permission already granted, the tone is set at once and the pending request is
			// cleared; unknown codes do nothing.
			switch (type) {
				case 1:
					setTrackAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] result) {
		// The request code is the tone code passed to requestPermissions, and the track comes from
		// pendingTrackIndex. A denied or empty result does nothing, and the pending values are
		// cleared after every result, including ones passed to super.
		switch (requestCode) {

			case 1: {
				if ((result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if ((result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if ((result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, perms, result);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track position and goes straight to the superclass.
		if (itemId != -1) {
			
			// Group ids: 1 to 3 set a tone, 4 shares, 6 shows track info, 11 caches and plays, 12
			// downloads, 13 cancels the download, 19 deletes the cached copy, 14 and 15 play, 16
			// pauses, 17 stops, 18 resets saved progress. The item id is always the track position.
			switch (item.getGroupId()) {
				case 1: {
					// Each tone action first needs the system write-settings grant on API 23 and
					// later, then storage permission inside setAsTone.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							setAsTone(1, itemId);
						} else {
							requestWriteSettings(1, itemId);
						}
					}
					return true;
				}
				case 2: {
					if (canSetNotification) {
						if (canWriteSettings()) {
							setAsTone(2, itemId);
						} else {
							requestWriteSettings(2, itemId);
						}
					}
					return true;
				}
				case 3: {
					if (canSetAlarm) {
						if (canWriteSettings()) {
							setAsTone(3, itemId);
						} else {
							requestWriteSettings(3, itemId);
						}
					}
					return true;
				}

				case 4: {
					if (canShare) {
						AudioItem audioItem = null;

						Playlist trackList = playlist;
						if (trackList != null) {
							audioItem = trackList.getItem(itemId);
							if (audioItem != null) {
								// Share text is built from the row's track, and the app-name text
								// is used only when the built text is empty.
								String identifyingText = buildListeningText(audioItem);
								if (identifyingText.length() == 0) {
									String appName = AppInfo.getAppName(this, appId);
									identifyingText = getString(R.string.listening_to, appName);
								}

								Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, identifyingText);

								startActivity(shareIntent);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				
				case 6: {
					AudioItem audioItem = null;
					Playlist trackList = playlist;
					if (trackList != null) {
						audioItem = trackList.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				}

				// cache track
	    		case 11: {
					AudioItem audioItem = null;
					Playlist trackList = playlist;
					if (trackList != null) {
						audioItem = trackList.getItem(itemId);
						// Case 11 caches and then plays: live streams and non-cacheable items are
						// skipped. A bound cache service is called directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY true starts it. Case 12 below does the same with
						// autoplay off.
						if ((audioItem != null) && audioItem.isCacheable()) {
							if (!audioItem.type.isLiveStream()) {
								AudioCacheService cacheService = this.cacheService;
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent cacheIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
	    			break;
	    		}

				// download track
	    		case 12: {
					AudioItem audioItem = null;
					Playlist trackList = playlist;
					if (trackList != null) {
						audioItem = trackList.getItem(itemId);
						if ((audioItem != null) && audioItem.isCacheable()) {
							if (!audioItem.type.isLiveStream()) {
								AudioCacheService cacheService = this.cacheService;
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent cacheIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
		    		break;
	    		}

				case 13: {
					Playlist trackList = playlist;
    				AudioCacheService cacheService = this.cacheService;
					// Cancelling needs a bound cache service; without one the request is dropped.
					if (trackList != null && cacheService != null) {
						AudioItem audioItem = trackList.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

	    		// play track
	    		case 14:
	    		case 15: {
						playTrack(itemId);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
	    		}
	    		
	    		// pause playback
	    		case 16: {
	    			boolean interrupt = false;
					
					// Pause acts only when the row is the current track of the playlist the
					// service is playing; pausing any other row does nothing. Stop in case 17 uses
					// the same test.
					if ((audioService != null) && (playlist != null)) {
						boolean match = playlist.isSameAs(audioService.getPlaylist());
						if (match) {
							if (playlist.isCurrentIndex(itemId)) {
								interrupt = true;
							}
						}
					}
					
	    			if (interrupt) {
	    				audioService.startPosition = 0;
	        			audioService.setAutoPlay(false);
			    		Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
			    		startService(pauseIntent);
	    			}
					
					return true;
	    		}
	    		
	    		// stop playback
	    		case 17: {
	    			boolean interrupt = false;
					
					if ((audioService != null) && (playlist != null)) {
						boolean match = playlist.isSameAs(audioService.getPlaylist());
						if (match) {
							if (playlist.isCurrentIndex(itemId)) {
								interrupt = true;
							}
						}
					}
					
	    			if (interrupt) {
	    				audioService.startPosition = 0;
	        			audioService.setAutoPlay(false);
			    		Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
			    		startService(stopIntent);
	    			}
					
					return true;
	    		}
	    		
	    		case 18: {
					// Resets the row's saved progress to 0. When the row is the track playing
					// here, the service also seeks to 0, and rows redraw only when something was
					// actually reset.
					if ((audioService != null) && (playlist != null)) {
		    			boolean seek = false;
						boolean match = playlist.isSameAs(audioService.getPlaylist());
						if (match) {
							if (playlist.isCurrentIndex(itemId)) {
								seek = true;
							}
						}
					
						boolean refresh = false;
		    			if (seek) {
		    				audioService.startPosition = 0;
		        			audioService.setAutoPlay(false);
		        			audioService.seekTo(0);
		    				AudioCacheService cacheService = this.cacheService;
		    				if (cacheService != null) {
		    					cacheService.setProgress(playlist.getUri(itemId), 0);
		    				}
		    				refresh = true;
		    			} else {
		    				AudioCacheService cacheService = this.cacheService;
		    				if (cacheService != null) {
		    					cacheService.setProgress(playlist.getUri(itemId), 0);
		    					refresh = true;
		    				}
		    			}
					
		    			if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
	    		}

	    		// Delete cached track
				case 19: {
					Playlist trackList = playlist;
    				AudioCacheService cacheService = this.cacheService;
					if (trackList != null) {
						AudioItem audioItem = trackList.getItem(itemId);
						if (audioItem != null) {
							// A bound cache service deletes directly; otherwise a DELETE intent
							// starts the service to do it.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}
	/**
	 * Start a playlist load operation.
	 * Completion is reported through the playlist manager's broadcasts.
	 * @param maxAgeMillis - The age of the stored file for it to be considered still viable.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		// The manager reads the file and broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
		// onCreate passes 0 while restoring a track-info dialog and a day otherwise.
		Intent loadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.action.LOAD",
				null, this, Audio331027_PlaylistManager.class);
		loadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331027_playlist.json");
		loadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Starts playback of an audio stream.
	 * @param trackIndex - The index of the track to start.
	 */
	private void playTrack(int trackIndex) {
		
		// The local selection moves first, even when playback cannot start. Nothing plays without
		// a connected service, and the item is read from the adapter, so an index it cannot
		// resolve plays nothing.
		Playlist trackList = playlist;
		if (trackList != null) {
			trackList.setCurrentIndex(trackIndex);
		}
		
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				
				// Dropping the cached title view makes the next updateSeekBar pull the new
				// now-playing text from the service.
				trackTitleView = null;
				
				// Binding with the play intent covers a click made after onStop unbound the
				// service; when already bound, the bar is refreshed at once.
				if (!serviceBound) {
					bindingRequested = true;
					bindService(playIntent,
							audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio331027_activity_title);

		// The music controls are inflated from a stub; a failed inflation hides the stub so the
		// list fills the screen.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
	    if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// recyclerView is set here and used without null checks by the receivers, so it must exist
		// before onStart registers them.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appId == -1) {
			appId = AppInfo.getAppId(this);
		}
		
		// Set when the saved state had the info dialog showing or a lookup pending; it makes the
		// playlist load below use a maximum age of 0.
		boolean processedTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			processedTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				processedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// getString is annotated as possibly returning null
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Autoplay happens only on a fresh start, never after recreation from saved state.
		autoPlay = (savedInstanceState == null);
		// While the manager is still busy, no new load is started: a fresh start only computes
		// whether the list is expandable, and an expansion in progress shows the refresh
		// animation. Results arrive by broadcast once onStart registers the receiver.
		if (Audio331027_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio331027_track_types,
						R.array.Audio331027_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio331027_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio331027_track_types,
					R.array.Audio331027_track_files);
	
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(processedTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A list that is not expandable is built at once from the resource arrays with the
				// stored modes, then shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio331027/playlist_810944_633959_331027";
				expander = expander.withResources(this, R.array.Audio331027_track_files,
						R.array.Audio331027_track_titles,
						R.array.Audio331027_track_descriptions,
						R.array.Audio331027_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				
				playlist = expander.build();
				refreshList();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 makes applyColors take the active colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * The adapter is created once and afterwards only given the new list. The saved scroll row is
	 * restored, and autoplay runs if the service is already connected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331027));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			
			LinearLayoutManager llm = layoutManager;
			if (llm != null) {
				llm.scrollToPosition(listIndex);
			}
		}
		
		// Shares its check with onServiceConnected; whichever of the list and the service
		// connection arrives last starts track 0, and the flag keeps it to once.
		if (autoPlay && (playlist != null) && (audioService != null)) {
			boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
				playTrack(0);
			}
			autoPlay = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick (View view) {
		if (view != null) {

			int id = view.getId();
			// Play hands the whole playlist to the service and starts at the list's current index,
			// or 0 without a list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
					startService(playIntent);
			    	getAnalyticsEventName();
			    	getActivityTitleForAnalytics();
				}
				return;
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return;
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				return;
			} else if (id == R.id.prev) {
				// When the service plays this playlist, prev and next go to the service; otherwise
				// they only move the local selection and redraw the rows.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF, each with a toast.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(ShuffleMode.SHUFFLE,
    						getString(R.string.audio_shuffle_is_on));
				} else {
    				setShuffleMode(ShuffleMode.SEQUENTIAL,
    						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode looping = getRepeatMode();
				switch (looping) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default: break;
				}
			}
		}
	}

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
	protected void onStart() {
    	super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

    	// Binding without BIND_AUTO_CREATE would not start the service; the flag stops a second
    	// bind while the first connection is pending.
    	if (!serviceBound && !bindingRequested) {
    		bindingRequested = true;
    		Intent playIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START",
					null, this, AudioService.class);
    		playIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
    		bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	
		if (audioServiceReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

    	// Brings the seek bar up to date at once if the service is already connected.
    	updateSeekBar();
    }

    @Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist
		if (playlistExpandable && !Audio331027_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		// Unbinding and unregistering here pair with onStart, so no broadcast reaches a stopped
		// activity.
		if (serviceBound) {
    		unbindService(audioConnection);
    		serviceBound = false;
			bindingRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropping the cached views makes them be looked up again after restart, and a null
		// seekBar also ends any pending progress polling.
		trackTitleView = null;
		seekBar = null;

		stopRefresh();
    }

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any running info lookup is cancelled and the blinker stopped, so neither touches the
		// activity after destruction.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as the adapter's no-position value, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
    	getAnalyticsEventName();
    	getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids match onContextItemSelected, and each entry's item id is the row position. The
		// info entry is only added for a real item, and the ringtone entry only on a device with a
		// phone radio.
		Playlist trackList = playlist;
		if ((trackList == null) || !trackList.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = trackList.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (canSetRingtone) {
			if (hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (canSetNotification) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
    /**
     * Build text describing the current audio item, for sharing or displaying.
     * @param audioItem - The item being listened to. Can be null.
     * @return the "listening to" text for the item.
     */
	private String buildListeningText(AudioItem audioItem) {
		String listeningTo = "";
		
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String year = audioItem.year;
				String artist = audioItem.artist;
				
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				
				if (hasAlbum || hasYear || hasArtist) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
						if (hasArtist) {
							title = title + ", " + artist;
						}
					} else {
						if (hasYear) {
							title = title + year;
							if (hasArtist) {
								title = title + ", " + artist;
							}
						} else {
							if (hasArtist) {
								title = title + artist;
							}
						}
					}
					title = title + ")";
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
				
				listeningTo = title;
			} else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					listeningTo = audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, listeningTo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action enabled it is pinned to the toolbar with its icon; otherwise the
		// item is removed.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when needed; if a refresh started before the menu existed,
		// the animation starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean finish = false;
		
		switch (item.getItemId()) {
			
			case R.id.shuffle_mode_on: {
    			setShuffleMode(ShuffleMode.SHUFFLE, null);
    			break;
    		}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					finish = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					finish = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					finish = true;
				}
				break;
			}
			
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				return true;
			}
			
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}
			
			case R.id.share: {
				String message;
				String title = "";
				// Share text comes from the service's now-playing text plus the uri of a remote
				// item. Without a service track, the local current item is described. The app name
				// is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					title = audioService.getNowPlayingText();
					if ((title == null) || (title.length() == 0) ||
							title.equals(getString(R.string.no_track))) {
						title = "";
					}
					
					if (title.length() > 0) {
						message = getString(R.string.listening_to, title);
					} else {
						message = "";
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if ((audioItem != null) && audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message = message + audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildListeningText(audioItem);
				} else {
					message = "";
				}
				
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(shareIntent);
				return true;
			}

			case R.id.refresh: {
	    		// The scroll position is saved before expanding, so refreshList can scroll back to
	    		// it when the expanded list arrives.
	    		savePlaybackState();
	    		expandPlaylist();
		    	getAnalyticsEventName();
		    	getActivityTitleForAnalytics();
		    	return true;
	    	}
		}

		if (!finish) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331027.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio331027_PlaylistManager.class);
		// The manager gets an empty playlist shell carrying the stored modes and this class name
		// through its static slot. The intent adds the resource ids to expand and asks the manager
		// to save afterwards, and PLAYLIST_EXPANDED reports the result.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio331027/playlist_810944_633959_331027";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		
		Audio331027_PlaylistManager.setCurrentPlaylist(expander.build());
		
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio331027_track_files);
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio331027_track_titles);
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio331027_track_descriptions);
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio331027_track_types);
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331027_playlist.json");
		expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefresh();
	}

	/**
	 * Show refresh progress on the refresh action, or remember to do so once the menu exists.
	 */
	private void startRefresh() {
		// With the menu item present, the action view is expanded as the progress indicator;
		// otherwise startProgressWhenReady tells onCreateOptionsMenu to do it later.
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// The scroll offset is read from the dialog only while it shows; otherwise no offset is
		// saved and onCreate restores 0.
		super.onSaveInstanceState(bundle);
		
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view;
			if ((view = trackInfoView.findViewById(R.id.scrollview)) != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accent) {
		// A swatch of -1 means none was found: the controls keep their background, but the accent
		// is still applied.
		if (swatch != -1) {
			
			toolbarColor = swatch;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(accent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed on return: an EXPANDED status expands again, and
		// a SAVED status reloads the file if it is under a day old.
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio331027_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears the flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void applyColors(int color) {
		
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		int inactiveStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (inactiveStyle != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveStyle), activeColor);
		}
		
		ImageView imageButton = (ImageView)findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageButton = (ImageView)findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView contentTextView = (TextView)findViewById(R.id.track_title);
		if (contentTextView != null) {
			contentTextView.setTextColor(activeColor);
		}

		contentTextView = (TextView)findViewById(R.id.time_current);
		if (contentTextView != null) {
			contentTextView.setTextColor(activeColor);
		}

		imageButton = (ImageView)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		contentTextView = (TextView)findViewById(R.id.time_total);
		if (contentTextView != null) {
			contentTextView.setTextColor(activeColor);
		}
	}
	
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata info) {
		// The lookup state is cleared at once, and the UI work is posted so it runs on the main
		// thread even when this is called from a task callback.
		loadTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
			    	
					String album;
					String artist;
					String year;
					String shoutcast;
					String description;
			    	// Empty metadata is recognised by identity with TrackMetadata.empty(); real
			    	// metadata adds the song title under the item title and builds a status block
			    	// of online state, listeners, peak, maximum and bitrate.
			    	if ((info != null) && (info != TrackMetadata.empty())) {
				    	String endl = System.getProperty("line.separator");
				    	if (info.getSongTitle().length() > 0) {
				    		trackInfoTitle = audioItem.title + endl + endl + info.getSongTitle();
				    	} else {
				    		trackInfoTitle = audioItem.title;
				    	}
			    		
				    	shoutcast = getString((info.status != 0) ?
				    			R.string.metadata_status_online : R.string.metadata_status_offline) + endl;
				    	shoutcast = shoutcast +
				    			getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + endl +
    			        getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
    					getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
    					getString(R.string.metadata_bitrate, info.bitrate);
			    	} else {
			    		trackInfoTitle = audioItem.title;
			    		shoutcast = "";
			    	}
			    	// Album, artist and year are always empty here, so those sections are hidden
			    	// and only the title, stream status and description can show.
			    	album = "";
			    	artist = "";
			    	year = "";
			    	description = audioItem.description;
	    	
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// Dialog 3 has been removed above, so the info dialog replaces the progress
					// dialog.
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
	    	});
    	}
    }
    
    /**
     * The steps the track-info helpers (AudioItemResultListener, AudioItemTrackInfoListener,
     * AudioItemTrackInfoFallback) take on this screen: handleTrackMetadata hands a stream's status
     * to showTrackInfo, resetTrackInfo forgets the finished lookup, scrollTrackInfoToTop opens the
     * info at its top.
     */
    static void handleTrackMetadata(Audio331027 activity, AudioItem audioItem, TrackMetadata info) {
    	activity.showTrackInfo(audioItem, info);
    }

    static void resetTrackInfo(Audio331027 activity) {
    	activity.loadTask = null;
    	activity.trackInfoItem = null;
    }

    static void scrollTrackInfoToTop(Audio331027 activity) {
    	activity.trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String path) {
    	// A null path is never new; any other path is new unless it equals lastBadHtml.
    	if ((path != null) && !path.equals(lastBadHtml)) {
    		return true;
    	}

    	return false;
    }

	/**
	 * Brings the cache states of the playlist items in line with the player and the cache settings.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's fields from the
		 * background thread.
		 */
		Audio331027 owner;
		
		@Override
		protected final Object doInBackground(Object[] params) {

			boolean somethingChanged = false;

			Playlist playlist = owner.playlist;
			// Nothing is done without a playlist or a cache service, and the result is then false.
			if ((playlist == null) || (owner.cacheService == null)) {
				if (playlist != null) {
					AudioCacheService cacheService = owner.cacheService;
				}
			} else {

				// clearDuds is the cache-enabled setting and idleCache the auto-download setting.
				boolean clearDuds = CacheSettings.isCacheEnabled();
    			boolean idleCache = CacheSettings.isAutoDownloadEnabled();
				
				AudioService as = owner.audioService;
				if (as != null) {
					boolean isPlaylistTune = owner.playlist.isSameAs(as.getPlaylist());
					// When the service plays another list, the empty item is used so no row counts
					// as the current tune.
					AudioItem currentItem = isPlaylistTune ? as.getCurrentItem() : AudioItem.empty();
						
					int itemCount = owner.playlist.size();
					for (int idx = 0; idx < itemCount; ++idx) {
						
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(idx);
						if (item == null) {
							continue;
						}

						String path = item.uri;
						boolean isCurrentTune = item.isSameAs(currentItem);

						if (owner.cacheService.isKnown(path)) {
							CacheItem cacheItem = owner.cacheService.getItem(path);

							// An entry marked cached is unmarked unless caching is enabled and its
							// file exists on disk.
							if (cacheItem.cached && !(clearDuds && owner.isCachedFileAvailable(path))) {
								owner.cacheService.setCached(path, false);
								somethingChanged = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued cacheable non-stream items start
							// downloading; otherwise a row still marked PLAYING or STREAMING that
							// is not the current tune is set to STOPPED.
							if (idleCache && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable()) {
									if (!item.type.isLiveStream()) {
										owner.cacheService.download(item.uri, false, false);
									}
								}
							} else {
								if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									if (!isPlaylistTune || !isCurrentTune) {
										owner.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										somethingChanged = true;
									}
								}
							}
						}

						// Only the current tune of the playlist being played goes on to get its
						// live state.
						if (!isPlaylistTune || !isCurrentTune) {
							continue;
						}

						// The current tune is marked STREAMING or PLAYING while playing, or
						// PAUSED; a stopped player leaves it as it is.
						if (as.isPlaying()) {
							if (as.isStreaming()) {
								owner.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
								somethingChanged = true;
							} else {
								owner.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
								somethingChanged = true;
							}
						} else if (as.isPaused()) {
							owner.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
							somethingChanged = true;
						}
					}
				} else {

					// Without an audio service only the cached flags are checked.
					int itemCount = owner.playlist.size();
					for (int idx = 0; idx < itemCount; ++idx) {
						
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = owner.playlist.getItem(idx);
						if (item == null) {
							continue;
						}

						String path = item.uri;
						
						if (owner.cacheService.isKnown(path)
								&& owner.cacheService.getItem(path).cached
								&& !(clearDuds && owner.isCachedFileAvailable(path))) {
							owner.cacheService.setCached(path, false);
							somethingChanged = true;
						}
					}
				}
			}
			
			return new Boolean(somethingChanged);
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean somethingChanged = (Boolean)result;

			// Runs on the main thread, so rows are redrawn only if the task was not cancelled and
			// changed some state.
			if (!isCancelled() && somethingChanged) {
				RecyclerView body = owner.recyclerView;
				if (body != null) {
					RecyclerView.Adapter adapter = body.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the playlist list position
		savePlaybackState();

		retaining = false;
	}
	
}
