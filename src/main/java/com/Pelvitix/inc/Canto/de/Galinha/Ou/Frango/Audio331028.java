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

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioService.PlaybackState;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.ExpandMode;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.RepeatMode;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the media control buttons and as both the row-click and
 * context-menu listener passed to PlaylistAdapter, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu with the row index.
 */
public class Audio331028 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	//=====================================================
	//
	// MARK: Fields
	//
    //=====================================================
	
	//-----------------------------------------------------
	// MARK: Options
	//-----------------------------------------------------
	int themeIndex = -1;
	
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	
	@Override
	protected String getActivityTitleForAnalytics()  { return this.getString(R.string.Audio331028_activity_title); }
	@Override
	protected boolean isToolbarEnabled()  { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
    
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	//-----------------------------------------------------
	// MARK: Dialog State
	//-----------------------------------------------------
	
	// Track info dialog
	int trackInfoScrollY;
	/**
	 * These six strings are filled by fillTrackInfo, saved and restored through the instance state
	 * bundle, and read by onPrepareDialog; a null or empty value hides that field's heading, line
	 * and text together.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up. It must be set before
	 * showDialog(DIALOG_PROGRESS_ID), because onPrepareDialog starts the lookup from it; it is
	 * saved as a Parcelable so a recreated activity can restart the lookup, and is cleared once
	 * the lookup finishes or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup; the progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo drops it when results arrive.
	 */
	TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri by isDifferentFromLastBad; when they match, the header
     * query is skipped and empty metadata is shown. Being volatile, a write from one thread is
     * seen by reads on others.
     */
    volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be on screen; onPrepareDialog fills its views only
	 * when set, and both the OK button and a cancel clear it so a recreated activity does not show
	 * the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * Root of the inflated track info layout, null until onCreateDialog builds
	 * DIALOG_TRACKINFO_ID; onPrepareDialog and onSaveInstanceState look up the dialog's children
	 * through it.
	 */
	private View trackInfoView;

	//-----------------------------------------------------
	// MARK: Playlist State
	//-----------------------------------------------------
	private boolean playlistExpandable; // If true, we should expand the playlist initially, and allow for Refresh Action to be visible.
	private boolean needsInitialLoad; // If true, we need to load the playlist for the first time (normally true).
	private boolean retainingInstance; // If true, we are pending restart after a configuration change.
	/**
	 * The list the adapter shows; it is replaced by PlaylistManager broadcasts or by the service's
	 * matching copy when the service connects, and it can be null until the first load, so callers
	 * check it.
	 */
	private Playlist playlist;

	//=====================================================
	//
	// MARK: Public / Protected Properties
	//
	//=====================================================

	//-----------------------------------------------------
	// RecyclerView
	//-----------------------------------------------------
	protected RecyclerView recyclerView;
	/**
	 * Used both to save the first fully visible row in savePlaybackState and to scroll back to it
	 * in refreshList.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and left null when the refresh item is removed;
	 * updateRefreshMenu and stopRefreshAnimation test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can start the
	 * refresh indicator once the item is found; it is kept across recreation in the saved state.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * when the playlist is set up.
	 */
	private boolean needRefreshAction;


	//=====================================================
	//
	// MARK: Public / Protected Methods
	//
	//=====================================================

	@Override
	public final void onItemClick(int index) {
		
		// Negative indices are dropped before playTrack, which would otherwise store them as the
		// playlist's current index.
		if (index < 0) {
			return;
		}
		
		// Start playing this track, if it's valid.
		playTrack(index);

		// Analytics - event name and section
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/** Creates the context menu items */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The index is validated first so getItem is only asked for an index the playlist holds.
		if ((playlist == null || !playlist.isValidIndex(index))) {
			return;
		}
		
		// Each entry added below uses the row index as its item id and the action as its group id;
		// onContextItemSelected reads both back.
		final AudioItem item = playlist.getItem(index);
		
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENUGROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry needs a phone type besides NONE, matching setRingtone, which refuses
		// TYPE_RINGTONE when hasPhoneService is false.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(MENUGROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationEnabled) {
			menu.add(MENUGROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmEnabled) {
			menu.add(MENUGROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		// shareEnabled starts false, so the share entry appears only if that field is set to true.
		if (shareEnabled) {
			menu.add(MENUGROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}


	//=====================================================
	//
	// MARK: Private / Internal Properties
	//
	//=====================================================

	//-----------------------------------------------------
	// Heading
	//-----------------------------------------------------
	private String statusText;
	private int toolbarColor;

    //-----------------------------------------------------
    // Reference objects
    //-----------------------------------------------------
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null test in onStart keeps
     * a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Set only by cacheConnection; the download and delete actions fall back to startService
     * intents aimed at AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * A running cache check, cancelled and nulled in onStop.
     */
    private CacheSyncTask syncTask;

    private PlaylistLoadTask playlistLoader;

    /**
     * Static, so every instance of this activity shares one helper for the Up-navigation check.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	//=====================================================
	//
	// MARK: Override Methods
	//
	//=====================================================

	/**
	 The method called to specify whether there is a parent activity that
	 can be found via the Up button.
	*/
	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether a parent activity exists for Up navigation, passing
		// "material" as the second argument.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen. When the permission is now held and a
		// request is pending, it moves on to the storage step; when it is still refused, the
		// pending request is dropped. Example: the user chose the alarm entry on row 4, so
		// pendingRequestCode is 3 and pendingItemIndex is 4; after granting,
		// requestStorageThenSetRingtone(3, 4) runs.
		if (requestCode == ANDROMO_WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // Get the needed permissions, then set the ringtone.
                    requestStorageThenSetRingtone(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
		}
		// The base class still sees every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the id of the tapped control; views with other ids are ignored.
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and asks it to play the playlist's current
			// index, or 0 when there is no playlist, with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// startPosition is cleared before each play request here and in the other play
					// paths.
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					// Analytics - event name and section
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// If our playlist is playing, ask the AudioService for the previous track;
				// otherwise just move the playlist index and update the adapter.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adpater = recyclerView.getAdapter();
					if (adpater != null) {
						adpater.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// If our playlist is playing, ask the AudioService for the next track;
				// otherwise just move the playlist index and update the adapter.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adpater = recyclerView.getAdapter();
					if (adpater != null) {
						adpater.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggle the current state between on and off.
				ShuffleMode shuffleMode;
				// Any mode other than SEQUENTIAL counts as on, so a tap from that state switches
				// to SEQUENTIAL.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Advance to the next state in OFF->1 track>> All tracks>> OFF...
				RepeatMode repeatMode = getRepeatMode();

				// Each tap advances one step in OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
				// persisting the mode and toasting its name.
				switch(repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				} // end switch
			}
		}
	} // end onClick


	/** Handles the context menu selection */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index, since onCreateItemContextMenu adds each entry with
		// the index as its id. The group id carries the action.
		int index = item.getItemId();
		
		// If we have an invalid index, then a whole menu item was selected, so handle it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Stays null unless a branch builds an intent; the share branch starts an activity only
		// when one was built.
		Intent intent = null;
		
		switch(item.getGroupId()) {
		// Only stores the item and shows the progress dialog; onPrepareDialog starts the actual
		// lookup, so pendingItem has to be assigned first.
		case MENUGROUP_TRACK_INFO:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Set our item and show our progress dialog.
					// The dialog is dismissed when the query completes.
					pendingItem = audioItem;
					this.showDialog(DIALOG_PROGRESS_ID);
				}
			}
			break;
			
		case MENUGROUP_SHARE:
			// Share this track
			if (shareEnabled) {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null) {
						String status = describeNowPlaying(audioItem);
						// If no status, then use our default.
						if (status.length() == 0) {
							status = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, status);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
			
		// When system settings can already be written, the flow goes straight to the storage
		// permission step; otherwise it asks for write-settings access first. Both paths record
		// the request code and row in pendingRequestCode and pendingItemIndex for the later
		// callbacks.
		case MENUGROUP_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSetRingtone(ANDROMO_SET_RINGTONE_RINGTONE_REQUEST, index);
				}
				else {
					requestWriteSettingsThenSetRingtone(ANDROMO_SET_RINGTONE_RINGTONE_REQUEST, index);
				}
			}
			break;
			
		case MENUGROUP_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSetRingtone(ANDROMO_SET_RINGTONE_NOTIFICATION_REQUEST, index);
				}
				else {
					requestWriteSettingsThenSetRingtone(ANDROMO_SET_RINGTONE_NOTIFICATION_REQUEST, index);
				}
			}
			break;
			
		case MENUGROUP_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSetRingtone(ANDROMO_SET_RINGTONE_ALARM_REQUEST, index);
				}
				else {
					requestWriteSettingsThenSetRingtone(ANDROMO_SET_RINGTONE_ALARM_REQUEST, index);
				}
			}
			break;
			
		// Live streams and items that are not cacheable are skipped. With a bound cache service
		// the download starts directly; otherwise the same request goes to AudioCacheService as an
		// intent with FROM_URI and AUTOPLAY true, and its last download argument differs from
		// MENUGROUP_DOWNLOAD in the same way the AUTOPLAY extra does.
		case MENUGROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(item1.uri, false, true);
					} else {
						// Save our intended operation.
						intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
						startService(intent);
					}
					// Analytics - event name and section
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
			
		case MENUGROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(item1.uri, false, false);
					} else {
						// Save our intended operation.
						intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
			
		// Cancelling needs the bound cache service; unlike download and delete, there is no intent
		// fallback here.
		case MENUGROUP_CACHE:
			if (playlist != null && cacheService != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					cacheService.cancelDownload(item1.uri);
				}
			}
			break;
			
		case MENUGROUP_CACHE_DELETE:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item1.uri);
					} else {
						// Save our intended operation.
						intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
						startService(intent);
					}
				}
			}
			break;
			
		// When the service plays this playlist and the row is its current track, playback seeks to
		// 0 with autoplay off and the cached progress is zeroed too; for any other row only the
		// cached progress can be zeroed, which needs a bound cache service. The list redraws only
		// when one of these resets happened.
		case MENUGROUP_RESET:
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					// The service is still referencing the current playlist, so reset the index.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					reset = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					reset = true;
				}
				
				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		// Both play groups share one path: playTrack sets the index and sends a play intent.
		case MENUGROUP_PLAY:
		case MENUGROUP_PLAY_NOW:
			// Start playing this track.
			playTrack(index);
			
			// Analytics - event name and section
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
			
		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing; for other rows the selection does nothing.
		case MENUGROUP_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
			
		case MENUGROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}

		// Every group handled by the switch reports true, even when a guard above skipped the
		// action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// After the base class sets up the content view and toolbar, this inflates the controls,
		// wires listeners, restores dialog and refresh state, then picks how the playlist is
		// obtained.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio331028_activity_title);
		
		// Make sure our ViewStub is inflated.
		ViewStub mediaControlSection = (ViewStub)findViewById(R.id.music_controls);
		if (mediaControlSection != null) {
			mediaControlSection.setLayoutResource(R.layout.music_controls);
			mediaControlSection.setInflatedId(View.NO_ID);
			if (mediaControlSection.inflate() == null) {
				mediaControlSection.setVisibility(View.GONE);
			}
		}
		
		// Setup the owning activity as our event handler for the media control buttons.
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
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Initialize a RecyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, which lets RecyclerView skip
		// relayout when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeIndex == -1) {
			themeIndex = AppInfo.getAppId(this);
		}
		
		// True when the restored state was showing the info dialog or had a lookup pending; then
		// loadPlaylist gets a maximum age of 0 instead of one day. Example: a fresh start passes
		// DateUtils.DAY_IN_MILLIS, a recreation with the info dialog open passes 0L.
		boolean fullyCachedInfo = false;
		
		// Restore the saved track info state.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACKINFO_SHOWING);
			fullyCachedInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(TRACKINFO_LAST_BAD);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACKINFO_PENDING_ITEM);
			if (pendingItem != null) {
				fullyCachedInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y, 0);
			
			// Restores the title line shown before recreation, before the service has reconnected
			// to supply it again.
			statusText = savedInstanceState.getString(STATUS_LINE1);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean(PROGRESS_WHEN_REFRESH_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
		
		// Check if we've loaded a previous instance.  If not, we need an initial load of the playlist.
		needsInitialLoad = savedInstanceState == null; 
		
		//-------------------------------------------------------
		// See if our playlist was saved in a file, otherwise create it from a resource array.
		//-------------------------------------------------------
		if (!Audio331028_PlaylistManager.isLoadingOrExpanding(this)) {
			// Enable the Refresh Action if our playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio331028_track_types, R.array.Audio331028_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Launch the PlaylistManager to load the playlist.
				loadPlaylist(!showingTrackInfo && !fullyCachedInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			// If we cannot expand, we will create a playlist from our Resources.
			else {
				// The expander gets the playlist path, the four resource arrays, AUTOMATIC
				// expansion, the stored shuffle and repeat modes and this class name before build.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio331028/playlist_810944_633959_331028";
				expander = expander.withResources(this, R.array.Audio331028_track_files, R.array.Audio331028_track_titles, 
						R.array.Audio331028_track_descriptions, R.array.Audio331028_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				// Update our List Adapter with the new playlist.
				refreshList();
			}
		}
		// If we have a playlist -- handle it.
		else {
			// The manager is already busy, for example from an earlier instance, so the playlist
			// will arrive by broadcast; a first creation still works out whether refresh applies,
			// and an expansion in progress starts the refresh indicator, deferred through
			// refreshAnimating if the menu does not exist yet.
			if (savedInstanceState == null) {
				// Enable the Refresh Action if our playlist is expandable.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio331028_track_types, R.array.Audio331028_track_files);
			}
			
			if (Audio331028_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		
		// Set the volume control keys to control media playback streams while in the foreground.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Setup the content ad.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Get our display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is read from the default display whenever one is returned.
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors read the colors from the toolbar theme; onToolbarSwatchReady
		// later repeats this with the palette color.
		applyThemeColors(-1);
	} // end onCreate



	//Callback for dialog creation
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs; onPrepareDialog fills them each time they are shown.
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS_ID:
			ProgressDialog pggDlgs = new ProgressDialog(this);
			pggDlgs.setMessage(getString(R.string.getting_track_info));
			pggDlgs.setIndeterminate(true);
			pggDlgs.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next showDialog builds it anew; when no task is running, nothing is
					// cleared.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
                        Audio331028.this.removeDialog(DIALOG_PROGRESS_ID);
					}
				}
			});

			dialog = pggDlgs;
			break;
		case DIALOG_TRACKINFO_ID:
			// Inflate our custom layout.
			LayoutInflater factory = LayoutInflater.from(this);
			// The view is kept in a field because onPrepareDialog and onSaveInstanceState reach
			// its text and scroll views through it.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			// Create our dialog.
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// setting this to false lets the system know
					// to not re-show the dialog if it's been re-instantiated
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// setting this to false lets the system know
					// to not re-show the dialog if it's been re-instantiated
					showingTrackInfo = false;
				}
			})
			.create();
			break;

		default:
			// Ids other than the two above go to the base class.
			dialog = super.onCreateDialog(id);
			break;
		} // end switch
		
		return dialog;
	} // end onCreateDialog



	/**
	 * Creates and initiates the options menu. Order of items added determines appearance of menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater= getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Set the share option to be visible based on our Share settings.
		if (shareAsAction) {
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
		
		// Update the Refresh Menu Action Item we've setup.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Call our parent.
		return super.onCreateOptionsMenu(inflater, menu, false);
	} // end onCreateOptionsMenu


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Setup the content ad.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}



	@Override
	protected void onDestroy()
	{
		
		// Cleanup after the base call: the lookup is cancelled, the pending item and service
		// reference dropped and the blinker stopped. Unbinding and receiver removal already
		// happened in onStop.
		super.onDestroy();

		// Cancel any pending async info tasks.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		// Destroy our Audio service reference.
		audioService = null;
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
	}



	/** 
	 * Receives messages from activity controls and either triggers actions or defers them to parent  
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Start by assuming we'll handle it.
		boolean handled = true;
		
		// Process the menu button item being pressed.
		Intent intent = null;
		// handled starts true; cases that set it false pass the item on to the base class, whose
		// result is returned.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This item shows the no_current_track toast in every case.
			Toast.makeText(Audio331028.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_on:
			// The shuffle items apply the mode without a toast and then still pass to the base
			// class.
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
        // Repeat changes need a playlist; without one the mode stays as it is and the base class
        // gets the item.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
		// Share text order: with a track in the service, listening_to with the now playing text,
		// unless it is empty or equals no_track, plus the uri for a remote item; otherwise a
		// description of the playlist's current item; otherwise listening_to with the app name.
		// Example: now playing "Song" from remote uri u gives listening_to("Song") + " " + u.
		case R.id.share:
			String tweetStatus = "";
			if(audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					tweetStatus = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem cur = audioService.getCurrentItem();
				if (cur != null && cur.isRemote()) {
					// Add a space separator if our status already has text.
					if (tweetStatus.length() > 0) {
						tweetStatus += " ";
					}
					tweetStatus += cur.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				tweetStatus = describeNowPlaying(playlist.getCurrentItem());
			}
			
			// If no status, then use our default.
			if (tweetStatus.length() == 0) {
				tweetStatus = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, tweetStatus);
			 
			startActivity(share);
			break;
			
		// Stores the scroll position and playback state before expandPlaylist asks the manager to
		// rebuild the list from resources.
		case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            // Analytics - event name and section
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
			break;
			
		case R.id.stop:
            if(audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
			break;

		default:
			handled = false;
		}

		// The base class decides the result for items left unhandled.
		if (!handled) {
            // Process the base class.
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	} // end onOptionsItemSelected



	@Override
	protected void onPause()
	{
		// Stores the scroll position, the playlist's playback state and its current index on every
		// pause.
		super.onPause();
		savePlaybackState();
		
		// Set Retaining to false.  If we are configuration changing, then
		// onRetainCustomNonConfigurationInstance will set it to true.
		retainingInstance = false;
	}


	/**
	 * Called every time before a Dialog is about to be shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the track info dialog from the saved fields, and for the progress dialog starts
		// the lookup chosen by the pending item's type.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO_ID) {
			// Views are filled only while the dialog is meant to show and its layout exists. The
			// title falls back to track_has_no_title; each of the five optional sections shows or
			// hides its heading, line and text as one group according to whether its field is
			// empty.
			if (this.showingTrackInfo && trackInfoView != null) {
				// Display the text.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
							trackInfoTitle
							:  getString(R.string.track_has_no_title));
				}
				View artistHdr = trackInfoView.findViewById(R.id.artist_heading);
				View artistLn = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHdr != null) {
						artistHdr.setVisibility(View.VISIBLE);
					}
					if (artistLn != null) {
						artistLn.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHdr != null) {
						artistHdr.setVisibility(View.GONE);
					}
					if (artistLn != null) {
						artistLn.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHdr = trackInfoView.findViewById(R.id.album_heading);
				View albumLn = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHdr != null) {
						albumHdr.setVisibility(View.VISIBLE);
					}
					if (albumLn != null) {
						albumLn.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHdr != null) {
						albumHdr.setVisibility(View.GONE);
					}
					if (albumLn != null) {
						albumLn.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHdr = trackInfoView.findViewById(R.id.year_heading);
				View yearLn = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHdr != null) {
						yearHdr.setVisibility(View.VISIBLE);
					}
					if (yearLn != null) {
						yearLn.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHdr != null) {
						yearHdr.setVisibility(View.GONE);
					}
					if (yearLn != null) {
						yearLn.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHdr = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLn = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHdr != null) {
						shoutcastHdr.setVisibility(View.VISIBLE);
					}
					if (shoutcastLn != null) {
						shoutcastLn.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHdr != null) {
						shoutcastHdr.setVisibility(View.GONE);
					}
					if (shoutcastLn != null) {
						shoutcastLn.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descHdr = trackInfoView.findViewById(R.id.description_heading);
				View descLn = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHdr != null) {
						descHdr.setVisibility(View.VISIBLE);
					}
					if (descLn != null) {
						descLn.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						
						// In order to restore the final scroll position of our last dialog instance,
						// we need to scroll our dialog here.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posting delays the scroll until the dialog has laid out, since a
						// scrollTo before layout has no content to scroll.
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
					if (descHdr != null) {
						descHdr.setVisibility(View.GONE);
					}
					if (descLn != null) {
						descLn.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS_ID) {
			// The field is copied to a final local so the listeners keep this item even if the
			// field changes before they run.
			final AudioItem pendingItem2 = pendingItem;
			if (pendingItem2 != null) {
			
				// If this is a live stream, examine the shoutcast headers.
				if (pendingItem2.type.isLiveStream()) {
					// If we know our last stream has trouble, skip the query.
					if (isDifferentFromLastBad(pendingItem2.uri)) {
						pendingItem = pendingItem2;
						Downloader streamTask = new Downloader(new Audio331028$16(this, pendingItem2));
						infoTask = streamTask;
						streamTask.execute(new String[] { pendingItem2.uri });
						return;
					}
					showTrackInfo(pendingItem2, TrackMetadata.empty());
					return;
				}
				
				// Other items use an asset or remote info task. An asset path is prefixed with the
				// playlist folder when one is set: folder "audio" and uri "a.mp3" give
				// "audio/a.mp3"; an empty or null folder uses the uri alone.
				pendingItem = pendingItem2;
				Audio331028$17 listener = new Audio331028$17(this, pendingItem2);
				if (pendingItem2.isAsset()) {
					AssetInfoTask asyncTask = new AssetInfoTask(listener);
					infoTask = asyncTask;
					try {
						String mediaUrl = pendingItem2.uri;
						String audioFolder = (playlist != null) ? playlist.folder : null;
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + mediaUrl : mediaUrl;
						asyncTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) }); 
					} catch (IOException ioe) {
						// asset file not found
						ioe.printStackTrace();
						// A missing asset clears the lookup state and posts a helper onto the
						// handler with the item instead of running a task.
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio331028$18(this, pendingItem2));
						}
					}
					return;
				}
				RemoteInfoTask asyncTask = new RemoteInfoTask(listener);
				infoTask = asyncTask;
				asyncTask.execute(new String[] { pendingItem2.uri });
				return;

			// We lost our pending item.  Go dismiss the dialog, but skip the Track Info dialog.
			}
			// No pending item survives, for instance after a recreation lost it. The progress
			// dialog is removed on the next loop pass, no track info dialog follows and the
			// failure is told.
			if (handler != null) {
				handler.post(new Audio331028$19(this));
			}
		}
	}



	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select the correct shuffle item.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the stored shuffle mode; the submenu is assumed to
		// group its items so only one shows as checked.
		if(shuffleMenu != null ) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if(shuffleSubmenu != null) {
            
                int shuffleId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? 
                		R.id.shuffle_mode_off
                		: R.id.shuffle_mode_on;
                MenuItem submenuItem = shuffleSubmenu.findItem(shuffleId);
                if (submenuItem != null) {
                	submenuItem.setChecked(true);
                }
                
            }
        }

		// Select the correct repeat item.
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if(repeatMenu != null ) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if(repeatSubmenu != null) {
            
            	int repeatId = R.id.repeat_mode_off;

            	RepeatMode repeatMode = getRepeatMode();

				// ONE_TRACK and ALL_TRACKS map to their entries; any other mode checks the off
				// entry.
				switch(repeatMode) {
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
	            	repeatId = R.id.repeat_mode_off;
				}

                MenuItem submenuItem = repeatSubmenu.findItem(repeatId);
                if (submenuItem != null) {
                	submenuItem.setChecked(true);
                }
                
            }
        }
		
		return super.onPrepareOptionsMenu(menu);
	}



	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Only the first grant result is examined; a grant calls setRingtone with the stored row
		// and the type that matches the request code. Example: code 2 granted with
		// pendingItemIndex 5 calls setRingtone(5, TYPE_NOTIFICATION).
		switch (requestCode) {
		case ANDROMO_SET_RINGTONE_RINGTONE_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case ANDROMO_SET_RINGTONE_NOTIFICATION_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ANDROMO_SET_RINGTONE_ALARM_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Set our pending code to -1.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}


	@Override
	protected void onRestart()
	{
		// Only an expandable playlist is rechecked: status EXPANDED starts a new expansion, SAVED
		// reloads with a one-day maximum age, and other statuses change nothing.
		super.onRestart();

        // If our playlist is expandable, check if we need to re-expand...
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio331028_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}



	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	} // end onRestoreInstanceState



	@Override
	protected void onResume()
	{
		super.onResume();
	} // end onResume



	/** Sets the retainNonConfiguration flag for the activity.
	 * If we are pausing because of a configuration change, we want to keep our dialogs around.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs during a configuration change after onPause has cleared the flag, so the flag ends
		// true only while a recreation is under way.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Saves everything onCreate reads back: lookup state, dialog fields, refresh flags and the
		// title line.
		super.onSaveInstanceState(state);
		
		// Save runtime state.
		if (pendingItem != null) {
			// The pending item is written only when a lookup is in flight; onCreate reads its
			// absence as null.
			state.putParcelable(TRACKINFO_PENDING_ITEM, pendingItem);
		}
		state.putString(TRACKINFO_LAST_BAD, lastBadHtml);
		state.putBoolean(TRACKINFO_SHOWING, showingTrackInfo);
		// The scroll offset is captured from the live scroll view only while the dialog is
		// showing; otherwise the older trackInfoScrollY is not written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACKINFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(TRACKINFO_TITLE, trackInfoTitle);
		state.putString(TRACKINFO_ALBUM, trackInfoAlbum);
		state.putString(TRACKINFO_ARTIST, trackInfoArtist);
		state.putString(TRACKINFO_YEAR, trackInfoYear);
		state.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);
		
		state.putBoolean(PROGRESS_WHEN_REFRESH_READY, refreshAnimating);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		
		state.putString(STATUS_LINE1, statusText);
	} // end onSaveInstanceState



	@Override
	protected void onStart()
	{

		// Call our base
		super.onStart();
		
		// Grab the player type from preferences.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// If we have not started the service, then start it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the service's start action and player type 0;
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent bindIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// If our Broadcast Receiver is null, create it.
		if (audioServiceReceiver == null) {
			// Add our intent filters to create the receiver, and register it.
			IntentFilter actionFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
			actionFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actionFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
			actionFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
			actionFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, actionFilter);
			}
		}
		
		// If our Broadcast Receiver is null, create it.
		if (ringtoneReceiver == null) {
			// Add our intent filters to create the receiver, and register it.
			IntentFilter actionFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
			actionFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, actionFilter);
			}
		}
		
		// If our Broadcast Receiver is null, create it.
		if (playlistReceiver == null) {
			// Add our intent filters to create the receiver, and register it.
			IntentFilter actionFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actionFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actionFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actionFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actionFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, actionFilter);
			}
		}
		
		// Syncs the seek bar with whatever the service is doing; before the bind completes it only
		// disables the bar.
		updateSeekBar();
	} // end onStart



	@Override
	protected void onStop() {
		super.onStop();
		
		// Save our generated playlist to a file.
		if (playlistExpandable && !Audio331028_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop any running cache checks.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbind and clear flags for the audio service.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		// Remove all references to the views we had set.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}



	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor)
	{
		// -1 means no status bar color; otherwise the inflated controls take that color as
		// background. The action bar color goes to applyThemeColors, where -1 again means use the
		// toolbar theme.
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
			
			LinearLayout configView = (LinearLayout)findViewById(R.id.music_controls);
			if (configView != null) {
				configView.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(actionBarColor);
	} // end onToolbarSwatchReady


	@Override
	protected void onUserLeaveHint() {
	}
	
	
	/**
	 * Receive Broadcasts of interesting events from the AudioCacheService object.
	 *
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	} // end AudioCacheServiceReceiver
	
	
	/**
	 * Receive Broadcasts of interesting events from the AudioService object.
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are handled only while the service plays this playlist, so another
			// screen's playback does not touch these controls.
			String action = intent.getAction();
			
			// Ignore broadcasts unless the service is playing our playlist.
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
				intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState constant's name, turned back into the enum
				// here.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch(playbackState) {
				// Preparing shows the service's now playing text, shows the pause button, stops
				// the blinking and resets the bar and time to 0:00.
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
				// Stopped resets the bar and buttons and blanks the title unless it already shows
				// no_track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				
				// Update the list so the status icons reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same unit as the bar's maximum, which updateSeekBar takes
				// from the service's duration, and it is formatted for the time label.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while stopped, a title not showing no_track is
				// blanked instead. Example: stopped, statusText "Song", incoming "Song2" gives "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				
				setTrackTitle(text);
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
				// A service error message replaces the title line when the extra is present.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	} // end AudioServiceReceiver
	
	
	/**
	 * Receive Broadcasts of interesting events from the SetRingtoneService object.
	 *
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	} // end SetRingtoneReceiver
	
	
	/**
	 * Receive Broadcasts of interesting events from the Audio331028_PlaylistManager object.
	 *
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded playlist replaces ours while keeping the stored modes, then the service's
			// position is synced, the adapter rebound, indicators updated and the list saved.
			if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// See if the service is playing a copy of our current playlist.
				boolean playingCopyOfCurrentPlaylist = true;
				// playingCopyOfCurrentPlaylist ends true only when the service exists and either
				// holds no playlist or holds one that isSameAs ours; a missing service gives
				// false, which keeps the setPlaylist call below from running without a service.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playingCopyOfCurrentPlaylist = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio331028_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Replace the current playlist with the new one.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Update our List Adapter with the new playlist.
					refreshList();
					// Now that the list view has bound, update our Indicators.
					updateIndicators();
					// Save our generated playlist to a file.
					savePlaylist();
					// Inject our new playlist into the service if we were playing a copy of the original list.
					if (playingCopyOfCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// Blinking resumes when the service, now holding this playlist, is paused.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
				
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a full expansion from resources.
				expandPlaylist();
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// See if the service is playing a copy of our current playlist.
				boolean playingCopyOfCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playingCopyOfCurrentPlaylist = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio331028_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Replace the current playlist with the new one.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Update our List Adapter with the new playlist.
					refreshList();
					// Now that the list view has bound, update our Indicators.
					updateIndicators();
					// Inject our new playlist into the service if we were playing a copy of the original list.
					if (playingCopyOfCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshAnimation();
				
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING affects
					// the screen, by stopping the refresh indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	} // end PlaylistManagerReceiver


	/**
	 * Checks the cache state of every track in the playlist against the current playback.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist list = playlist;
			boolean changed = false;
			if (list != null && cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				// With a service, each known item's cached flag is checked, queued items are
				// downloaded when auto-download is on, stale playing or streaming states are reset
				// and the current item's state is copied from the service; without one only the
				// cached flag is checked.
				if (audioService != null) {
					boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, current becomes AudioItem.empty()
					// instead of the service's item.
					AudioItem current = ourPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (cacheService.isKnown(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								// Drop the cached flag if the cached file is gone.
								if (cacheItem.cached && !(storageAvailable && isCachedFileAvailable(url))) {
									cacheService.setCached(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ourPlaylist || !isCurrent)) {
									cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's cache state mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, left alone otherwise.
							if (ourPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									cacheService.setStatus(url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.isKnown(url) && cacheService.getItem(url).cached
									&& !(storageAvailable && isCachedFileAvailable(url))) {
								cacheService.setCached(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	} // end CacheSyncTask


	//=====================================================
	//
	// MARK: Private / Internal Methods
	//
	//=====================================================

	private String describeNowPlaying(final AudioItem audioItem) {
		String track = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// If we have a title, then append the whole string.
			if (title != null && title.length() > 0) {
				track = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					track += " (";
					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				}
				if (audioItem.isRemote()) {
					// Add a space separator if our track already has text.
					if (track.length() > 0) {
						track += " ";
					}
					track += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				track = audioItem.uri;
			}
		}
		
		// Build the status string.
		return getString(R.string.listening_to, track);
	}

    /**
     * Seeds the manager with a playlist built from an expander that holds path, modes and class
     * name, and sends the resource array ids and the file name as extras instead; the result comes
     * back as a PLAYLIST_EXPANDED broadcast, and updateRefreshMenu shows progress meanwhile.
     */
    private void expandPlaylist() {
        // Launch the PlaylistManager to create and load the playlist.
        Intent playlistIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio331028_PlaylistManager.class);
        // Prepare the expander.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331028/playlist_810944_633959_331028";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio331028_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331028_track_files);
        playlistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331028_track_titles);
        playlistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331028_track_descriptions);
        playlistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331028_track_types);
        playlistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331028_playlist.json");
        playlistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        updateRefreshMenu();
    }

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, then
	 * scrolls to the row saved by savePlaybackState, defaulting to 0.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331028));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll the list to the saved position.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LISTINDEX_PREFKEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
			
        // If our list loaded for the first time, start playing the first item
        // if the service is stopped, or paused on another playlist.
		if (needsInitialLoad) {
			if (playlist != null && audioService != null) {
				boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped, or paused on a different playlist. Example: paused on this
				// list keeps the pause; paused on another list starts track 0 here.
				if (audioService.isStopped() || audioService.isPaused() && !ourPlaylist) {
					playTrack(0);
				}
				needsInitialLoad = false;
			}
		}
	} // end refreshList

	/**
	 * Copies the service's current position into the new playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a list that differs from ours yet isSameAs the new one, the new
		// list is pointed at the service's track; a service list unrelated to the new one returns
		// early and is left in the service. The service's playback state is copied over and the
		// new list handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo((Object) playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();

					// Make sure our new playlist points to the same track it did before.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// Set the index on the target list.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * This file holds the shuffle and repeat modes; the per-activity getPreferences file holds the
	 * list position and playback state.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences(HEARTBEAT_PREFS, Context.MODE_PRIVATE);
	}

	
	/**
	 * Reads the stored mode name, defaulting to OFF; the playlist, service and OFF fallbacks run
	 * only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String sRepeatMode = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(sRepeatMode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same pattern as getRepeatMode for shuffle, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String sShuffleMode = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(sShuffleMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Turning shuffle on reshuffles our playlist, and reshuffles the service's playlist only when
	 * its order differs from ours, so a service holding the same order keeps it. The mode is
	 * committed synchronously, and a toast shows only for a non-empty message; the menu paths pass
	 * null.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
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
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter, our playlist gets the field directly, and the
	 * mode is committed to preferences.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and use the inactive color; SHUFFLE keeps the
	 * current icon and uses the active color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon; the color filter set with SRC_IN at the end decides
	 * the final tint for the three known modes.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's playback state and current index; nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
                index = 0;
            }
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LISTINDEX_PREFKEY, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_PREFKEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_PREFKEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	
	/**
	 * Uses isSameAs to compare the two playlists, so a separately built copy of the same list
	 * still counts as ours.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String url) {
		// Requires a bound cache service and a non-empty url before checking that the cached file
		// exists on disk.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}
	
	/**
	 * The maximum age goes to the manager as an extra; its answer comes back as PLAYLIST_LOADED,
	 * or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long refreshMills) {
		// Launch the PlaylistManager to load the playlist.
		Intent playlistIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.action.LOAD",
				null, this, Audio331028_PlaylistManager.class);
		playlistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331028_playlist.json");
		playlistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMills);
		startService(playlistIntent);
	}

	private boolean canWriteSettings() {
		boolean writeSettings = true;

		// Below API 23 there is no runtime check, so writing system settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}
		
		return writeSettings;
	}

	private boolean hasPhoneService() {
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have phone service; otherwise
        // PHONE_TYPE_NONE means none.
        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
		return hasPhone;
	}
	
	private void updateRefreshMenu() {
		// With the menu item present the action view is expanded now; otherwise refreshAnimating
		// records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void startBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Leaves the time label visible after stopping, since the blinker may have stopped it while
	 * hidden; without a cached label nothing changes.
	 */
	private void stopBlinking() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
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
	
	private void updateSeekBar() {
		// Enable the seekbar only if our service is playing the current playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curTime = audioService.getPosition();
					String formattedCurrentTime;
					if (curTime != -1) {
						seekBar.setProgress(curTime);
						formattedCurrentTime = TimeFormatter.format(curTime);
					}
					else {
						seekBar.setProgress(0);
						formattedCurrentTime = "0:00";
					}
					setCurrentTime(formattedCurrentTime);
					// Update the Total Song Time.
					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					// If we are playing, we will set a timer to update our seekbar.
					if (audioService.isPlaying()) {
						// While playing, seekBarUpdater takes over the per-second updates.
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							// When Progress value changed.
							@Override
							public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
								// Only user drags seek, and only while the service plays this
								// playlist; the time label follows the drag in either case.
								if(fromUser && audioService != null) {
									// Seek only if we are playing the current playlist.
									if (isPlayingPlaylist()) {
										audioService.seekTo(progressValue);
									}
									// Update our time display.
									setCurrentTime(TimeFormatter.format(progressValue));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar arg0) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar arg0) {
							}
						});
				
				// Passes the service's playing state so the play and pause buttons match it.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
			
		}
	}
	
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331028.PlaylistManager.action.SAVE",
				null, this, Audio331028_PlaylistManager.class);
		playlistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331028_playlist.json");
		// The playlist travels to the manager through its static setter; the intent carries only
		// the action and file name.
		Audio331028_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void showConfirmDialog(String title, DialogInterface.OnClickListener onSetListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same listener handles both buttons and tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener.
		new AlertDialog.Builder(this)
		.setMessage(title)
		.setPositiveButton(android.R.string.ok, onSetListener)
		.setNegativeButton(android.R.string.cancel, onSetListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this playlist; any other case shows play.
		// Example: the service playing a different list still shows the play button.
		boolean playingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLastBad(String situation) {
		// A null uri returns false, so a live stream without a uri skips the header query.
		return situation != null && !situation.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The lookup state is cleared at once, while the dialog swap is posted to the handler so
		// it runs on the thread that created the handler: the progress dialog is removed, the
		// fields filled, then the info dialog shown.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio331028.this.removeDialog(DIALOG_PROGRESS_ID);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio331028.this.showDialog(DIALOG_TRACKINFO_ID);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * The steps the track-info helpers (Audio331028$16 to $19) take on this screen: showTrackInfo
	 * hands a stream's status on, resetTrackInfo forgets the finished lookup, scrollTrackInfoToTop
	 * opens the info at its top.
	 */
	static void showTrackInfo(Audio331028 owner, AudioItem item, TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	static void resetTrackInfo(Audio331028 owner) {
		owner.infoTask = null;
		owner.pendingItem = null;
	}

	static void scrollTrackInfoToTop(Audio331028 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Metadata is compared by identity with TrackMetadata.empty(). Real metadata appends the song
	 * title after two line separators, so "Radio" and "Hit" give "Radio", a blank line, then
	 * "Hit", and builds the status block of online state, listeners, peak, maximum and bitrate.
	 * Artist, album and year are blanked so those sections hide.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String status;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle()
					: item.title;
			status = getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * returns to onActivityResult with the pending request intact; the negative button or a cancel
	 * clears it.
	 */
	private void requestWriteSettingsThenSetRingtone(int requestCode, int itemIndex) {
		// Set the pending request and item index.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		String promptForPermission = getString(R.string.write_settings_permission_request);
		// Show the reasoning dialog, which will return with either an OK or Cancel.
		showConfirmDialog(
				promptForPermission,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Let the user grant the permission.  When it returns, we will be called in
							// onActivityResult with our pendingRequestCode and pendingItemIndex unchanged.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
							startActivityForResult(intent, ANDROMO_WRITE_SETTINGS_REQUEST);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Reset our pending request code.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Reset our pending request code.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void requestStorageThenSetRingtone(int requestCode, int itemIndex) {
		// Set the pending request and item index.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Check for permission to write to external storage.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show the reasoning dialog?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String promptForPermission = getString(R.string.file_save_permission_request);
				// Show the reasoning dialog, which will return with either an OK or Cancel.
				showConfirmDialog(
						promptForPermission,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// When it returns, we will be called in onRequestPermissionsResult
									// with our pendingRequestCode and pendingItemIndex unchanged.
									ActivityCompat.requestPermissions(Audio331028.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Reset our pending request code.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Reset our pending request code.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// Set the requested ringtone type.
		switch(requestCode) {
		case ANDROMO_SET_RINGTONE_RINGTONE_REQUEST:
			setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case ANDROMO_SET_RINGTONE_NOTIFICATION_REQUEST:
			setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ANDROMO_SET_RINGTONE_ALARM_REQUEST:
			setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Reset our pending request code.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * statusText changes even when the title view cannot be found, so the saved state still has
	 * the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Sets the playlist index first, then fetches the item through the adapter; with no adapter,
	 * no item or no service nothing is sent to the service.
	 */
	private void playTrack(int index) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Start playing this track if the adapter has it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes updateSeekBar set the title again from the service's now
			// playing text.
			titleView = null;
			
			// If we are not bound, then bind; otherwise, just update the seekbar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	} // end playTrack


	private void setRingtone(int index, int type)
	{

		// If external storage is available, then do it.
		String message = null;
		// Checks in order: mounted external storage, a playlist, a valid item, not a live stream,
		// and a phone for TYPE_RINGTONE; each failure ends with a toast, and success hands the
		// item, folder and type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					// Make sure we're not trying to set a Live Stream
					if (item.type.isLiveStream()) {
						String name = getRingtoneTypeName(type);
						message = getString(R.string.unable_to_set_live_stream, name);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						// Hand the operation to the service.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String name = getRingtoneTypeName(type);
			message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	} // end setRingtone

	private void showToast(String message) {
		// One Toast is reused so each new message replaces the text of the one on screen; empty or
		// null messages are ignored.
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
	 * Gets the active and inactive control colors from our toolbar theme, and applies them to the media controls.
	 */
	private void applyThemeColors(int actionBarColor) {
		if (actionBarColor == -1) {
			// Get the color from our toolbar theme.
			int indicatorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (indicatorId != 0) {
				actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, indicatorId));
				activeColor = actionBarColor;
			}
		} else {
			activeColor = actionBarColor;
		}
		inactiveColor = activeColor;
		int indicatorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (indicatorId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, indicatorId), activeColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView)findViewById(R.id.pause);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		trackTitle = (TextView)findViewById(R.id.time_current);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		play = (ImageView)findViewById(R.id.prev);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView)findViewById(R.id.next);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		play = (ImageView)findViewById(R.id.indicator_shuffle);
		if (play != null) {
			play.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView)findViewById(R.id.indicator_repeat);
		if (play != null) {
			play.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		trackTitle = (TextView)findViewById(R.id.time_total);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
	}

	private void setCurrentTime(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	/**
	 * Construct the name for the analytics event.
	 * @return The formatted name for the analytics event.
	 */
	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getRingtoneTypeName(int type) {
		int resource;
		// Only the ringtone, notification and alarm types are mapped; any other value throws, and
		// setRingtone is called here only with those three.
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			resource = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resource = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resource);
	}


	//=====================================================
	//
	// MARK: Service Connections
	//
	//=====================================================

	/** Bind / Unbind player state receiver. */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Binding state is set and the seek bar synced first, then the playlist is reconciled: a
		// non-empty service list that isSameAs ours replaces ours in the activity and adapter, an
		// empty or missing one receives ours, and an unrelated non-empty one is left in the
		// service.
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder) {
			// Called when the connection is made.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();
			
			if (audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			
			// Re-synch our playlist with our service's version.
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 != null && playlist2.size() != 0) {
					// If the service holds a matching playlist, then use it.
					if (playlist.isSameAs(playlist2)) {
						playlist = playlist2;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adpater = (PlaylistAdapter) recyclerView.getAdapter();
						if (adpater != null) {
							adpater.setPlaylist(playlist2);
						}
					}
				} else {
					// Push our current playlist to our service.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Considers starting the first track once, when the service arrives after the
				// playlist, under the same stopped or paused rule as refreshList.
				if (needsInitialLoad) {
					boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !ourPlaylist) {
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}

			// Indicators redraw from the stored modes once the service is available.
			updateIndicators();
		} // end onServiceConnected
	
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Called when the connection is lost.
			serviceBound = false;
		}
		
	}; // end playerConnection


	/** Bind / Unbind CacheService state receiver. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The connection takes the service from the binder's reference and asks it to queue a
			// save under the given file name.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.queueSave("Audio331028_cache.dat");
		} // end onServiceConnected
	
	
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	
	}; // end cacheConnection


	//-----------------------------------------------------
    //
    // Private variables
    //
    //-----------------------------------------------------

	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Replaced from preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// Save a reference to our last displayed toast so we can set the text.
	private Toast toast = null;
	
	/**
	 * Starting tint for controls until applyThemeColors resolves the theme colors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	//-----------------------------------------------------
	// ALL Streams
	//-----------------------------------------------------
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

	//-----------------------------------------------------
	// MARK: UI Variables
	//-----------------------------------------------------
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	
	//-----------------------------------------------------
	// MARK: Integration Settings
	//-----------------------------------------------------
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareAsAction = false;

	/**
	 * Which visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on its thread, so posted runnables run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	// Save a reference to the display rotation.
	private int displayRotation = -1;
	
	/**
	 * Each tick flips the current time label between visible and invisible while paused;
	 * stopBlinking shows it again.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Make the text visible or invisible as we swap between them.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	//=====================================================
	//
	// MARK: Runnables
	//
	//=====================================================

	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int curTime = audioService.getPosition();
					if (curTime != -1) {
						seekBar.setProgress(curTime);
						setCurrentTime(TimeFormatter.format(curTime));
					}
					else {
						seekBar.setProgress(curTime);
						setCurrentTime("0:00");
					}
				
					if (audioService.isPlaying()) {
						// Post this updater again in another second.
						seekBar.postDelayed(Audio331028.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	//-----------------------------------------------------
    // Constants
    //-----------------------------------------------------

	private static final int DIALOG_TRACKINFO_ID = 2;
	private static final int DIALOG_PROGRESS_ID = 3;

	/**
	 * The three ringtone codes serve both as permission request codes and as keys that pick the
	 * ringtone type; 50 marks the write-settings screen result.
	 */
	private static final int ANDROMO_SET_RINGTONE_RINGTONE_REQUEST = 1;
	private static final int ANDROMO_SET_RINGTONE_NOTIFICATION_REQUEST = 2;
	private static final int ANDROMO_SET_RINGTONE_ALARM_REQUEST = 3;
	private static final int ANDROMO_WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Context menu group ids select the action; the item id within each group holds the row index.
	 */
	private static final int MENUGROUP_RINGTONE = 1;
	private static final int MENUGROUP_NOTIFICATION = 2;
	private static final int MENUGROUP_ALARM = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACK_INFO = 6;
	private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENUGROUP_DOWNLOAD = 12;
	private static final int MENUGROUP_CACHE = 13;
	private static final int MENUGROUP_PLAY = 14;
	private static final int MENUGROUP_PLAY_NOW = 15;
	private static final int MENUGROUP_PAUSE = 16;
	private static final int MENUGROUP_STOP = 17;
	private static final int MENUGROUP_RESET = 18;
	private static final int MENUGROUP_CACHE_DELETE = 19;
	
	/**
	 * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate.
	 */
	private final static String TRACKINFO_PENDING_ITEM = "GettingTrackInfo";
	private final static String TRACKINFO_LAST_BAD = "LastBad7Html";
	private final static String TRACKINFO_SHOWING = "ShowingTrackInfo";
	private final static String TRACKINFO_TITLE = "TrackInfoTitle";
	private final static String TRACKINFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACKINFO_ARTIST = "TrackInfoArtist";
	private final static String TRACKINFO_YEAR = "TrackInfoYear";
	private final static String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private final static String TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	
	private final static String PROGRESS_WHEN_REFRESH_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	
	private final static String STATUS_LINE1 = "StatusText";
	
	/**
	 * The preference file name for the shuffle and repeat modes, followed by keys used in it and
	 * in the per-activity preferences.
	 */
	private final static String HEARTBEAT_PREFS = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity";
	private final static String REPEAT_MODE = "REPEAT_MODE";
	private final static String LISTINDEX_PREFKEY = "listIndex";
	private final static String PLAYER_STATE_PREFKEY = "playerState";
	private final static String CURRENT_TRACK_PREFKEY = "currentTrack";
	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
}
