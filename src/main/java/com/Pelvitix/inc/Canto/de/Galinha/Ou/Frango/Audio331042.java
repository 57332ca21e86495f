/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls that drive a bound AudioService, plus per-track context actions for
 * track info, ringtones, sharing and cache work. onCreate either builds the playlist from resource
 * arrays or asks Audio331042_PlaylistManager to load or expand it, and PlaylistManagerReceiver
 * takes in the result broadcast. onStart binds the player and registers the receivers,
 * onServiceConnected reconciles this playlist with the service's, and onStop may save the
 * playlist, then unbinds and unregisters. Shuffle and repeat modes persist in shared preferences,
 * and track-info state survives recreation through the instance bundle.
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
 * Serves as the click listener for the play, pause, previous, next, shuffle and repeat buttons,
 * and as the PlaylistAdapter's item and context-menu listener, so row taps arrive in onItemClick
 * and long presses in onCreateItemContextMenu. The field playlist is the state nearly every method
 * reads; service and cacheService are set only when their bindings connect.
 */
public class Audio331042 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Background color for the music controls bar, taken from the toolbar swatch in
	 * onToolbarSwatchReady; a primary of -1 leaves it unchanged.
	 */
	private int toolbarColor;

	/**
	 * Static, so every instance shares it; isParentReachable asks it about this activity, passing
	 * the string "material".
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means not yet set. onCreate fills it from AppInfo.getAppId.
	 */
	int listenerColorIndex = -1;

	/**
	 * Codes 1 to 3 select the ringtone, notification and alarm sound types.
	 * requestStoragePermission and onRequestPermissionsResult each map them to a RingtoneManager
	 * type, so adding a sound type means adding a case in both places.
	 */
	private static final int READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_1 = 1;
	private static final int READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_2 = 2;
	private static final int READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_3 = 3;
	/**
	 * Request code for the system write-settings screen opened with startActivityForResult;
	 * onActivityResult matches on it to resume the pending ringtone action.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * Together these carry a ringtone request across the asynchronous permission steps: the
	 * request code picks the sound type and the action is the playlist index of the chosen track.
	 * -1 means nothing is pending, and each cancel, denial or completion resets both to -1.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionAction = -1;

	// Context menu groups.
	private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
	/**
	 * Each context entry's group id names the action and its item id is the playlist index of the
	 * row; onContextItemSelected reads both back, so group values must stay distinct.
	 */
	private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
	private static final int ALARM_CONTEXT_MENU_GROUP = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP = 4;
	private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
	private static final int DOWNLOAD_CONTEXT_MENU_GROUP = 11;
	private static final int DOWNLOAD_ONLY_CONTEXT_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
	private static final int PLAY_CONTEXT_MENU_GROUP = 14;
	private static final int PLAY_ALTERNATE_CONTEXT_MENU_GROUP = 15;
	private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
	private static final int STOP_CONTEXT_MENU_GROUP = 17;
	private static final int REWIND_CONTEXT_MENU_GROUP = 18;
	private static final int DELETE_CONTEXT_MENU_GROUP = 19;

	// Dialog ids.
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog once and onPrepareDialog
	 * refreshes it on every show; the progress dialog is removed with removeDialog after each
	 * lookup, so its next show builds it again.
	 */
	private static final int GETTING_TRACK_INFO_PROGRESS = 3;

	/**
	 * Overwritten from PodcastPreferences in every onStart; STREAM holds only until the first
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY go into the activity's own
	 * getPreferences file. The shuffle and repeat keys go into the named file from getPrefs and
	 * hold enum names that are read back with valueOf.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	private static boolean firstRun = true;

	/**
	 * Reused, so a new message replaces the text of the toast already showing instead of queuing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Inflated by onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog and onSaveInstanceState
	 * look up its text and scroll views.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the info dialog. onSaveInstanceState captures it while the dialog shows,
	 * and a posted scrollTo in onPrepareDialog applies it again; each new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's model: setTrackInfo fills them, onPrepareDialog shows
	 * each non-empty one and hides the rest, and they round-trip through the instance bundle so a
	 * recreated activity can show the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Item whose track info is being fetched.
	AudioItem pendingItem;
	/**
	 * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared once a result reaches showTrackInfoDialog.
	 */
	TrackInfoTask currentTask;
	/**
	 * isNewTrackTitle compares an item's uri against this value. It is saved and restored with
	 * the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Semi-opaque white until applyThemeColors runs. lightColor tints active controls and the time
	 * texts; darkColor tints the shuffle and repeat indicators in their off state.
	 */
	private int lightColor = 0xDFFFFFFF;
	private int darkColor = 0xDFFFFFFF;

	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for an expandable
	 * playlist.
	 */
	private boolean needRefresh;
	/**
	 * Menu item whose action view serves as the refresh spinner; null until the menu is created
	 * with needRefresh set.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the spinner is requested before refreshItem exists. onCreateOptionsMenu starts the
	 * spinner at that point, and the flag survives recreation through the instance bundle.
	 */
	private boolean refreshPending;
	/**
	 * True from the moment the info dialog is shown until its OK button or a cancel. On recreation
	 * it makes onCreate request the playlist load with no age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the track resource arrays describe a playlist that the manager must load or expand.
	 * It decides between the manager path and the direct resource build, and it gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean needInitialRefresh;
	private boolean retainingInstance;

	// Allow the features controlled by these values to be turned on or off.
	private boolean allowRingtone = true;
	/**
	 * Each flag gates both adding the matching context entry and acting on it when it is chosen;
	 * with allowShare false the share entry is never offered.
	 */
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = false;
	/**
	 * When true, the options menu keeps the share action as an always-visible icon; when false,
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareButton = false;

	private boolean blinkVisible = false;

	// Current track title.
	private String statusText;

	/**
	 * Set from each connection's binder. service is cleared in onDestroy; callers test it for null
	 * directly or through isServicePlayingThisPlaylist.
	 */
	private AudioService service;
	private AudioCacheService cacheService;

	// These get set when a ServiceBinder is established.
	private boolean serviceBound = false;
	private boolean cacheBound = false;

	/**
	 * Set when onStart or playTrackAt issues a bind and cleared when onStop unbinds, so onStart
	 * does not bind a second time while a connection is pending.
	 */
	private boolean bindRequested = false;

	// Used for posting delayed code.
	private final Handler handler = new Handler();

	/**
	 * Looked up lazily with findViewById by the methods that toggle them, so null here only means
	 * not found yet.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * refreshList puts a PlaylistAdapter on recyclerView; layoutManager supplies the scroll
	 * position that saveListPosition stores.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Cached after the first lookup. onStop nulls trackTitleView and seekBar, so the next
	 * refreshControls looks them up again and reloads the title from the service.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private int displayRotation = -1;

	/**
	 * A non-null receiver is a registered one. onStart registers each null receiver, and onStop
	 * unregisters it and sets it back to null, keeping registration and unregistration paired.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The list this screen shows. onServiceConnected may replace it with the service's instance,
	 * and PlaylistManagerReceiver may replace it with the manager's result.
	 */
	private Playlist playlist;

	private PlaylistLoadTask infoTask;

	/**
	 * Cancelled and cleared in onStop; its background loops test isCancelled between items.
	 */
	private CacheCheckTask cacheCheckTask;

	/**
	 * Runs on each connection to AudioService. It stores the service and refreshes the controls,
	 * then adopts the service's playlist when it matches this one, or hands this playlist to a
	 * service that has none.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Get a reference to the service.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The binder exposes the service through serviceReference; the cast expects the binder
			// type that AudioService returns.
			service = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			// refreshControls runs before the playlists are reconciled, so at this point the seek
			// bar is enabled only if the service already holds a matching playlist.
			refreshControls();

			// If the service is paused then let the current time blink.
			if (service.getState() == AudioService.PlaybackState.Paused) {
				startProgressBlinker();
			}

			if (playlist != null && service != null) {
				Playlist servicePlaylist = service.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// This playlist matches the playlist already in the service, so use the
						// playlist from the service.
						playlist = servicePlaylist;
						// The start offset is cleared and auto play switched off, as playTrackAt
						// also does before it hands over a playlist.
						service.startPosition = 0;
						service.setAutoPlay(false);

						// Update the list view.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						// The adapter gets the service's instance too, so the list's current-track
						// indicator follows the service's index.
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist. Export the current playlist to it.
					service.setPlaylist(playlist);
					service.startPosition = 0;
					service.setAutoPlay(false);
				}

				// needInitialRefresh is set only on a fresh create. Here it applies the same
				// service state check as refreshList. Whichever of the two sees both the playlist
				// and the service first uses up the flag, so auto-play happens at most once.
				if (needInitialRefresh) {
					boolean same = playlist.isSameAs(service.getPlaylist());
					// && binds tighter than ||, so this plays track 0 when the service is stopped,
					// or when it is paused on a different playlist. Examples: stopped plays track
					// 0; paused on another list plays track 0; paused on this list stays paused.
					if (service.isStopped() || service.isPaused() && !same) {
						playTrackAt(0);
					}
					needInitialRefresh = false;
				}
			}

			// The indicators read the persisted modes, so they agree with what the option menus
			// check.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it queues a save of the cache records under the
	 * given file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Get a reference to the service.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			cacheService.queueSave("Audio331042_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			infoTask = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run applies the flag and then inverts it. With blinkVisible false the time
			// hides and the next run shows it again. stopProgressBlinker forces the view visible,
			// whatever phase the last run left.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. Each run shows the current position and reposts itself with
	 * a 1000 ms delay only while the service reports playing, so pausing or stopping ends the
	 * loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (service != null) {
				if (seekBar != null) {
					int seekPosition = service.getPosition();
					// -1 means the service has no position, so the time text falls back to 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// Keep updating while playing.
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title with "(album, artist, year)" minus any empty
	 * parts, then a remote uri, or the bare uri when there is no title. Example: title Song,
	 * artist Band, year 1999 and no album gives "Song (Band, 1999)". A null item, or one with no
	 * title and no uri, passes an empty string to the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// Append album, artist, year if present.
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}

				// Append the file location if it's a link.
				if (item.isRemote()) {
					// title is non-empty on this branch, so the uri follows a single space.
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The pending fields are stored first because the rationale dialog and
	 * onRequestPermissionsResult read them later instead of the arguments. There are three
	 * outcomes: show a rationale dialog, ask the system directly, or, when WRITE_EXTERNAL_STORAGE
	 * is already granted, set the sound now and clear the pending state.
	 */
	private void requestStoragePermission(int requestCode, int action) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionAction = action;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking for it.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// Uses the stored code rather than the argument, because this callback
							// runs after the method has returned.
							ActivityCompat.requestPermissions(Audio331042.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequestCode);
							break;

						default:
							pendingPermissionRequestCode = -1;
							pendingPermissionAction = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionAction = -1;
					}
				});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			// The answer arrives in onRequestPermissionsResult, which takes the playlist index
			// from pendingPermissionAction.
			return;
		}

		// Permission is already granted, so finish the action.
		switch (requestCode) {
		case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_1:
			setAsRingtone(action, RingtoneManager.TYPE_RINGTONE);
			break;

		case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_2:
			setAsRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_3:
			setAsRingtone(action, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age in
	 * milliseconds. PlaylistManagerReceiver handles the outcome through the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.action.LOAD", null, this,
				Audio331042_PlaylistManager.class);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331042_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the trackInfo fields for the dialog. With real metadata, the title becomes the item
	 * title, a blank line and the song title, and the status text lists online state, listeners,
	 * peak, maximum and bitrate on separate lines; a status of 0 reads offline. The check against
	 * TrackMetadata.empty() compares references, so only that instance counts as no metadata.
	 * Artist, album and year are always blanked, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem currentItem, TrackMetadata metadata) {
		String shoutcast;

		// Set up the title text with the song title if it's valid.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = currentItem.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = currentItem.title;
			}

			// Format the Shoutcast metadata.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = currentItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;

		// Clear the values that aren't available.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = currentItem.description;
	}

	/**
	 * Called when a lookup finishes. It clears the task and pending item at once, so a state save
	 * in between records no lookup in progress. It then posts the dialog swap to the handler: the
	 * progress dialog is removed before the info dialog is shown, scrolled back to the top.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// No longer getting info.
					removeDialog(GETTING_TRACK_INFO_PROGRESS);

					setTrackInfo(item, metadata);

					// Reset the scroll position.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewTrackTitle(item.uri);
				}
			});
		}
	}

	/**
	 * The steps the track-info helpers (Audio331042$16 to $19) take on this screen: showTrackInfo
	 * hands a stream's status to showTrackInfoDialog, resetTrackInfo forgets the finished lookup,
	 * scrollTrackInfoToTop opens the info at its top.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		showTrackInfoDialog(item, metadata);
	}

	void resetTrackInfo() {
		currentTask = null;
		pendingItem = null;
	}

	void scrollTrackInfoToTop() {
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dark inactive tint, and SHUFFLE keeps the current
	 * icon and tints it light. Any other value takes the dark look and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode enumValue) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;

			// Set the image and color for the shuffle state.
			switch (enumValue) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = darkColor;
				break;

			case SHUFFLE:
				color = lightColor;
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, updates the button,
	 * persists the mode's name, and shows a toast only when a message is given (menu paths pass
	 * null). hasSameOrder stops a second shuffle when the service's list already has this
	 * playlist's new order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode enumValue, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = enumValue;
			if (enumValue == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Copy the mode into the service's playlist if it exists.
		Playlist playlistService;
		if (service != null) {
			playlistService = service.getPlaylist();
		} else {
			playlistService = null;
		}
		if (playlistService != null) {
			playlistService.shuffleMode = enumValue;

			// Make sure we haven't already shuffled it.
			if (enumValue == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlistService.hasSameOrder(playlist) : true)) {
				playlistService.shuffle();
			}
		}

		// Update the indicator.
		updateShuffleIndicator(enumValue);

		// Set the value in preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(SHUFFLE_MODE_KEY, enumValue.name());
				edit.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * OFF shows the repeat icon dark, ONE_TRACK the repeat-one icon light, and ALL_TRACKS the
	 * repeat icon light. Any other value takes the dark repeat icon and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode enumValue) {
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			int color;

			// Set the image and color for the repeat state.
			switch (enumValue) {
			case OFF:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = darkColor;
				break;

			case ONE_TRACK:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = lightColor;
				break;

			case ALL_TRACKS:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = lightColor;
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat needs no reordering, so the service, this playlist, the indicator and the preferences
	 * simply each take the value.
	 */
	private void setRepeatMode(Playlist.RepeatMode enumValue, String toastString) {
		if (service != null) {
			service.setRepeatMode(enumValue);
		}

		// Also store the repeat mode in the main playlist if it exists.
		if (playlist != null) {
			playlist.repeatMode = enumValue;
		}

		// Update the indicator.
		updateRepeatIndicator(enumValue);

		// Set the value in preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE_KEY, enumValue.name());
				edit.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Both buttons share dialogOnClickListener, which tells them apart by its which argument; the
	 * cancel listener covers the back key and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogOnClickListener,
			DialogInterface.OnCancelListener dialogOnCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogOnClickListener)
				.setNegativeButton(android.R.string.cancel, dialogOnClickListener).setOnCancelListener(dialogOnCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible, with pause shown only when playing is true and the
	 * service holds this playlist. Example: while the service plays some other list, this screen
	 * still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlayingThisPlaylist();

		// Set the views if necessary.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	// Returns whether the file is still in the cache.
	private boolean isCachedFile(String fileName) {
		// Needs the cache service bound, because the on-disk path comes from cacheService.getPath.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewTrackTitle(String title) {
		return title != null && !title.equals(lastBadHtml);
	}

	/**
	 * First step of the ringtone chain when the app may not change system settings. The positive
	 * button opens the system screen for this package with request code 50, and onActivityResult
	 * continues to the storage step; any other button or a cancel drops the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int action) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionAction = action;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE: {
					// Open the system screen for the write settings permission.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					break;
				}

				default:
					pendingPermissionRequestCode = -1;
					pendingPermissionAction = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequestCode = -1;
				pendingPermissionAction = -1;
			}
		});
	}

	// Puts the loaded playlist into the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist selectedList) {
		// Without a service nothing happens. If the service's list equals this.playlist, the index
		// search is skipped. If it is not even the same list as selectedList, the method returns
		// and leaves the service's playlist alone. Otherwise the service's current index is
		// checked against its current item; failing that, the item is looked up in selectedList
		// first by equality, then by uri. Example: the playing track sits at index 5 of the
		// reloaded list, so selectedList's current index becomes 5.
		if (service != null && selectedList != null) {
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(selectedList)) {
						return;
					}

					// Check if the current index matches the state item.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), service.getCurrentItem())) {
						// Search for the state item and use its index if found.
						AudioItem stateItem = service.getCurrentItem();
						if (stateItem != null) {
							trackIndex = selectedList.indexOf(stateItem);
							if (trackIndex == -1) {
								// Now do a looser search using just the filename.
								trackIndex = selectedList.indexOfUri(stateItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// If the index was valid then update the new playlist's index.
					if (selectedList.isValidIndex(trackIndex)) {
						selectedList.setCurrentIndex(trackIndex);
					}
				}

				// Copy the actual state from the service.
				selectedList.playbackState = service.getState();
			}

			service.setPlaylist(selectedList);
			service.startPosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * A secondary of -1 means no swatch color: lightColor then comes from the toolbar theme's text
	 * color, when that theme attribute resolves. darkColor starts equal to lightColor and becomes
	 * its inactive variant when the theme resolves. Play, pause, previous, next and the texts take
	 * lightColor; the shuffle and repeat indicators take darkColor.
	 */
	private void applyThemeColors(int secondary) {
		// Tint the player controls.
		if (secondary == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				lightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			lightColor = secondary;
		}
		darkColor = lightColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			darkColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), lightColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(lightColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(lightColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(lightColor);
		}
	}

	/**
	 * index is a playlist position carried in pendingPermissionAction through the permission
	 * steps. The checks run in order: storage mounted, playlist present, valid index, not a live
	 * stream, and phone support when the type is a ringtone; each failure shows a long toast and
	 * stops. On success, SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					// Make sure it's not a live stream.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// A device without phone support can't have a ringtone.
					if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start the ringtone service to set the selected item as a ringtone.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Moves the current index first, so the list indicator follows even without a service.
	 * Playback starts only if the adapter has an item at that position and the service is set; the
	 * service then gets this playlist and a play intent carrying the index. trackTitleView is
	 * nulled so the next refreshControls reloads the title; when unbound, the same intent binds
	 * and onServiceConnected refreshes the controls.
	 */
	private void playTrackAt(int position) {
		// Change the play indicator.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && service != null) {
			service.setPlaylist(playlist);
			service.startPosition = 0;
			service.setAutoPlay(false);
			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshControls();
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	// Builds the analytics event name for this activity type.
	private static String notifyStateChanged() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Names only the three RingtoneManager types; any other value throws IllegalArgumentException.
	 * setAsRingtone's callers pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	/**
	 * statusText is the value onSaveInstanceState keeps and that the stopped-state checks compare
	 * against no_track.
	 */
	private void setTrackTitleText(String text) {
		// Store the new status text so we can preserve it across rotations.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds the playlist definition with the persisted modes and hands it to the manager through
	 * its static setter, because the EXPAND intent carries only resource ids, the file name and
	 * the save flag. The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
	 * stops it.
	 */
	private void exportPlaylist() {
		// Launch a service to expand the playlist.
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio331042_PlaylistManager.class);
		Playlist.PlaylistExpander exporter = new Playlist.PlaylistExpander(this);
		exporter.path = "Audio331042/playlist_810944_633959_331042";
		exporter.expandMode = Playlist.ExpandMode.AUTOMATIC;
		exporter.shuffleMode = getShuffleMode();
		exporter.repeatMode = getRepeatMode();
		exporter.className = getClass().getName();
		Audio331042_PlaylistManager.setCurrentPlaylist(exporter.build());

		// Set the paths to our local files.
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331042_track_files);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331042_track_titles);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio331042_track_descriptions);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331042_track_types);

		// Specify a file to save the playlist to at the end.
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331042_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Start the spinner since we're going to wait on the response.
		startRefreshSpinner();
	}

	/**
	 * Creates the PlaylistAdapter once and afterwards only swaps its playlist, then scrolls to the
	 * index saved by saveListPosition (0 when none is stored). Returns at once when recyclerView
	 * has not been set.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331042));
		} else {
			// We already have an adapter so just tell it it has a new playlist.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (needInitialRefresh && playlist != null && service != null) {
			boolean same = playlist.isSameAs(service.getPlaylist());
			if (service.isStopped() || service.isPaused() && !same) {
				playTrackAt(0);
			}
			needInitialRefresh = false;
		}
	}

	/**
	 * Named file holding the shuffle and repeat modes, kept apart from the getPreferences file
	 * that holds the list position and track state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF, and valueOf throws IllegalArgumentException for a name that
	 * is not a RepeatMode. The playlist and service fallbacks apply only when no preferences
	 * object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result;

		// Get the repeat mode from the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		} else {
			result = null;
		}

		if (result == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (service != null) {
				return service.getRepeatMode();
			}
			result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result;

		// Get the shuffle mode from the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			result = null;
		}

		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (service != null) {
				return service.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus this playlist's
	 * playback state and current index. It runs on pause and before a manual refresh, so
	 * refreshList can scroll back.
	 */
	private void saveListPosition() {
		// Remember the list position so we can restore it.
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(LIST_INDEX_KEY, first);

					if (playlist != null) {
						edit.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whether playing or not;
	 * false while either is null.
	 */
	private boolean isServicePlayingThisPlaylist() {
		return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
	}

	/**
	 * Does nothing until timeCurrentView has been looked up.
	 */
	private void stopProgressBlinker() {
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();

			// The blinker may have left the current time hidden.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 (M) this permission is granted at install time, so the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean isPhoneSupported() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshSpinner() {
		// Without a refresh item, remember to start the spinner when it gets created.
		boolean pending;
		if (refreshItem != null) {
			// Expanding the refresh item's action view shows the spinner, and stopRefreshSpinner
			// collapses it again.
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshPending = pending;
	}

	/**
	 * Puts the bar at 0 and the time at 0:00, looking the bar up again if onStop cleared it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshPending = false;
	}

	private void refreshControls() {
		// Looked up on each call, so the field follows a recreated layout.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Only enable the seek bar if the service is playing this playlist.
		if (seekBar != null) {
			if (service != null && isServicePlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (service.hasTrack()) {
					seekBar.setMax(service.getDuration());

					// The title comes from the service only when trackTitleView is null, that is
					// after onStop or playTrackAt cleared it, so a title set by a broadcast is not
					// overwritten on every refresh.
					if (trackTitleView == null) {
						setTrackTitleText(service.getNowPlayingText());
					}
					int currentPosition = service.getPosition();
					String timeText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					int totalDuration = service.getDuration();
					setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

					// Start the progress updates if we're playing.
					if (service.isPlaying()) {
						// Starts the one-second progressUpdater loop, which ends itself once
						// playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seek wherever the user drops the knob.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags act here. The time text follows the drag, but the
						// service seeks only when it holds this playlist.
						// setOnSeekBarChangeListener replaces the listener attached by any earlier
						// call.
						if (fromUser && service != null) {
							if (isServicePlayingThisPlaylist()) {
								service.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(service.isPlaying());
				return;
			}
			// With no service, or another playlist in the service, the bar stays disabled.
			seekBar.setEnabled(false);
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself goes to the manager through its
	 * static setter before the SAVE request is sent.
	 */
	private void exportPlaylistToFile() {
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.action.SAVE", null, this,
				Audio331042_PlaylistManager.class);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331042_playlist.json");

		// Put the playlist in the manager so it's saved with its current state.
		Audio331042_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startProgressBlinker() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		notifyStateChanged();
		getActivityTitleForAnalytics();
	}

	/**
	 * Offers track info when the item exists, ringtone only with phone support, then notification,
	 * alarm and share as their allow flags permit. Each entry's item id is the row index, which
	 * onContextItemSelected uses as the playlist index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Make sure the item is still valid.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && isPhoneSupported()) {
				menu.add(RINGTONE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (allowNotification) {
				menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarm) {
				menu.add(ALARM_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare) {
				menu.add(SHARE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio331042_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * Back from the write-settings screen: if the permission is now held and an action is pending,
	 * the chain moves on to the storage permission; otherwise the pending action is dropped. Only
	 * the permission check matters here, not the result code or data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionRequestCode != -1 && pendingPermissionAction != -1) {
					// We can finish the action we were on.
					requestStoragePermission(pendingPermissionRequestCode, pendingPermissionAction);
				}
			} else {
				pendingPermissionRequestCode = -1;
				pendingPermissionAction = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or at 0 with no
	 * playlist. Previous and next go to the service only when it holds this playlist; otherwise
	 * they only move the playlist's index and redraw. Shuffle toggles between sequential and
	 * shuffle; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// Start the service playing this playlist beginning with the current track (or the
				// first track in the list if there is no current track).
				if (service != null) {
					service.setPlaylist(playlist);
					service.startPosition = 0;

					Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
					playIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					notifyStateChanged();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (service != null) {
					// Send the service a message asking it to pause.
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (service != null) {
					// Send the service a message asking it to stop.
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// If the service is playing this playlist then ask it to play the previous track.
				// Otherwise just move the indicator and don't start the service.
				if (isServicePlayingThisPlaylist()) {
					startService(new Intent(service.getPrevAction(), null, this, service.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// If the service is playing this playlist then ask it to play the next track.
				// Otherwise just move the indicator and don't start the service.
				if (isServicePlayingThisPlaylist()) {
					startService(new Intent(service.getNextAction(), null, this, service.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggle between sequential and shuffle.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycle the repeat mode from off to one track to all tracks.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				}
			}
		}
	}

	/**
	 * An item id of -1 is not a playlist row, so the base class handles it. Otherwise the group
	 * picks the action and the item id is the playlist index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
		// pendingItem must be set before showDialog, because onPrepareDialog for the progress
		// dialog reads it to start the lookup.
		case TRACK_INFO_CONTEXT_MENU_GROUP:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(index);
				if (infoItem != null) {
					infoItem.type.isLiveStream();

					// Fetch the metadata behind a progress dialog.
					pendingItem = infoItem;
					showDialog(GETTING_TRACK_INFO_PROGRESS);
				}
			}
			return true;

		case RINGTONE_CONTEXT_MENU_GROUP:
			// Two-step chain: without write-settings access, the system settings screen comes
			// first and onActivityResult resumes the chain; then comes the storage permission;
			// then setAsRingtone with the index. Notification and alarm follow the same chain with
			// codes 2 and 3.
			if (allowRingtone) {
				// We need WRITE_EXTERNAL_STORAGE and WRITE_SETTINGS access.
				if (canWriteSettings()) {
					requestStoragePermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_1, index);
				} else {
					requestWriteSettingsPermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_1, index);
				}
			}
			return true;

		case NOTIFICATION_CONTEXT_MENU_GROUP:
			if (allowNotification) {
				// We need WRITE_EXTERNAL_STORAGE and WRITE_SETTINGS access.
				if (canWriteSettings()) {
					requestStoragePermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_2, index);
				} else {
					requestWriteSettingsPermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_2, index);
				}
			}
			return true;

		case ALARM_CONTEXT_MENU_GROUP:
			if (allowAlarm) {
				// We need WRITE_EXTERNAL_STORAGE and WRITE_SETTINGS access.
				if (canWriteSettings()) {
					requestStoragePermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_3, index);
				} else {
					requestWriteSettingsPermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_3, index);
				}
			}
			return true;

		// Sends describeItem's text as plain text with ACTION_SEND; the app name is used only when
		// that text is empty.
		case SHARE_CONTEXT_MENU_GROUP:
			if (allowShare) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String title = describeItem(selectedItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppInfo.getAppName(this, listenerColorIndex));
						}
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
						startActivity(sharingIntent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;

		// Downloads a cacheable, non-live item through the bound cache service, or through a
		// DOWNLOAD intent when the service is not bound. The third download argument and the
		// AUTOPLAY extra are true here and false in the DOWNLOAD_ONLY group.
		case DOWNLOAD_CONTEXT_MENU_GROUP:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(index);
				if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(downloadItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", downloadItem.uri);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
						startService(intent);
					}
					notifyStateChanged();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case DOWNLOAD_ONLY_CONTEXT_MENU_GROUP:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(index);
				if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(downloadItem.uri, false, false);
					} else {
						Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", downloadItem.uri);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;

		// Cancelling needs the bound cache service; without it the entry does nothing.
		case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
			if (playlist != null && cacheService != null) {
				AudioItem cancelItem = playlist.getItem(index);
				if (cancelItem != null) {
					cacheService.cancelDownload(cancelItem.uri);
				}
			}
			return true;

		case PLAY_CONTEXT_MENU_GROUP:
		case PLAY_ALTERNATE_CONTEXT_MENU_GROUP:
			playTrackAt(index);
			notifyStateChanged();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the service holds this playlist and the chosen row is its
		// current track.
		case PAUSE_CONTEXT_MENU_GROUP:
			if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
				service.startPosition = 0;
				service.setAutoPlay(false);
				startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			}
			return true;

		case STOP_CONTEXT_MENU_GROUP:
			if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
				service.startPosition = 0;
				service.setAutoPlay(false);
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
			return true;

		// Rewinding the service's current track seeks to 0 and resets its cached progress; on any
		// other row it only resets the cached progress, which needs the cache service. Example:
		// rewinding row 4 while row 2 is current changes only row 4's saved progress. The list
		// redraws whenever something changed.
		case REWIND_CONTEXT_MENU_GROUP:
			if (service != null && playlist != null) {
				boolean updated = false;
				if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
					service.startPosition = 0;
					service.setAutoPlay(false);
					service.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					updated = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		// Deletes the cached file directly when the cache service is bound, and otherwise through
		// a DELETE intent to AudioCacheService.
		case DELETE_CONTEXT_MENU_GROUP:
			if (playlist != null) {
				AudioItem deleteItem = playlist.getItem(index);
				if (deleteItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(deleteItem.uri);
					} else {
						Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", deleteItem.uri);
						startService(intent);
					}
				}
			}
			return true;

		default:
			// Let our base class handle it.
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * The order matters: the controls stub is inflated before the buttons are looked up,
	 * recyclerView exists before refreshList can run, and the saved state is restored before the
	 * playlist source is chosen, because showingTrackInfo and startProgress set the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio331042_activity_title);

		// Set up the playback control button click listeners.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			// inflate returns the inflated root; a null result hides the stub.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the list view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listenerColorIndex == -1) {
			listenerColorIndex = AppInfo.getAppId(this);
		}

		boolean startProgress;

		// Check the saved instance values.
		if (savedInstanceState != null) {
			// startProgress ends up true when the info dialog was showing or a lookup was pending.
			startProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = startProgress;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Restore variables used in the track info dialog.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				startProgress = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the current status text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			startProgress = false;
		}
		// Only a create without saved state may auto-play track 0 once the playlist and the
		// service are both present.
		needInitialRefresh = savedInstanceState == null;

		// When the manager is idle, an expandable playlist is loaded asynchronously and arrives
		// through PlaylistManagerReceiver; otherwise it is built here from the resource arrays and
		// shown at once.
		if (!Audio331042_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist can expand.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio331042_track_types, R.array.Audio331042_track_files);

			// The load age 86400000 ms is 24 × 60 × 60 × 1000, which is 24 hours.
			if (playlistExpandable) {
				needRefresh = true;

				// Reload regardless of age if track info is wanted; otherwise allow 24 hours.
				startPlaylistLoad(!showingTrackInfo && !startProgress ? 86400000L : 0L);
			} else {
				// Create the Playlist object from the resource arrays.
				Playlist.PlaylistExpander exporter = new Playlist.PlaylistExpander(this);
				exporter.path = "Audio331042/playlist_810944_633959_331042";
				Playlist.PlaylistExpander loaded = exporter.withResources(this, R.array.Audio331042_track_files, R.array.Audio331042_track_titles,
						R.array.Audio331042_track_descriptions, R.array.Audio331042_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();

				refreshList();
			}
		} else {
			// A load or expand was in progress.
			if (savedInstanceState == null) {
				// The chained assignment gives needRefresh and playlistExpandable the same value;
				// with saved state, both keep their restored values.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio331042_track_types, R.array.Audio331042_track_files);
			}
			// Only an expand starts the spinner; a plain load does not.
			if (Audio331042_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the initial rotation value.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Each id is built once until removed. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog, and both OK and cancel clear showingTrackInfo. Cancelling the progress
	 * dialog cancels the running task and removes the dialog, so the next lookup builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();

		case GETTING_TRACK_INFO_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Tell the task it's not needed.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_PROGRESS);
					}
				}
			});

			return progressDialog;
		}

		default:
			return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * The share item stays only with showShareButton. With needRefresh, the refresh item is kept
	 * in refreshItem, and a spinner requested earlier starts now that the item exists; otherwise
	 * the refresh item is removed and refreshItem cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareButton) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			// Save this reference for later so we can start and stop it.
			refreshItem = menu.findItem(R.id.refresh);

			// If refresh pending then start the spinner.
			if (refreshPending) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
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
	 * Cancels a running metadata task, drops the service reference and stops the blinker.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel any current metadata task.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		service = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
	}

	/**
	 * Refresh saves the list position before exporting, so refreshList can scroll back afterwards.
	 * The repeat entries need a playlist and otherwise pass to the base class. The shuffle entries
	 * apply their mode and then still pass the item to the base class. Share builds its text from
	 * the service's now-playing text and remote uri, else from the current playlist item, else
	 * from the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		int selectedId = item.getItemId();
		if (selectedId == R.id.goto_current_track) {
			Toast.makeText(Audio331042.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (selectedId == R.id.refresh) {
			// Remember the list position so we can restore it.
			saveListPosition();

			// Refresh the playlist.
			exportPlaylist();

			notifyStateChanged();
			getActivityTitleForAnalytics();
		} else if (selectedId == R.id.repeat_mode_all) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else if (selectedId == R.id.repeat_mode_off) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else if (selectedId == R.id.repeat_mode_single) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else if (selectedId == R.id.share) {
			// Try to describe the item by using the now playing text, but we may have to build it
			// ourself for files.
			String title = "";
			if (service != null && service.hasTrack()) {
				String nowPlaying = service.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, nowPlaying);
				}

				// Append the file location if it's a link.
				AudioItem audioItem = service.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = describeItem(playlist.getCurrentItem());
			}

			// If we still didn't get a title then describe the app so we're sure we have
			// something.
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppInfo.getAppName(this, listenerColorIndex));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(sharingIntent);
		} else if (selectedId == R.id.shuffle_mode_off) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
		} else if (selectedId == R.id.shuffle_mode_on) {
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
		} else if (selectedId == R.id.stop) {
			if (service != null) {
				// Send the service a message asking it to stop.
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
		} else {
			handled = false;
		}

		if (!handled) {
			// Let the base Activity class handle the other items.
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Saving the list position here lets refreshList restore it after recreation or a refresh.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each section shows only when its text is
	 * non-empty. For the progress dialog, it starts the lookup that fits the pending item and
	 * hands the result to one of the Audio331042$16 to $19 objects.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Set the headings and values/visibility accordingly.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the view has been laid out and its
							// scroll range is known.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == GETTING_TRACK_INFO_PROGRESS) {
			// Lookup choice: a live stream is read with Downloader unless its uri equals
			// lastBadHtml, in which case the dialog opens with empty metadata; an asset item reads
			// its file descriptor from the app assets; anything else goes to RemoteInfoTask.
			final AudioItem infoItem = pendingItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					// Read the stream's metadata unless it failed before.
					if (isNewTrackTitle(infoItem.uri)) {
						pendingItem = infoItem;
						Downloader task = new Downloader(new Audio331042$16(this, infoItem));
						currentTask = task;
						task.execute(new String[] { infoItem.uri });
						return;
					}
					showTrackInfoDialog(infoItem, TrackMetadata.empty());
					return;
				}

				pendingItem = infoItem;
				Audio331042$17 listener = new Audio331042$17(this, infoItem);
				if (infoItem.isAsset()) {
					AssetInfoTask reader = new AssetInfoTask(listener);
					currentTask = reader;
					try {
						String fileName = infoItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder sounds and uri a.mp3 open sounds/a.mp3; a null or empty
						// folder opens a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						reader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// On a failed open, the lookup state is cleared at once so nothing pending
						// is saved, and the dialog is posted without metadata.
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							// Show what we know about the item without metadata.
							handler.post(new Audio331042$18(this, infoItem));
						}
						return;
					}
				}
				RemoteInfoTask reader = new RemoteInfoTask(listener);
				currentTask = reader;
				reader.execute(new String[] { infoItem.uri });
				return;
			}

			// With no pending item there is nothing to fetch. Removal is posted, so it runs after
			// showDialog has finished with this dialog, and the failure is told.
			if (handler != null) {
				handler.post(new Audio331042$19(this));
			}
		}
	}

	/**
	 * Checks the submenu entries matching the persisted modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle mode state.
		MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (itemShuffleMode != null) {
			SubMenu submenu = itemShuffleMode.getSubMenu();
			if (submenu != null) {
				MenuItem subItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Update repeat mode state.
		MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
		if (itemRepeatMode != null) {
			SubMenu submenu = itemRepeatMode.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resourceId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					resourceId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resourceId = R.id.repeat_mode_all;
					break;
				}
				MenuItem subItem = submenu.findItem(resourceId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 finish the matching sound type when granted, and a denial simply ends the
	 * chain. The pending fields are cleared afterwards in every case, including codes passed on to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed: EXPANDED status leads to a new
	 * expand and save, SAVED to a load limited to 24 hours, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio331042_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				exportPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it's older than 24 hours.
				startPlaylistLoad(86400000L);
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
	 * Marks that the instance is being carried across a configuration change; the next onPause
	 * resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate, including the spelling LastBad7Html. The scroll
	 * offset is read from the live view only while the dialog shows; otherwise it is not written
	 * and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text so we can restore it.
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with a START intent unless it is already bound or a bind is pending,
	 * registers the three receivers, and refreshes the controls. On a first start service is null,
	 * so the seek bar stays disabled until onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service if necessary.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio service receiver if necessary.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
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

		// Register the ringtone receiver if necessary.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register the playlist manager receiver if necessary.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the play/pause buttons.
		refreshControls();
	}

	/**
	 * The playlist is written to file unless the manager is saving or expanding. The cache check
	 * is cancelled, the player unbound and each receiver unregistered. trackTitleView and seekBar
	 * are cleared, so the next refreshControls looks them up again and takes the title from the
	 * service, and the spinner is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Write the current playlist with its current state unless the manager is busy with it.
		if (playlistExpandable && !Audio331042_PlaylistManager.isSavingOrExpanding(this)) {
			exportPlaylistToFile();
		}

		// Cancel the cache check (could still be running).
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Unbind from the service.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Make sure the refresh spinner isn't running.
		stopRefreshSpinner();
	}

	/**
	 * A primary of -1 leaves the controls' background alone; the secondary always goes to
	 * applyThemeColors, which treats -1 as no color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			toolbarColor = primary;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(secondary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * For LOADED and EXPANDED, updateService is decided against the old playlist before it is
	 * replaced. The modes are read from preferences before the swap, so the new playlist keeps the
	 * user's choices. LOADED also saves back to file and refreshes the controls and blinker;
	 * EXPANDED stops the spinner. NOT_LOADED starts an expand instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the new playlist to the service if it has none or the same one.
				boolean updateService = true;
				// Given operator precedence, a null service or a service holding some other
				// playlist leaves updateService false; a service with no playlist keeps it true.
				if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				// Get the current repeat and shuffle mode for later.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio331042_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					exportPlaylistToFile();
					if (updateService) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}

					refreshControls();

					// If the service is paused then let the current time blink.
					if (service != null && isServicePlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
						startProgressBlinker();
					}
				}
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We failed to load the existing playlist. Export a new one.
				exportPlaylist();
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the new playlist to the service if it has none or the same one.
				boolean updateService = true;
				if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				// Get the current repeat and shuffle mode for later.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio331042_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
				}

				// Make sure the spinner doesn't keep spinning.
				stopRefreshSpinner();
				return;
			}

			if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331042.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus; only ERROR_EXPANDING changes the screen, by stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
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
	 * Every broadcast is ignored unless the service holds this playlist, and that check also
	 * covers a null service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the service isn't playing this playlist then do nothing.
			if (!isServicePlayingThisPlaylist()) {
				return;
			}

			// Preparing shows pause and resets the time. Stopped resets the bar, shows play and
			// clears the title unless it reads no_track. Playing refreshes the controls, which
			// restarts the progress loop. Paused shows play and blinks the time. The list then
			// redraws so its rows reflect the new state.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
				intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);

				// Update the play/pause buttons and time display.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (service != null) {
						setTrackTitleText(service.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopProgressBlinker();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopProgressBlinker();

					// Don't reset the initial no_track title.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

				case Playing:
					refreshControls();
					updatePlayPauseButtons(true);
					stopProgressBlinker();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startProgressBlinker();
					break;

				default:
					break;
				}

				// Force the list to redraw itself.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Get the new seek position and update the seek bar and time current view.
					int seekPosition = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
					// A missing extra reads as position 0.
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. A non-empty text is replaced by an
				// empty title while the service is stopped, unless the title already reads
				// no_track.
				if (text != null && text.length() != 0) {
					// While stopped, keep the title cleared.
					if (service != null && service.getState() == AudioService.PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitleText(text);
				return;
			}

			if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
				if (message != null) {
					// Display the message in the track info area.
					setTrackTitleText(message);
				}
			}
		}
	}

	// Brings the cache records of the playlist's items in line with the files and the player state.
	final class CacheCheckTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the activity's playlist,
		 * services and cache on the background thread.
		 */
		Audio331042 activity;

		/**
		 * Without a service, it only clears cached flags whose files are gone or whose caching is
		 * off. With a service, it also starts queued downloads when auto download is on, sets
		 * PLAYING or STREAMING records other than the service's current track to STOPPED, and sets
		 * the current track to STREAMING, PLAYING or PAUSED from the service. A stopped current
		 * track is left unchanged, and the loop ends early once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist taskPlaylist = activity.playlist;
			boolean needUpdate = false;
			if (taskPlaylist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.service != null) {
					// Check if the service is playing this playlist.
					boolean isCurrent = activity.playlist.isSameAs(activity.service.getPlaylist());
					// When the service holds another playlist, isCurrent is false and currentItem
					// is AudioItem.empty(), so the current-track branch below is skipped for every
					// item.
					AudioItem currentItem = isCurrent ? activity.service.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.isKnown(filePath)) {
								// Clear the cached flag if the file is gone.
								CacheItem cacheItem = activity.cacheService.getItem(filePath);
								// Example: a record marked cached while caching is disabled is
								// cleared even if its file still exists.
								if (cacheItem.cached && !(cachingEnabled && activity.isCachedFile(filePath))) {
									activity.cacheService.setCached(filePath, false);
									needUpdate = true;
								}

								CacheItem.CacheState itemStatus = cacheItem.state;
								if (canDownload && itemStatus == CacheItem.CacheState.QUEUED) {
									// Start the download if it's downloadable. A live stream can't download.
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentTrack)) {
									// Only the current track can be playing.
									activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}

							// If the service is playing this track then make sure the item has the matching state.
							if (isCurrent && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (activity.service.isPlaying()) {
									if (activity.service.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.service.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(filePath, newState);
								needUpdate = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							if (activity.cacheService.isKnown(filePath) && activity.cacheService.getItem(filePath).cached
									&& !(cachingEnabled && activity.isCachedFile(filePath))) {
								activity.cacheService.setCached(filePath, false);
								needUpdate = true;
							}
						}
					}
				}
			}

			// The Boolean tells onPostExecute whether any record changed.
			return new Boolean(needUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean) result;

			// Redraws only when a record changed and the task was not cancelled.
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
