/*
 * Runs a playlist screen for audio tracks: it shows a Playlist in a RecyclerView, binds to
 * AudioService to play it, and follows playback through broadcasts from that service. The playlist
 * is either built straight from resource arrays in onCreate or, when those arrays need expanding,
 * loaded, expanded and saved by the playlist manager service, which hands the result back through
 * a static slot and a broadcast that PlaylistManagerReceiver picks up. The activity and the
 * service try to share one Playlist object, and shuffle and repeat modes are kept in shared
 * preferences and pushed to both sides. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them. Row context menus set system sounds through
 * SetRingtoneService after write-settings and storage permission steps, fetch track info into
 * dialogs, and drive the cache service.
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
import android.content.res.Resources;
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
 * Serves as the click listener for each media button wired in onCreate and as the
 * PlaylistAdapter's row-click and context-menu listener, so onClick, onItemClick and
 * onCreateItemContextMenu are entered from views, not from this class.
 */
public class Audio331026 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled=true;
	/**
	 * One helper shared by all instances; isParentReachable asks it whether a parent screen can be
	 * reached under the "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentChecker= new AndromoActivity.NavigationHelper();

	/**
	 * -1 means not yet looked up; onCreate fills it from AppInfo, and the share actions use it to
	 * name the app when no track label is available.
	 */
	int appId					=-1;
	/**
	 * True when the track resource arrays need expanding by the playlist manager service. It picks
	 * the loading path in onCreate, makes onStop save and onRestart reload, and survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean	retaining;
	/**
	 * The list shown and played. onServiceConnected can swap it for the service's own object and
	 * PlaylistManagerReceiver for the manager's result, so any older reference held elsewhere goes
	 * stale.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	/**
	 * Records that showRefreshProgress ran before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found, and it is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
	 * playlistExpandable or restores it from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True only when onCreate ran without saved state. Whichever of refreshList and
	 * onServiceConnected first sees both a playlist and a bound service uses it to maybe start
	 * track 0, then clears it.
	 */
	private boolean pendingRefresh;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * True while the track info dialog (id 2) is meant to be visible; its OK and cancel handlers
	 * clear it. It is saved, and a restored true value makes onCreate load the playlist with a
	 * zero age.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareTrackInfoDialog; showTrackInfo resets it to 0 for a new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The info dialog's texts: fillTrackInfo writes them, onPrepareTrackInfoDialog shows each
	 * non-empty one, and they round-trip through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Sound request parked while a permission dialog, the system settings screen or the runtime
	 * permission prompt is open. Type 1, 2 or 3 means ringtone, notification or alarm; -1 in
	 * either field means nothing is pending.
	 */
	private int pendingRequestType= -1;
	private int pendingRequestItem= -1;

	/**
	 * Item whose track info is being fetched. A non-null value in the saved state means a lookup
	 * was under way, which onCreate treats as not a fresh launch.
	 */
	AudioItem gettingItem;
	private PlaylistCacheTask cacheTask;
	private int toolbarColor;
	private PlayerType playerType= PlayerType.STREAM;
	private Toast toast= null;
	private int primaryColor= -536870913;
	private int secondaryColor= -536870913;

	/**
	 * Guard pair for binding: serviceBound is set once the connection arrives, bindRequested as
	 * soon as bindService is called, so onStart does not bind a second time before the first
	 * callback. onStop resets both.
	 */
	private boolean serviceBound	= false;
	private boolean	bindRequested	= false;

	/**
	 * Switches for the row context menu entries and their handlers; ringtone, notification and
	 * alarm start on, sharing starts off, and shareInMenu controls the toolbar share item.
	 */
	private boolean ringtoneEnabled		= true;
	private boolean notificationEnabled	= true;
	private boolean alarmEnabled		= true;
	private boolean shareEnabled		= false;
	private boolean shareInMenu			= false;

	/**
	 * Next visibility the blink tick applies to the current-time view; it flips on every tick.
	 */
	private boolean blinkVisible=false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run there; the
	 * track-info code uses it to defer dialog changes until the current call has returned.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private boolean cacheBound;

	private AudioCacheService cacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Holds whichever lookup is running: a Downloader for live streams, an AssetInfoTask for
	 * bundled files or a RemoteInfoTask for other items.
	 */
	TrackInfoTask loadTask; // to allow canceling
	/**
	 * Live-stream URI that isNewHtml compares against; an item whose uri equals it gets empty
	 * metadata instead of a download. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private PlaylistLoadTask cacheLoader;

	/**
	 * Last text passed to setTrackTitle. It is saved so the title can be restored, and compared
	 * with the no-track string to decide whether to blank the title when playback stops.
	 */
	private String statusText;
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int rotation=-1;

	/**
	 * Builds the share text for an item: the title, then whichever of artist, album and year are
	 * non-empty in brackets joined by ", ", then the URI for remote items. For title "Song",
	 * artist "Band", album "Live" and no year the label is "Song (Band, Live)". With no title the
	 * label is just the URI, and a null item leaves it empty; the result always goes through the
	 * listening_to format string.
	 */
	private String getTrackLabel(AudioItem item) {
		String label="";

		if(item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				label = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					label += " (";

					if (hasArtist) {
						label += artist;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasAlbum) {
						label += album;
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}

					label += ")";
				}

				// if it is a URL, append it
				if(item.isRemote()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			}
			else {
				// No title, so the bare URI is the whole label and a remote item's URI is not
				// appended a second time.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Parks the request, then either runs it at once when storage write permission is already held
	 * or asks for that permission. The permission request code is the request type itself, so
	 * onRequestPermissionsResult can map 1, 2 and 3 back to the sound type.
	 */
	private void setSoundWithPermission(int requestType, int fileIndex) {
		pendingRequestType=requestType;
		pendingRequestItem=fileIndex;

		if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the app's own explanation dialog comes
			// first, and only its OK button goes on to the runtime prompt.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int clicked) {
								// Cancel, any other button and dismissing the dialog all drop the
								// parked request, so a later result callback finds nothing to act
								// on.
								switch(clicked) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio331026.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestType=-1;
										pendingRequestItem=-1;
										break;
									}
									default: {
										pendingRequestType=-1;
										pendingRequestItem=-1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType=-1;
								pendingRequestItem=-1;
							}
						}
				);
			}
			else {
				// Without a rationale the runtime prompt opens directly; its answer arrives in
				// onRequestPermissionsResult with the request type as code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else {
			// Maps request types to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
			// TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Any other type sets nothing but still
			// clears the parked request.
			switch(requestType) {
				case 1:
					setSound(fileIndex,1);
					break;
				case 2:
					setSound(fileIndex,2);
					break;
				case 3:
					setSound(fileIndex,4);
					break;
			}
			pendingRequestType=-1;
			pendingRequestItem=-1;
		}
	}

	/**
	 * Runs on every bind. If the service already has a non-empty playlist matching ours, the
	 * activity adopts the service's object so both sides refer to one list. If the service has
	 * none, ours is handed over. In both cases startPosition is reset to 0 and auto-play is turned
	 * off.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
			// The binder carries a reference to the service object itself, so the calls below go
			// straight to it in this process.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Runs after audioService is set, because the seek bar is enabled only when the
			// service plays this playlist.
			updateSeekBar();

			// A service that is already paused makes the elapsed time blink at once, matching what
			// a Paused broadcast would do.
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if(playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if(p != null && p.size() != 0) {
					if(playlist.isSameAs(p)) {
						// keep the service's copy so both sides share the same playlist
						playlist = p;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					// The service has no list or an empty one, so it takes ours; a non-empty list
					// that differs from ours is left in place and keeps playing.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// pendingRefresh is true only on a fresh launch. Here it starts track 0 once the
				// service is available, under the same rule as refreshList, and is then cleared,
				// so a rebind does not restart playback.
				if(pendingRefresh) {
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() || audioService.isPaused() && !matches) {
						playIndex(0);
					}
					pendingRefresh =false;
				}
			}

			// Redraws the shuffle and repeat indicators from the stored modes now that the service
			// is known.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// On connect the cache service is asked to queue a save to this activity's cache file;
			// cacheLoader is dropped on disconnect.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.queueSave("Audio331026_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick toggles the current-time view between visible and invisible, giving the blinking
	 * display used while paused; nothing happens before that view has been looked up.
	 */
	private BlinkTimer blinker=new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays: it moves the seek bar and time label, then
	 * reposts itself only if still playing, so the loop ends by itself at pause or stop. A
	 * position of -1 means none is known and shows "0:00".
	 */
	private Runnable progressUpdater=new Runnable() {
		@Override
		public final void run() {
			if(audioService == null || seekBar == null) {
				return;
			}

			int progress = audioService.getPosition();
			if(progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
			else {
				seekBar.setProgress(progress);
				setCurrentTime("0:00");
			}

			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

///////////// OVERRIDE METHODS ///////////////////
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio331026_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array.
		Resources res=getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio331026_activity_title);

		// Inflates the controls bar into the stub. -1 is View.NO_ID, so the inflated root keeps
		// the id from its own layout instead of taking one from the stub.
		ViewStub stub= (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated=stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them on every
		// state change; the other buttons only need their listener.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button=(ImageButton)findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button=(ImageButton)findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button=(ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button=(ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}

		recyclerView=(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if(appId == -1) {
			appId=AppInfo.getAppId(this);
		}

		// Starts true and turns false only when a saved track-info lookup is found; together with
		// showingTrackInfo it picks the load age below.
		boolean	justLaunched=true;

		// Restores the state written by onSaveInstanceState, key for key; the saved status text is
		// put straight back into the title view.
		if(savedInstanceState != null) {
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingItem != null) {
				justLaunched=false;
			}

			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);

			statusText=savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set after the restore block, so a recreated activity never auto-starts track 0.
		pendingRefresh = savedInstanceState == null;

		// start loading here unless the playlist manager is already busy with this playlist
		if(!Audio331026_PlaylistManager.isLoadingOrExpanding(this)) {
			// The resource arrays decide the path: expandable lists go through the manager service
			// asynchronously, others are built here at once.
			playlistExpandable=Playlist.isExpandable(this,R.array.Audio331026_track_types,R.array.Audio331026_track_files);

			if(playlistExpandable) {
				// Loads the saved playlist file with a maximum age: 0 when the info dialog was
				// open or a lookup was pending, otherwise 86400000 ms, which is 24 hours. The
				// answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				needRefreshAction = true;
				// re-load the last playlist from disk
				loadPlaylist((showingTrackInfo || !justLaunched) ? 0L : 86400000L);
			}
			else {
				// Non-expandable lists are built synchronously from the four resource arrays with
				// the stored shuffle and repeat modes, then shown by refreshList. Starting track 0
				// usually waits for onServiceConnected, because the service is bound only in
				// onStart.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio331026/playlist_810944_633959_331026";

				expander = expander.withResources(
						this,
						R.array.Audio331026_track_files,
						R.array.Audio331026_track_titles,
						R.array.Audio331026_track_descriptions,
						R.array.Audio331026_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		}
		else {
			// The manager is already busy with this list, so nothing is started here. On a fresh
			// launch the flags are recomputed; after recreation the restored values stand, and the
			// manager's broadcast delivers the list later.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio331026_track_types,R.array.Audio331026_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner is requested now; with no menu yet this only sets startProgressPending
			// for onCreateOptionsMenu.
			if(Audio331026_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// the playlist manager may have finished loading or saving while this activity was stopped
		if(playlistExpandable) {
			AdManager.refresh();

			// EXPANDED runs the expansion again and SAVED reloads the file with the 24-hour age;
			// any other status leaves the list as it is.
			PlaylistStatus status= Audio331026_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start, so a change in the podcast preferences
		// takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent both names the service action and carries extras; BIND_AUTO_CREATE
		// creates the service if it is not running, and the connection callback arrives later on
		// the main thread.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when null; onStop unregisters and nulls them, so each
		// start registers one of each.
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter= new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter= new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Listens for the manager service's load, save, expand and error results for this
		// activity's playlist.
		if(playlistReceiver == null) {
			IntentFilter playlistFilter= new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Syncs the seek bar with the service if it is already bound; before binding the bar is
		// disabled.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int actionBarColor) {
		// -1 means no toolbar color was picked, so the bottom bar keeps its background; the
		// action-bar color is applied either way.
		if(toolbarColor != -1) {
			this.toolbarColor=toolbarColor;

			LinearLayout bottomBar=(LinearLayout)findViewById(R.id.music_controls);
			if (bottomBar != null) {
				bottomBar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(actionBarColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets primaryColor from the given action-bar color, or from the toolbar theme's text color
	 * when given -1, and derives secondaryColor as the theme's inactive shade of it. If the theme
	 * attribute is missing, primaryColor keeps its previous value and secondaryColor equals it.
	 * Play, pause, skip and the time texts get the primary tint; shuffle and repeat start with the
	 * secondary one, which their icon updates later change by mode.
	 */
	private void applyToolbarColors(int actionBarColor) {
		if (actionBarColor == -1) {
			int actionBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (actionBarTheme != 0) {
				actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, actionBarTheme));
				primaryColor = actionBarColor;
			}
		}
		else {
			primaryColor = actionBarColor;
		}
		secondaryColor = primaryColor;

		int actionBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (actionBarTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, actionBarTheme), primaryColor);
		}

		ImageView buttonImageView=(ImageView)findViewById(R.id.play);
		if(buttonImageView != null) {
			buttonImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView=(ImageView)findViewById(R.id.pause);
		if(buttonImageView != null) {
			buttonImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView=(TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView=(TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}

		buttonImageView=(ImageView)findViewById(R.id.prev);
		if(buttonImageView != null) {
			buttonImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		buttonImageView=(ImageView)findViewById(R.id.next);
		if(buttonImageView != null) {
			buttonImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		buttonImageView=(ImageView)findViewById(R.id.indicator_shuffle);
		if(buttonImageView != null) {
			buttonImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		buttonImageView=(ImageView)findViewById(R.id.indicator_repeat);
		if(buttonImageView != null) {
			buttonImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView=(TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if(playlistExpandable && !Audio331026_PlaylistManager.isSavingOrExpanding(this)) {
			// save the active playlist changes during shutdown
			savePlaylist();
		}
		// Cancels the cache reconciliation task, which stops at its next per-item cancellation
		// check.
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both bind flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes the next setTrackTitle and updateSeekBar look them up afresh;
		// hiding the spinner also clears startProgressPending.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position and the playlist's playback state and current track in
		// the activity's private preferences.
		savePosition();

		retaining = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The in-flight lookup item is saved so onCreate can treat the restart as a continuation;
		// the scroll offset is read from the live dialog only while it is shown.
		if (gettingItem != null) {
			outState.putParcelable("GettingTrackInfo",gettingItem);
		}
		outState.putString("LastBad7Html",lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollview=trackInfoView.findViewById(R.id.scrollview);
			if(scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running lookup and forgets its item, then drops the service reference and
		// stops the blink timer.
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask=null;
		}

		gettingItem=null;

		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 shows track info. Its inflated view is kept in trackInfoView because
			// onPrepareTrackInfoDialog fills it on every show; OK and cancel both clear
			// showingTrackInfo.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio331026.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio331026.this.showingTrackInfo = false;
					}
				}).create();
			}
			// Dialog 3 is the wait spinner for a lookup. Cancelling it while a task runs cancels
			// the task and removes the dialog, so the next showDialog(3) builds a fresh one and
			// onPrepareDialog starts a new lookup.
			case 3: {
				ProgressDialog dlg= new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							gettingItem=null;
							removeDialog(3);
						}
					}
				});

				return dlg;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills dialog 2 from the trackInfo fields. The title falls back to the no-title string; every
	 * other section's heading, divider line and text are shown together when its value is
	 * non-empty and hidden together when not. With artist "" and album "Live", the artist rows are
	 * hidden and the album rows read "Live".
	 */
	private void onPrepareTrackInfoDialog(Dialog dialog) {
		if(showingTrackInfo && trackInfoView != null) {
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle :
						getString(R.string.track_has_no_title));
			}

			View heading, line;

			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoArtist);
					textView2.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoAlbum);
					textView2.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoYear);
					textView2.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoShoutcast);
					textView2.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoDescription);
					textView2.setVisibility(View.VISIBLE);

					// restore the scroll position the dialog had before
					final ScrollView scrollview=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the dialog has taken in the new text
					// rather than against its old content.
					if(scrollview != null) {
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.scrollTo(0, Audio331026.this.trackInfoScrollY);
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
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				onPrepareTrackInfoDialog(dialog);
				break;
			}
			// Preparing dialog 3 starts the lookup for gettingItem, so every showDialog(3) fetches
			// afresh; the spinner stays up until showTrackInfo removes it or the user cancels.
			case 3: {
				final AudioItem item = gettingItem;
				// A null item means there is nothing to fetch. The removal, and the failure told, is
				// posted so it runs after this prepare call has returned.
				if(item == null) {
					if(handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
					return;
				}

				// Live streams fetch the server status through Downloader unless the URI is null
				// or matches lastBadHtml, in which case empty metadata is shown at once.
				if(item.type.isLiveStream()) {
					if(isNewHtml(item.uri)) {
						gettingItem=item;
						Downloader task=new Downloader(new DownloadCallback(this, item));
						loadTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item,TrackMetadata.empty());
					}
					return;
				}

				gettingItem=item;

				TrackInfoCallback listener= new TrackInfoCallback(this, item);

				// Bundled items are read from the assets, prefixed by the playlist folder when it
				// is non-empty: folder "sounds" with uri "a.mp3" opens "sounds/a.mp3", an empty or
				// null folder opens "a.mp3".
				if(item.isAsset()) {
					AssetInfoTask task=new AssetInfoTask(listener);
					loadTask=task;
					try {
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException e) {
						// If the asset cannot be opened, the lookup state is cleared and
						// ShowTrackInfoTask is posted for the item, so the dialog change happens
						// after this prepare call returns.
						e.printStackTrace();
						loadTask=null;
						gettingItem=null;
						if(handler != null) {
							handler.post(new ShowTrackInfoTask(this, item));
						}
					}
					return;
				}

				// Any other item is read by RemoteInfoTask from its URI.
				RemoteInfoTask task=new RemoteInfoTask(listener);
				loadTask=task;
				task.execute(new String[]{item.uri});
				break;
			}
		}
	}

	/**
	 * Returns false for null and for the URI recorded as lastBadHtml; any other string counts as
	 * new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Real metadata, meaning anything but the shared empty instance compared by identity, appends
	 * the current song after a blank line to the title and builds a five-line status block: online
	 * or offline, current and unique listeners, peak, maximum and bitrate. An empty song title
	 * leaves just the item's own title. Artist, album and year are always cleared, and the
	 * description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata info) {
		String shoutcast;
		if(info != null && info != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog switch: the spinner is removed, the
	 * texts are filled, the scroll goes back to the top and dialog 2 is shown, whose prepare step
	 * fills its views. Posting lets callers inside onPrepareDialog or a task callback return
	 * before the dialogs change.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		loadTask = null;
		gettingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The steps the track-info helpers (DownloadCallback, TrackInfoCallback, ShowTrackInfoTask,
	 * TrackInfoErrorTask) take on this screen: handleTrackMetadata hands a stream's status to
	 * showTrackInfo, resetTrackInfo forgets the finished lookup, scrollTrackInfoToTop opens the
	 * info at its top.
	 */
	static void handleTrackMetadata(Audio331026 activity, AudioItem item, TrackMetadata info) {
		activity.showTrackInfo(item, info);
	}

	static void resetTrackInfo(Audio331026 activity) {
		activity.loadTask = null;
		activity.gettingItem = null;
	}

	static void scrollTrackInfoToTop(Audio331026 activity) {
		activity.trackInfoScrollY = 0;
	}

///////////// INSTANCE METHODS ///////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action sits in the toolbar only when shareInMenu is set; otherwise it is
		// removed from the inflated menu.
		if (shareInMenu) {
			MenuItem item=menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and stored so
		// showRefreshProgress can expand its action view; a spinner requested before the menu
		// existed is started now.
		if (this.needRefreshAction) {
			refreshItem=menu.findItem(R.id.refresh);
			if(startProgressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem=null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,menu,false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored shuffle mode and the stored repeat mode;
		// a repeat mode matching no case keeps the off entry.
		int resId= 0;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				} else {
					resId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = subMenu.findItem(resId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						resId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem shuffleItem = subMenu.findItem(resId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		boolean handled = super.onPrepareOptionsMenu(menu);

		return handled;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 50 is the system write-settings screen opened by requestWriteSettings. If
		// the permission is now held, the parked sound request resumes and may go on to ask for
		// storage permission; otherwise it is dropped.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestType != -1 && pendingRequestItem != -1) {
					setSoundWithPermission(pendingRequestType,pendingRequestItem);
				}
			}
			else {
				pendingRequestType=-1;
				pendingRequestItem=-1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 come from setSoundWithPermission and apply the parked item as
		// ringtone, notification or alarm when the first grant succeeded. The parked request is
		// cleared on every path, including denial and other codes.
		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingRequestItem,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingRequestItem,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingRequestItem,RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestType= -1;
		pendingRequestItem=-1;
	}

	/**
	 * Before API 23 the write-settings permission comes with the install, so only newer systems
	 * need Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean grant=false;

		if(Build.VERSION.SDK_INT >= 23) {
			grant=Settings.System.canWrite(this);
		}
		else {
			grant=true;
		}

		return grant;
	}

	/**
	 * Parks the request and explains why the write-settings screen is needed; OK opens that system
	 * screen for this package with request code 50, and any other outcome drops the request.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingRequestType= type;
		pendingRequestItem=index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int clicked) {
						switch(clicked) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestType=-1;
								pendingRequestItem=-1;
								break;
							}
							default: {
								pendingRequestType=-1;
								pendingRequestItem=-1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType=-1;
						pendingRequestItem=-1;
					}
				}
		);
	}

	/**
	 * One listener serves both buttons and tells them apart by the button code it is given.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+ "_event";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean	handled=false;

		switch(item.getItemId()) {
			// Always just reports that there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled=true;
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position first, so refreshList can scroll back to it when the
				// expanded list arrives, then asks the manager to expand again.
				savePosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled=true;
				break;
			}
			// Repeat choices apply only when a playlist exists; otherwise handled stays false and
			// the base class gets the item.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			// Share text prefers the service's now-playing text unless it is the no-track string,
			// adding the URI of a remote current item; without a service track it uses the
			// playlist's current item, and with nothing usable it names the app.
			case R.id.share: {
				String	label = "";
				if (audioService != null && audioService.hasTrack()) {
					String	title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						label = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if (label.length() > 0) {
							label += " ";
						}
						label += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					label = getTrackLabel(playlist.getCurrentItem());
				}
				if (label.length() == 0) {
					label = getString(R.string.listening_to, AppInfo.getAppName(this,appId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, label);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// Shuffle choices leave handled false, so the base class still sees the item after the
			// mode is set.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			// Stop is sent as an intent to the service class; nothing is sent without a service.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		if (!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other row is played, subject to the adapter check in
		// playIndex.
		if(position < 0) {
			return;
		}
		playIndex(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds a row menu where the group id names the action and the item id is the row
		// position, which onContextItemSelected reads back. Track info is offered only for a real
		// item, and the ringtone entry only on devices with phone service.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if(item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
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
	 * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE rules it
	 * out.
	 */
	private boolean	hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected(MenuItem contextItem) {
		// The item id is the row position set in onCreateItemContextMenu; -1 goes to the base
		// class.
		int index = contextItem.getItemId();
		if(index == -1) {
			return super.onContextItemSelected(contextItem);
		}

		int groupId = contextItem.getGroupId();

		switch (groupId) {
			// Track info records the item and shows dialog 3, whose prepare step starts the
			// lookup.
			case 6: {	// track info
				if(playlist != null) {
					AudioItem item = playlist.getItem(index);
					if(item != null) {
						boolean showUrlInstead=item.type.isLiveStream();
						gettingItem=item;
						showDialog(3);
					}
				}
				break;
			}
			// Each sound entry first needs write-settings access, then storage permission inside
			// setSoundWithPermission.
			case 1: {	// ringtone
				if (ringtoneEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(1,index);
					}
					else {
						requestWriteSettings(1, index);
					}
				}
				break;
			}
			case 2: {	// notification sound
				if (notificationEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(2,index);
					}
					else {
						requestWriteSettings(2, index);
					}
				}
				break;
			}
			case 3: {	// alarm sound
				if (alarmEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(3,index);
					}
					else {
						requestWriteSettings(3, index);
					}
				}
				break;
			}
			// Share builds a text intent from the row's label, falling back to the app name; a
			// missing item or playlist shows an error toast instead.
			case 4: {	// share
				if (shareEnabled) {
					Intent sendIntent = null;

					if(playlist != null) {
						AudioItem item = playlist.getItem(index);
						if(item != null) {
							String message = getTrackLabel(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this,appId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}
			// Download goes straight to the bound cache service, or through a DOWNLOAD intent when
			// it is not bound; the last flag or the AUTOPLAY extra says whether to play
			// afterwards. Live streams and items not marked cacheable are skipped.
			case 11: {	// download and play
				if(playlist != null) {
					AudioItem item = playlist.getItem(index);
					if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.download(item.uri,false,true);
						}
						else {
							Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY",true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {	// download only
				if(playlist != null) {
					AudioItem item=playlist.getItem(index);
					if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.download(item.uri,false,false);
						}
						else {
							Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY",false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling works only through a bound cache service.
			case 13: {	// cancel download
				if(playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					if(item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {	// play
				playIndex(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds.
			case 16: {	// pause
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition =0;
					audioService.setAutoPlay(false);
					Intent	startIntent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				break;
			}
			case 17: {	// stop
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition =0;
					audioService.setAutoPlay(false);
					Intent	startIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				break;
			}
			// Resetting progress on the service's current track also seeks the service to 0; for
			// other rows only the cache record is reset, which needs the cache service. The list
			// is redrawn when anything changed.
			case 18: {	// reset track progress
				if(audioService != null && playlist != null) {
					boolean changed = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition =0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if(cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}

					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletion goes through the bound cache service, or a DELETE intent when it is not
			// bound.
			case 19: {	// delete cached file
				if(playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(contextItem);
			}
		}

		return true;
	}

	/**
	 * Sends the item to SetRingtoneService with the playlist folder and the RingtoneManager type.
	 * A toast refuses the request when external storage is not mounted, when the item is a live
	 * stream, when a ringtone is asked for on a device without phone service, or when the index or
	 * playlist is missing. The outcome comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)		{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, so callers pass 1, 2 or 4.
	 */
	private String getTypeName(int type) {
		int stringResId;

		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringResId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: "+ type);
			}
		}

		return getString(stringResId);
	}

	/**
	 * Makes the row current, then, if the adapter has an item there and the service is known,
	 * hands the service this playlist and sends a play intent with the index. Without a service
	 * nothing is sent, though the current index has still moved.
	 */
	private void playIndex(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition =0;
			audioService.setAutoPlay(false);

			Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView lets updateSeekBar fetch the new now-playing text. If the
			// connection is gone, the same intent is used to bind again and the seek bar waits for
			// onServiceConnected.
			titleView = null;
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Puts the playlist into the adapter, creating it on the first call, and scrolls to the row
	 * saved by savePosition, 0 if none.
	 */
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331026));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// On a fresh launch with the service already bound, track 0 starts when the service is
		// stopped, or paused on a different list; a service paused on this same list stays paused.
		// Since && binds tighter than ||, the test reads stopped || (paused && !matches).
		if(pendingRefresh && playlist != null && audioService != null) {
			boolean matches = playlist.isSameAs(audioService.getPlaylist());
			if(audioService.isStopped() || audioService.isPaused() && !matches) {
				playIndex(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * The pause button shows only while the service plays this playlist; while it plays another
	 * list the play button stays visible. Exactly one of the two is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean	playing) {
		playing = playing && isPlayingThisPlaylist();

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setTrackTitle(String text) {
		statusText=text;

		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if(blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The view is forced visible after stopping, since the timer may have left it hidden
	 * mid-blink.
	 */
	private void stopBlinking() {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * True only when a cache service is bound, the URI is non-empty and a file exists at the
	 * service's path for it.
	 */
	private boolean hasCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Re-fetches the seek bar each call because onStop drops it. The bar is enabled only while the
	 * service plays this playlist; then its maximum becomes the track duration, the labels show
	 * position and duration (-1 shows "0:00"), and the one-second updater starts if playing. A
	 * fresh change listener is installed on every call, and user drags seek the service only while
	 * this playlist is the one playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null) {
			return;
		}

		if (audioService == null ||
				!isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
		}
		else {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				if(titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress=audioService.getPosition();
				String	label="0:00";
				if(progress != -1) {
					seekBar.setProgress(progress);
					label=TimeFormatter.format(progress);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTime(label);

				int duration = audioService.getDuration();
				if(duration != -1) {
					label=TimeFormatter.format(duration);
				}
				else {
					label = "0:00";
				}
				setTotalTime(label);

				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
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
		}
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			// Play hands the service this playlist and starts its current index, or 0 without a
			// playlist.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition =0;

					Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE",0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			}
			else if(id == R.id.prev) {
				// Previous and next go through the service while it plays this list; otherwise
				// only the playlist's own current index moves and the rows are redrawn, without
				// starting playback.
				if(isPlayingThisPlaylist()) {
					Intent intent=new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent intent=new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if(id == R.id.indicator_shuffle) {
				// The shuffle button flips between sequential and shuffle; the repeat button below
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a short toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				return;
			}
			else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				return;
			}

		}
	}

	@Override
	protected void onUserLeaveHint () {
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL; an unknown name makes valueOf throw.
	 * The playlist, then the service, then SEQUENTIAL are used only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}

		if(shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to our playlist, reshuffling it when shuffle is turned on, then to the
	 * service's list, which is reshuffled only when its order differs from ours, so a list shared
	 * by both sides is not shuffled twice. The choice is committed synchronously to the shared
	 * preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist clones = null;
		if(audioService != null) {
			clones = audioService.getPlaylist();
		}

		if(clones != null) {
			clones.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !clones.hasSameOrder(playlist))) {
				clones.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor= preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of stacking messages.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shuffle on is tinted primaryColor and off secondaryColor; only the off state resets the
	 * drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		int tintColorId;

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColorId = secondaryColor;
					break;
				}
				case SHUFFLE: {
					tintColorId = primaryColor;
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColorId = secondaryColor;
					indicator.setColorFilter(tintColorId, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(tintColorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup as getShuffleMode under the REPEAT_MODE key, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Pushes the mode to the service and our playlist, redraws the icon and commits the choice
	 * synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor= preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
	 * in tint, secondary for off and primary for all.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int	tintColorId;

		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColorId = secondaryColor;
					break;
				} case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColorId = primaryColor;
					break;
				} case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColorId = primaryColor;
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				} default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColorId = secondaryColor;
					indicator.setColorFilter(tintColorId, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(tintColorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Saves the first fully visible row, 0 when none, to the activity's own preferences, separate
	 * from the shared file getPrefs uses; refreshList reads it back. With a playlist, its playback
	 * state name and current index are stored too.
	 */
	private void savePosition() {
		if(layoutManager != null) {
			int i =layoutManager.findFirstCompletelyVisibleItemPosition();
			if(i == -1) {
				i =0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor
						editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", i);

					if(playlist != null) {
						editor.putString("playerState",playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


////////////MEDIA PLAYER /////////////////
	private boolean isPlayingThisPlaylist() {
		// Compares with isSameAs, so true means the service holds this list, not merely that both
		// are set.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
///////////////////////////////////////

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded or expanded list to the service while keeping its place. With no
		// list in the service, the new one is handed over directly. If the service's list differs
		// from our old one and is not the same as the new one, the method returns and the service
		// keeps its list. Otherwise the current index carries over: the service list's index when
		// its item is the one playing, else the playing item's position in the new list, found by
		// item then by URI, and the service's playback state is copied.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// keep the track the service is on as the current one
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition =0;
		}
	}

	/**
	 * Name of the shared preferences file holding the shuffle and repeat modes.
	 */
	private static final String PACKAGE="com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity";
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
	}

	/**
	 * Asks the manager service to read the saved playlist file, passing the maximum age in
	 * milliseconds; the answer comes back as a broadcast.
	 */
	private void loadPlaylist(long	expirationAge) {
		Intent intent=new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.action.LOAD", null, this, Audio331026_PlaylistManager.class);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331026_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS",expirationAge);
		startService(intent);
	}

	/**
	 * The list is put into the manager's static slot before the SAVE intent is sent, so it is in
	 * place when that action runs.
	 */
	private void savePlaylist() {
		Intent intent=new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.action.SAVE", null, this, Audio331026_PlaylistManager.class);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331026_playlist.json");
		Audio331026_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Puts a freshly built list into the manager's slot, then passes the four resource array ids
	 * and the file name so the manager can expand and then save it; the spinner starts now, and
	 * PLAYLIST_EXPANDED or an expansion error stops it.
	 */
	private void startPlaylistExpand() {
		Intent intent=new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331026_PlaylistManager.class);

		Playlist.PlaylistExpander expander= new Playlist.PlaylistExpander(this);
		expander.path = "Audio331026/playlist_810944_633959_331026";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio331026_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331026_track_files);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331026_track_titles);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331026_track_descriptions);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331026_track_types);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331026_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise marks the spinner as
	 * pending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean	pending=true;
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}

		startProgressPending=pending;
	}

	private void hideRefreshProgress() {
		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressPending=false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String	action= intent.getAction();

			if(!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: false without a service, true when the
				// service has no list or holds one that is the same as the old list.
				boolean serviceListMatches = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio331026_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null) {
					// The new list takes the stored repeat and shuffle modes, is synced with the
					// service, shown and saved back; when the service was on the old list it gets
					// the new one outright.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIcons();

					savePlaylist();

					if (serviceListMatches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition =0;
					}

					updateSeekBar();

					// A service paused on this list makes the time blink, as onServiceConnected
					// does.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// reload from resources if not already loaded from the file
				startPlaylistExpand();
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except that nothing is saved here, since the expand request
				// carried SAVE_AFTER_EXPANDING, and the spinner stops even when no list came back.
				boolean serviceListMatches = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio331026_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIcons();

					if (serviceListMatches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331026.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status extra names a PlaylistStatus; only an expansion failure changes the
				// screen, by stopping the spinner. An unknown name makes valueOf throw.
				String statusText=intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String	action=intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another list leaves these controls alone.
			if(!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
				intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE",0);
				// The state arrives as an enum name; a missing or unknown name makes valueOf
				// throw.
				AudioService.PlaybackState	state=AudioService.PlaybackState.valueOf(stateName);

				// Preparing shows the new title and the pause button and resets the time; Stopped
				// resets progress and blanks the title unless it is the no-track text; Playing
				// resyncs the seek bar, which restarts the updater; Paused starts the blinking
				// time.
				switch (state) {
					case Preparing: {
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();

						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updateSeekBar();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);

						startBlinking();
						break;
					}
				}

				// Rows are redrawn after every state change so each row reflects the new state.
				RecyclerView.Adapter listAdapter=recyclerView.getAdapter();
				if(listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
				// A seek reported by the service moves the bar and time label directly.
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no-track string. While the service is stopped, a real
				// text is blanked when the title already shows something other than the no-track
				// string, matching the Stopped handling.
				String	title=intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
				if(title == null || title.length() == 0) {
					title=getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
				// Error messages from the service replace the title text.
				String message=intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache service's records in line with the playlist off the main thread and reports
	 * whether anything changed, so onPostExecute redraws the list only then. It reads the
	 * activity's playlist and services directly and checks for cancellation before each item.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio331026 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean dataChanged = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a player service it drops the cached flag for files that are not kept or
				// are gone, starts queued downloads when auto-download is on, marks tracks still
				// recorded as playing or streaming as stopped unless they are the current one, and
				// sets the current track to streaming, playing or paused from the service state.
				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, the empty item is used as the current
					// one, so no row counts as the playing track.
					AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isItemSameTrack = item.isSameAs(currentItem);
							if (activity.cacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// forget cached files that are not kept or no longer exist
								if (cacheItem.cached && !(keepCache && activity.hasCachedFile(uri))) {
									activity.cacheService.setCached(uri, false);
									dataChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() &&
											!item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isItemSameTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							if (isPlaylist && isItemSameTrack) {
								AudioCacheService cacheService;
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = activity.cacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService = activity.cacheService;
									state = CacheItem.CacheState.PAUSED;
								} else {
									// A current track that is neither playing nor paused keeps its
									// recorded status.
									continue;
								}

								cacheService.setStatus(uri, state);
								dataChanged = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.isKnown(uri) && activity.cacheService.getItem(uri).cached
									&& !(keepCache && activity.hasCachedFile(uri))) {
								activity.cacheService.setCached(uri, false);
								dataChanged = true;
							}
						}
					}
				}
			}

			else if(activity.playlist != null) {
				AudioCacheService cacheService=activity.cacheService;
			}

			// The Boolean result is true when any cache record was changed.
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean outcome = (Boolean) resultObject;

			if(!isCancelled() &&
					outcome.booleanValue() &&
					activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
