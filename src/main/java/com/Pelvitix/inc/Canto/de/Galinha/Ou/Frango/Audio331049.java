/*
 * Plays a playlist of tracks through a bound AudioService and shows play controls, a seek bar and
 * a track list. The playlist arrives asynchronously: onCreate either asks
 * Audio331049_PlaylistManager to read a saved file, with a fallback to expanding the resource
 * arrays when the manager reports no file, or builds the list at once, and PlaylistManagerReceiver
 * installs each result, passes it to the service through syncPlaylist and redraws the list.
 * Service state reaches the screen through AudioServiceReceiver broadcasts and a progress runnable
 * that runs once a second. Shuffle and repeat modes live in a shared preference file and are read
 * back through loadShuffleMode and loadRepeatMode. onStart sets up the service binding and the
 * receivers, and onStop tears them down, while track info is fetched behind progress dialog 3 and
 * shown in dialog 2.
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
 * The activity implements the click, item-click and context-menu callbacks itself, so the buttons
 * wired in onCreate and the PlaylistAdapter built in refreshPlaylistView all route back into
 * onClick, onItemClick and onCreateItemContextMenu in this class.
 */
public class Audio331049 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * Static, so every instance of this screen shares one helper; isParentReachable asks it whether
   * the "material" parent can be reached.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * Stays -1 until onCreate fills it from AppInfo.getAppId; the share paths pass it to
   * AppInfo.getAppName when there is no track text to share.
   */
  int appIndex = -1;

  /**
   * pendingType and pendingIndex hold a ringtone request while a permission dialog or the system
   * write-settings screen is open. Types 1, 2 and 3 map to ringtone, notification and alarm in
   * setRingtoneWithPermission, and the index is the playlist position. Both fields are reset to -1
   * together whenever the request finishes or is cancelled, and -1 means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * showToast creates this toast the first time it is needed and then reuses it, so each new
   * message updates this one toast's text instead of building another.
   */
  private Toast toast = null;

  private int toolbarColor;
  /**
   * applyToolbarTheme overwrites both colors; onCreate calls it with -1 and onToolbarSwatchReady
   * calls it with the swatch's content color. inactiveColor tints the shuffle and repeat
   * indicators while their mode is off.
   */
  private int activeColor = 0xdfffffff; // default to semitransparent white
  private int inactiveColor = 0xdfffffff; // default to semitransparent white

  /**
   * Holds the last text passed to setTrackTitle. It is saved in the instance bundle and compared
   * with the no_track string when playback stops.
   */
  private String statusText;
  /**
   * Set by audioConnection once the service connects and set back to null in onDestroy, so every
   * path that uses it checks for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * serviceBound is true from onServiceConnected until the service is unbound. bindingRequested
   * covers the gap after bindService is called and before the connection arrives, so onStart and
   * playTrack do not bind twice. onStop resets both flags.
   */
  private boolean serviceBound = false;
  private boolean bindingRequested = false;

  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = false;
  private boolean showShareAction = false;

  /**
   * Each of these receivers is registered in onStart only while its field is null, and onStop
   * unregisters it and sets the field back to null, so every start registers it once.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Only cacheConnection sets this field. While it is null, CacheSyncTask skips its work and the
   * download and delete context actions send intents instead.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * Each blinkTimer tick flips this flag, so the elapsed-time text alternates between shown and
   * hidden while playback is paused.
   */
  private boolean blinkVisible = false;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Set in onCreate. playTrack, onClick and the receivers call getAdapter on it without a null
   * check, so they depend on onCreate having run first.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Need handler for callbacks to the UI thread
  private final Handler handler = new Handler();

  /**
   * The screen's own playlist. It is replaced when the playlist manager broadcasts a loaded or
   * expanded list, and onServiceConnected may swap it for the service's instance when both
   * describe the same list.
   */
  private Playlist playlist;
  private PlaylistLoadTask playlistLoadTask;
  /**
   * True when Playlist.isExpandable reports that the resource arrays can be expanded. It selects
   * the load-from-file path in onCreate and gates reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh creation, when there is no saved bundle. Whichever of onServiceConnected
   * and refreshPlaylistView first has both a playlist and a service clears it, so track 0 starts
   * at most once per creation.
   */
  private boolean autoPlayPending;
  /**
   * The refresh menu item. restartProgress expands its action view as the busy indicator and
   * stopProgress collapses it; the field is null until onCreateOptionsMenu runs, and stays null
   * when that method removes the refresh item.
   */
  private MenuItem refreshItem;
  private SeekBar seekBar;
  /**
   * Records a busy-indicator request made before refreshItem existed. onCreateOptionsMenu replays
   * it through restartProgress, and the instance bundle keeps it across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * onCreateOptionsMenu reads this to decide whether the refresh item stays in the menu.
   */
  private boolean needRefreshAction;

  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;

  private CacheSyncTask cacheSyncTask;

  /**
   * Rotation of the default display, read at the end of onCreate.
   */
  private int lastRotation = -1;

  /**
   * State of the track info dialog, id 2. The texts it shows and its scroll offset are written to
   * the instance bundle, so the dialog can be rebuilt with the same content after recreation.
   * trackInfoItem and trackInfoTask describe a lookup in progress behind the progress dialog, id
   * 3.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  private View trackInfoView;

  /**
   * When a live stream's uri equals this value, onPrepareDialog skips the metadata download and
   * shows empty metadata. The value is saved and restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Connection for the playback service. On connect it reconciles the screen's playlist with
   * whatever the service already holds, may start the pending autoplay, and draws the seek bar and
   * mode indicators.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is cast to ServiceBinder and the service instance is taken from its
      // serviceReference; a binder of any other type would throw ClassCastException here.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      refreshSeekBar();

      // If the service is already paused when the screen connects, the elapsed time starts
      // blinking at once, as a Paused broadcast would have done.
      AudioService.PlaybackState state = audioService.getState();
      if (state == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // There are three cases. The service may hold a non-empty list that isSameAs this one, so
        // the screen adopts the service's instance and both share one current index and state. It
        // may hold a different non-empty list, which is left alone. Or it may hold no list or an
        // empty one, so this list is handed over. In both adopting cases startPosition is reset
        // and autoplay turned off, so the handover alone does not start playback.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // The service already holds this playlist, so use its instance
            playlist = servicePlaylist;

            // Set initial position for servicePlaylist 'cause we're not calling playTrack
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Let the adapter know about the change
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Set the service playlist for the first time
          audioService.setPlaylist(playlist);

          // Set initial position for servicePlaylist 'cause we're not calling playTrack
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // Play first track if requested
        if (autoPlayPending) {
          // The pending autoplay starts track 0 only when the service is stopped, or paused on a
          // different list. For example, reopening the screen while this same list is paused
          // leaves it paused on its track instead of restarting from the top. The flag is cleared
          // in either case.
          boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }

      // Set initial shuffle mode and repeat mode
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared here; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection for the cache service. On connect its only work is to queue a save of the cache
   * state file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.queueSave("Audio331049_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // Clearing playlistLoadTask here means a lost cache connection also drops any reference to a
      // load task.
      playlistLoadTask = null;
    }
  };

  // Blink timer callback to cycle elapsed time text
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      // Each tick shows the view when blinkVisible was true and hides it otherwise, then flips the
      // flag, so two ticks make one full blink. The callers that stop the timer set the view
      // visible themselves.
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

  // Runnable to update seek position on progress bar
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            // Schedule the next update
            seekBar.postDelayed(progressUpdater, 1000); // 1 second intervals
          }
        }
      }
    }
  };

  // Get "Now playing" string for sharing
  private String formatNowPlaying(AudioItem nowPlayingItem) {
    String trackName = "";
    if (nowPlayingItem != null) {
      String nowPlayingTitle = nowPlayingItem.title;
      if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
        // Prepare optional album/artist/year string
        String trackDetails = "";
        String trackAlbum = nowPlayingItem.album;
        String trackArtist = nowPlayingItem.artist;
        String trackYear = nowPlayingItem.year;
        boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
        boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
        boolean haveYear = (trackYear != null && trackYear.length() > 0);
        if (haveAlbum || haveArtist || haveYear) {
          trackDetails += "(";
          if (haveAlbum) {
            trackDetails += trackAlbum;
            if (haveArtist) {
              trackDetails += ", " + trackArtist;
            }
            if (haveYear) {
              trackDetails += ", " + trackYear;
            }
          } else {
            if (haveArtist) {
              trackDetails += trackArtist;
              if (haveYear) {
                trackDetails += ", " + trackYear;
              }
            } else {
              if (haveYear) {
                trackDetails += trackYear;
              }
            }
          }
          trackDetails += ")";

        }

        trackName = nowPlayingTitle;
        if (trackDetails.length() > 0) {
          trackName += " " + trackDetails;
        }

        if (nowPlayingItem.isRemote()) {
          trackName += " " + nowPlayingItem.uri;
        }
      } else {
        String trackFileUrl = nowPlayingItem.uri;
        if (trackFileUrl != null && trackFileUrl.length() > 0) {
          trackName += nowPlayingItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackName);
  }

  /**
   * Handles the ringtone, notification and alarm context actions once write-settings access is
   * confirmed. The request is stored in the pending fields first, so it survives the asynchronous
   * permission prompt. Without storage permission, the runtime request uses the type (1, 2 or 3)
   * as its request code, and onRequestPermissionsResult maps that code back to a RingtoneManager
   * type. With permission already granted, the switch below applies the sound at once.
   */
  private void setRingtoneWithPermission(int type, int index) {
    pendingType = type;
    pendingIndex = index;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, the explanation dialog comes first and
      // only its OK button sends the permission request. Cancel, any other button or dismissing
      // the dialog clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Audio331049.this,
                                                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                    pendingType);
                                  break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  // Cancel pending operation
                                  pendingType = -1;
                                  pendingIndex = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                              // Cancel pending operation
                              pendingType = -1;
                              pendingIndex = -1;
                            }
                          });
        return;
      }
      // Resume at onRequestPermissionsResult()
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      return;
    }

    // A type other than 1, 2 or 3 does nothing here, but the pending fields are still cleared
    // below.
    switch (type) {
      case 1:
        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Asks the playlist manager service to read the saved playlist file. The answer arrives later as
   * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second
   * makes the screen expand the playlist instead. maxAgeMillis is passed through unchanged:
   * onCreate sends 0 while track info is involved and 86400000 (24 hours) otherwise, and onRestart
   * sends 86400000.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.action.LOAD", null, this, Audio331049_PlaylistManager.class);
    loadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331049_playlist.json");
    loadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Fills the fields that onPrepareDialog shows in the track info dialog. With real metadata, the
   * title becomes the item title, the line separator twice and then the song title, and the
   * stream's status, listener counts and bitrate go on separate lines of trackInfoShoutcast.
   * Metadata that is null or the same object as TrackMetadata.empty() leaves only the item title.
   * Artist, album and year are cleared every time, so values from a previous item cannot show.
   */
  private void showTrackInfo(AudioItem locatedItem, TrackMetadata trackMetadata) {
    String formattedDescription;

    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");

      if (trackMetadata.getSongTitle().length() > 0) {
        trackInfoTitle = locatedItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
      } else {
        trackInfoTitle = locatedItem.title;
      }

      // A nonzero status is reported as online, and zero as offline.
      formattedDescription = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
          getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator +
          getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator +
          getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator +
          getString(R.string.metadata_bitrate, trackMetadata.bitrate);
    } else {
      trackInfoTitle = locatedItem.title;
      formattedDescription = "";
    }

    trackInfoShoutcast = formattedDescription;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = locatedItem.description;
  }

  /**
   * Clears the lookup state at once, then posts the dialog work to handler, so those dialog calls
   * run on the thread that created handler whichever thread calls this. The posted steps keep
   * their order: the progress dialog (id 3) is removed before the info dialog (id 2) opens with
   * its scroll reset to the top.
   */
  private void showTrackInfoAndRefresh(final AudioItem locatedItem, final TrackMetadata trackMetadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          showTrackInfo(locatedItem, trackMetadata);

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isChangedBadHtml(locatedItem.uri);
        }
      });
    }
  }

  /**
   * The steps the track-info helpers (Audio331049$16 to $19) take on this screen:
   * handleTrackMetadata hands a stream's status to showTrackInfoAndRefresh, resetTrackInfo forgets
   * the finished lookup, scrollTrackInfoToTop opens the info at its top.
   */
  static void handleTrackMetadata(Audio331049 activity, AudioItem item, TrackMetadata info) {
    activity.showTrackInfoAndRefresh(item, info);
  }

  static void resetTrackInfo(Audio331049 activity) {
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
  }

  static void scrollTrackInfoToTop(Audio331049 activity) {
    activity.trackInfoScrollY = 0;
  }

  /**
   * In SHUFFLE mode the drawable is left unchanged and only the active tint is applied; the other
   * modes reset the shuffle drawable and use the inactive tint. The indicator is looked up on
   * every call, so nothing happens before the controls are inflated.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Shuffling the local list may already cover the service list. The service's copy is reshuffled
   * only when hasSameOrder says the two diverge.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    // Local playlist
    if (playlist != null) {
      // The local list is reshuffled each time SHUFFLE is chosen; choosing SEQUENTIAL only changes
      // the mode field here.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Service playlist
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean coherentPlaylists = (playlist != null && servicePlaylist.hasSameOrder(playlist));
        if (!coherentPlaylists) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);
    SharedPreferences playerPreferences = getPlayerPreferences();
    if (playerPreferences != null) {
      SharedPreferences.Editor playerPreferencesEditor = playerPreferences.edit();
      if (playerPreferencesEditor != null) {
        // The mode is stored by enum name under "PLAYLIST_MODE" and committed synchronously.
        // loadShuffleMode reads it back with Playlist.ShuffleMode.valueOf, so renaming an enum
        // constant would break stored values.
        playerPreferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        playerPreferencesEditor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF and the default case use the plain repeat drawable with the inactive tint. ONE_TRACK
   * switches to the repeat-one drawable and ALL_TRACKS to the plain one, and both end with the
   * active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service receives the mode first, then the local playlist, the indicator and the
   * "REPEAT_MODE" preference. The toast is skipped when the message is null or empty, which is
   * what the options-menu paths pass.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // Set persistent repeat mode
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);
    SharedPreferences playerPreferences = getPlayerPreferences();
    if (playerPreferences != null) {
      SharedPreferences.Editor playerPreferencesEditor = playerPreferences.edit();
      if (playerPreferencesEditor != null) {
        playerPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
        playerPreferencesEditor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by its which argument; the cancel
   * listener covers the back key and taps outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, l)
        .setNegativeButton(android.R.string.cancel, l)
        .setOnCancelListener(c)
        .create()
        .show();
  }

  /**
   * The pause button is shown only when the service is playing and holds this screen's list;
   * otherwise the play button is shown. Both buttons are looked up on first use, and when both
   * exist exactly one of them is visible after each call.
   */
  private void updatePlayControls(boolean isPlaying) {
    boolean showPause = (isPlaying && isPlayingPlaylist());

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
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // True if a cached copy of the track exists on storage
  private boolean hasCachedFile(String trackUri) {
    // Maps the uri to a file path through the cache service and checks that the file exists;
    // CacheSyncTask calls this on its background thread. Returns false when there is no cache
    // service or the uri is null or empty.
    return audioCacheService != null && trackUri != null && trackUri.length() > 0 && new File(audioCacheService.getPath(trackUri)).exists();
  }

  private boolean isChangedBadHtml(String trackUrl) {
    // A null uri counts as unchanged, so onPrepareDialog then shows empty metadata instead of
    // downloading.
    return (trackUrl != null && !trackUrl.equals(lastBadHtml));
  }

  /**
   * Used when system settings cannot be written. After the user confirms, the system
   * write-settings screen for this package opens with request code 50, and onActivityResult
   * retries the stored request. Cancel or dismissal clears the pending fields.
   */
  private void requestWriteSettings(int type, int index) {
    pendingType = type;
    pendingIndex = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                              startActivityForResult(intent, 50);

                              // Resume at onActivityResult()
                              break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              // Cancel pending operation
                              pendingType = -1;
                              pendingIndex = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          // Cancel pending operation
                          pendingType = -1;
                          pendingIndex = -1;
                        }
                      });
  }

  // Hand the loaded playlist to the service, keeping the current track when it is the same list
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Playlist.prepare() runs before the comparison. The receivers set playlist to newPlaylist
        // before calling, so this test compares the service's list with the new copy. When
        // isEqualTo fails and isSameAs also fails, the service is playing an unrelated list, and
        // the method returns without handing anything over.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's current index is used only while its item matches the service's current
          // item. Otherwise that item is looked up in the new list, first by indexOf and then by
          // uri: if the service plays an item its list reports at -1 and the new list holds that
          // uri at 5, index 5 becomes current in the new list. An index that is not valid in the
          // new list is not applied.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new copy takes the service's playback state, which savePosition later stores by
        // name. The copy is then handed to the service with start position 0, whether or not the
        // service had a list before.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Null or empty text is ignored.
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
   * A swatch of -1 means there is none: the active color then comes from the toolbar theme's text
   * color, or stays as it was when the theme attribute is missing. The inactive color is derived
   * from the active one through the same theme, falling back to the active color itself. Play,
   * pause, prev, next, the title and both time texts get the active color, and the shuffle and
   * repeat indicators get the inactive one until their update methods tint them again.
   */
  private void applyToolbarTheme(int swatch) {
    if (swatch == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      activeColor = swatch;
    }

    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }

    ImageView imageView;
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView  = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView  = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * The checks run in this order: external storage mounted, a playlist present, a valid index, not
   * a live stream, and, for the ringtone type only, a phone radio. Each failure shows a long
   * toast, naming the sound type where the message takes one. On success the item, the playlist
   * folder and the RingtoneManager type go to SetRingtoneService, whose result broadcasts reach
   * SetRingtoneReceiver.
   */
  private void setRingtone(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", audioItem);
          setRingtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
          startService(setRingtoneIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String timeString) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }

  /**
   * Moves the local cursor to index, hands the list to the service and sends a play intent that
   * carries the index. The item is fetched through the adapter, so nothing is sent when the
   * adapter or the service is missing or the position has no item. If the service is not bound
   * yet, the same intent is used to bind it and onServiceConnected draws the seek bar; otherwise
   * the seek bar is refreshed here.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem geocacheItem = null;

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      geocacheItem = (AudioItem) adapter.getItem(index);
    }

    if (geocacheItem != null && audioService != null) {
      audioService.setPlaylist(playlist);

      // Set initial position
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
      startService(startIntent);

      // Force new title to be written
      trackTitleView = null;

      if (!serviceBound) {
        bindingRequested = true;
        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Adjust the seek bar to reflect the currently-playing track
        refreshSeekBar();
      }
    }
  }

  private void setCurrentTime(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  /**
   * The null check is on a literal, so this evaluates to "audio_event" every time.
   */
  private static String getEventKey() {
    return (("Audio" != null ? "Audio" : "event").toLowerCase() + "_" + "event");
  }

  /**
   * Turns a RingtoneManager type into the label used in the failure toasts. Any other value throws
   * IllegalArgumentException; setRingtone's callers pass only the three handled constants.
   */
  private String typeLabel(int ringdroidType) {
    int resId;

    switch (ringdroidType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringdroidType);
    }
    return getString(resId);
  }

  private void setTrackTitle(String title) {
    // statusText records the title even when the view cannot be found yet, so onSaveInstanceState
    // can still save it.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Starts a resource expansion in the playlist manager. A playlist built from the expander's path
   * and the stored shuffle and repeat modes is registered as the manager's current playlist, and
   * the intent names the four resource arrays, the output file and a request to save afterwards.
   * The busy indicator starts at once and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status arrives. The intent is built with the application context.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331049_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio331049/playlist_810944_633959_331049";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.className = getClass().getName();
    Audio331049_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331049_track_files);
    expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331049_track_titles);
    expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331049_track_descriptions);
    expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331049_track_types);
    expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331049_playlist.json");
    expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    restartProgress();
  }

  /**
   * The adapter is created on the first call, and later calls only swap its playlist. The scroll
   * position is read from "listIndex", which savePosition writes, and defaults to row 0. The
   * autoplay rule matches onServiceConnected, so whichever of the two runs with both a playlist
   * and a service starts track 0.
   */
  private void refreshPlaylistView() {
    // It's possible to come here before we're fully initialized
    if (recyclerView == null) {
      return;
    }

    PlaylistAdapter adapter = null;
    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_audio331049);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = ((PlaylistAdapter) recyclerView.getAdapter());
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // getPreferences(0) opens this activity's private preference file, which is separate from
    // getPlayerPreferences.
    SharedPreferences prefs = getPreferences(0); // private
    if (prefs != null) {
      int listFirstVisibleIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listFirstVisibleIndex);
      }
    }

    if (autoPlayPending && playlist != null && audioService != null) {
      boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
        playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named preference file that holds the shuffle and repeat modes; the list position and player
   * state go to getPreferences instead.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
  }

  // Get repeat mode from preferences, local playlist or service
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences playerPreferences = getPlayerPreferences();

    Playlist.RepeatMode repeatMode = null;
    if (playerPreferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(playerPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        repeatMode = (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
      }
    }
    return repeatMode;
  }

  // Get shuffle mode from preferences, local playlist or service
  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences playerPreferences = getPlayerPreferences();

    Playlist.ShuffleMode shuffleMode = null;
    if (playerPreferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(playerPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        shuffleMode = (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
      }
    }
    return shuffleMode;
  }

  // Save playlist row and player state
  private void savePosition() {
    if (layoutManager != null) {
      int listFirstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listFirstVisibleIndex == -1) {
        listFirstVisibleIndex = 0;
      }
      SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
      if (activityPreferences != null) {
        SharedPreferences.Editor prefsEditor = activityPreferences.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", listFirstVisibleIndex);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * True only when a service is present and its list isSameAs this screen's list. Most controls
   * use this to choose between commanding the service and moving the local cursor.
   */
  private boolean isPlayingPlaylist() {
    boolean bRet = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      bRet = playlist.isSameAs(servicePlaylist);
    }
    return bRet;
  }

  /**
   * Before API level 23 (M), writing system settings needs no runtime grant, so this returns true.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
  }

  /**
   * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts as
   * none, which hides the ringtone context item and blocks setting a ringtone.
   */
  private boolean hasCellular() {
    TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * When the refresh item exists, its action view is expanded now and nothing is remembered.
   * Without it, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void restartProgress() {
    boolean wantAnimation = false;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      wantAnimation = false;
    } else {
      wantAnimation = true;
    }
    startProgressWhenReady = wantAnimation;
  }

  private void stopProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The seek bar is looked up on every call, because onStop clears it. When the service plays this
   * list, the bar is enabled, its maximum set to the track duration, position and times drawn
   * (with -1 shown as "0:00") and the progress loop started if playing; when the service has no
   * track, only the progress is zeroed. The title is written only after playTrack or onStop
   * cleared trackTitleView. Otherwise the bar is disabled.
   */
  private void refreshSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);

          if (trackTitleView == null) {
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

          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is set on each refresh. Only user drags seek the service, and only while
        // it plays this list, though the time text follows a drag whenever a service is present.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isPlayingPlaylist()) {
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
        updatePlayControls(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The intent carries only the file name; the list itself goes through the manager's static
   * setCurrentPlaylist, which is set before the service is started. The PLAYLIST_SAVED reply needs
   * no action.
   */
  private void requestSave() {
    Intent saveIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.action.SAVE", null, this, Audio331049_PlaylistManager.class);
    saveIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331049_playlist.json");
    Audio331049_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored; any other position starts that track through playTrack.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The menu item id is the playlist position, which onContextItemSelected reads back from
    // getItemId, and the group id names the action: 6 track info, 1 ringtone, 2 notification
    // sound, 3 alarm sound and 4 share. The ringtone entry also needs a phone radio, and an
    // invalid position adds nothing.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasCellular()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio331049_activity_title);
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
    // Delegates to the shared navigation helper with the "material" key.
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Receives playback broadcasts from the service. Each one is ignored unless the service
   * currently holds this screen's list, so playback of another list does not redraw these
   * controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only react when this playlist is the one in the service
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
        // Toggle the play/pause button
        String playerState = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
        intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);

        // The state extra must name a PlaybackState; valueOf throws when the name is unknown or
        // the extra is missing. Preparing and Playing stop the blink and show the time, and
        // Preparing also zeroes the progress and writes the new title. Paused starts the blink.
        // Stopped zeroes the progress and clears the title unless it already shows the no_track
        // text. The list is redrawn after every state change.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayControls(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            // Adjust the seek bar to reflect the currently-playing track
            refreshSeekBar();
            updatePlayControls(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayControls(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayControls(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        // Force playlist change to show the new state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
        // Adjust the seek bar to reflect the currently-playing track
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Change the track title
        String nowPlaying = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
        // Missing or empty text becomes no_track. Real text that arrives while the service is
        // stopped is blanked, unless the title already shows no_track.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
        // A null message leaves the title as it was.
        String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Its onReceive ignores every broadcast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the playlist manager's results. Loaded and expanded lists are handled alike: the
   * screen works out whether the service already held this list or none, applies the stored modes
   * over the file's, syncs the list to the service and redraws it. A loaded list is then saved
   * again and the paused blink restored, while an expanded one ends the busy indicator. A missing
   * file triggers expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Continue as if the playlist was just read from the resource
        boolean alreadyPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        // Read before the swap as well; when the preference file is available, both modes come
        // from preferences either way.
        Playlist.RepeatMode prevRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode prevShuffleMode = loadShuffleMode();

        Playlist newPlaylist = Audio331049_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;

          // Current settings override those from the saved playlist
          playlist.repeatMode = prevRepeatMode;
          playlist.shuffleMode = prevShuffleMode;

          syncPlaylist(playlist);
          refreshPlaylistView();

          // Set initial shuffle mode and repeat mode
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // Save the latest state
          requestSave();

          // alreadyPlaying includes the audioService null test, so the service is present here. It
          // receives the new copy even when syncPlaylist returned early.
          if (alreadyPlaying) {
            // The playlist is the one already playing, so use the current playlist
            audioService.setPlaylist(playlist);

            // Set initial position for servicePlaylist 'cause we're not calling playTrack
            audioService.startPosition = 0;
          }

          refreshSeekBar();
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No file to read, so expand the playlist
        expandPlaylist();
      } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Continue as if the playlist was just expanded from the resource
        boolean alreadyPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode prevRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode prevShuffleMode = loadShuffleMode();

        Playlist newPlaylist = Audio331049_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;

          // Current settings override those from the saved playlist
          playlist.repeatMode = prevRepeatMode;
          playlist.shuffleMode = prevShuffleMode;

          syncPlaylist(playlist);
          refreshPlaylistView();

          // Set initial shuffle mode and repeat mode
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (alreadyPlaying) {
            // The playlist is the one already playing, so use the current playlist
            audioService.setPlaylist(playlist);

            // Set initial position for servicePlaylist 'cause we're not calling playTrack
            audioService.startPosition = 0;
          }
        }

        stopProgress();
      } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do here
      } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant. Only
          // ERROR_EXPANDING stops the busy indicator; save and load errors change nothing on
          // screen.
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
          switch (errorStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopProgress();
              break;
          }
        }
      }
    }
  }

  /**
   * Both results are received and ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Success
      } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action)) {
        // Failed
      }
    }
  }

  // Cache sync is a catch-up step to keep the resident cache coherent with the current playlist
  final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
    Audio331049 activity;

    @Override
    protected void onPostExecute(Object result) {
      // The Boolean from doInBackground says whether any record changed. The list is redrawn only
      // then, and only if the task was not cancelled, which onStop does.
      boolean changed = (Boolean) result;
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
      // Do nothing, just complete
    }

    @Override
    protected Object doInBackground(Void... params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean alreadyPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another list is playing, currentItem is AudioItem.empty(). Both later
          // current-track tests also require alreadyPlaying, so no row of this list is treated as
          // current in that case.
          AudioItem currentItem = (alreadyPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled for every item, so a cancel from onStop ends it early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem audioItem = (AudioItem) activity.playlist.getItem(i);
            if (audioItem != null) {
              String playlistTrackUri = audioItem.uri;
              boolean isCurrentTrack = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.isKnown(playlistTrackUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(playlistTrackUri);
                if (cacheItem.cached) {
                  boolean hasExternalFile = false;
                  if (cacheEnabled) {
                    hasExternalFile = activity.hasCachedFile(playlistTrackUri);
                  }
                  if (!hasExternalFile) {
                    activity.audioCacheService.setCached(playlistTrackUri, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri, false, false);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!alreadyPlaying || !isCurrentTrack) {
                    activity.audioCacheService.setStatus(playlistTrackUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's state is set even when the cache service does not know its
              // uri.
              if (alreadyPlaying && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(playlistTrackUri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setStatus(playlistTrackUri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(playlistTrackUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a playback service, only the cached flags are checked; download queues and
          // playing states are left alone.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem audioItem = (AudioItem) activity.playlist.getItem(i);
            if (audioItem != null) {
              String playlistTrackUri = audioItem.uri;
              if (activity.audioCacheService.isKnown(playlistTrackUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(playlistTrackUri);
                if (cacheItem.cached) {
                  boolean hasExternalFile = false;
                  if (cacheEnabled) {
                    hasExternalFile = activity.hasCachedFile(playlistTrackUri);
                  }
                  if (!hasExternalFile) {
                    activity.audioCacheService.setCached(playlistTrackUri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
  }

  /**
   * Request code 50 comes from requestWriteSettings. If writing is now allowed, the stored request
   * is replayed through setRingtoneWithPermission, which may still ask for storage permission; if
   * not, the request is dropped. Every request code also reaches the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingIndex != -1) {
          setRingtoneWithPermission(pendingType, pendingIndex);
        }
      } else {
        // Cancel pending operation
        pendingType = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the list to the service and starts its current index, or 0 without a list; pause
   * and stop go only to the service. Prev and next command the service when it plays this list,
   * and otherwise move the local cursor and redraw the list. Shuffle toggles between SEQUENTIAL
   * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step starting
   * from the stored mode.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();

      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);

          // Set initial position
          audioService.startPosition = 0;
          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The index is passed explicitly, so a track picked with prev or next while the service
          // held another list is the one that starts.
          startIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          startIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
          startService(startIntent);

          getEventKey();
          getActivityTitleForAnalytics();
        }
        return;
      }

      if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return;
      }

      if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return;
      }

      if (viewId == R.id.prev) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
      }

      if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
      }

      if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        switch (shuffleMode) {
          case SEQUENTIAL:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            break;
          default:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
        }
        return;
      }

      if (viewId == R.id.indicator_repeat) {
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
        }
        return;
      }
    }
  }

  /**
   * The item id carries the playlist position and the group id the action, as set in
   * onCreateItemContextMenu. Group 6 stores the item and opens progress dialog 3, and
   * onPrepareDialog then starts the lookup. Groups 1 to 3 go through requestWriteSettings when
   * system settings cannot be written, and straight to setRingtoneWithPermission otherwise. A
   * disallowed action still reaches the final return true and is consumed.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemID = item.getItemId();
    if (itemID != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        AudioItem geocacheItem = null;
        switch (groupId) {
          case 1:
            if (ringtoneAllowed) {
              if (canWriteSettings()) {
                setRingtoneWithPermission(1, itemID);
              } else {
                requestWriteSettings(1, itemID);
              }
              return true;
            }
            break;
          case 2:
            if (notificationAllowed) {
              if (canWriteSettings()) {
                setRingtoneWithPermission(2, itemID);
              } else {
                requestWriteSettings(2, itemID);
              }
              return true;
            }
            break;
          case 3:
            if (alarmAllowed) {
              if (canWriteSettings()) {
                setRingtoneWithPermission(3, itemID);
              } else {
                requestWriteSettings(3, itemID);
              }
              return true;
            }
            break;
          case 4:
          {
            if (shareAllowed) {
              Intent shareIntent = null;
              if (playlist != null) {
                geocacheItem = playlist.getItem(itemID);
                if (geocacheItem != null) {
                  String trackName = formatNowPlaying(geocacheItem);
                  if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                  }

                  shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          }

          case 11: {
            if (playlist != null) {
              geocacheItem = playlist.getItem(itemID);
              final AudioItem theItem = geocacheItem;
              // Only cacheable, non-live items are downloaded. The download goes through the bound
              // cache service when there is one, and otherwise as a DOWNLOAD intent to
              // AudioCacheService; the autoplay flag is true here and false for group 12.
              if (theItem != null && theItem.isCacheable() && !theItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(theItem.uri, false, true);
                } else {
                  Intent downloadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", theItem.uri);
                  downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                  startService(downloadIntent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
              }
            }
            return true;
          }

          case 12: {
            if (playlist != null) {
              geocacheItem = playlist.getItem(itemID);
              final AudioItem theItem = geocacheItem;
              if (theItem != null && theItem.isCacheable() && !theItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(theItem.uri, false, false);
                } else {
                  Intent downloadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", theItem.uri);
                  downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            return true;
          }
          case 13: {
            if (playlist != null && audioCacheService != null) {
              geocacheItem = playlist.getItem(itemID);
              final AudioItem theItem = geocacheItem;
              if (theItem != null) {
                audioCacheService.cancelDownload(theItem.uri);
              }
            }
            return true;
          }

          // Groups 14 and 15 both play the item at that position.
          case 14:
          case 15: {
            playTrack(itemID);
            getEventKey();
            getActivityTitleForAnalytics();
            return true;
          }

          case 16: {
            // Pause and stop act only when the service holds this list and the item is its current
            // track; otherwise the selection is consumed with no effect.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(itemID)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
              }
            }
            return true;
          }

          case 17: {
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(itemID)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
              }
            }
            return true;
          }

          case 18: {
            boolean refresh = false;
            if (audioService != null && playlist != null) {
              // For the current track, the service seeks to 0 and the cached position is reset as
              // well; for any other track, only the cached position is reset, which needs the
              // cache service. The list is redrawn when anything changed.
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);

                // Rewind the cached position as well
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(itemID), 0);
                }
                refresh = true;
              } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemID), 0);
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
              geocacheItem = playlist.getItem(itemID);
              final AudioItem theItem = geocacheItem;
              if (theItem != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteCachedFile(theItem.uri);
                } else {
                  // Without a bound cache service, the delete is sent as a DELETE intent.
                  Intent downloadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", theItem.uri);
                  startService(downloadIntent);
                }
              }
            }
            return true;
          }

          default:
            return super.onContextItemSelected(item);
        }
      } else if (playlist != null) {
        // Track info: show progress while the info is being retrieved
        AudioItem infoItem = playlist.getItem(itemID);
        if (infoItem != null) {
          infoItem.type.isLiveStream();
          trackInfoItem = infoItem;
          showDialog(3);
        }
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Runs in this order: the controls stub is inflated and its buttons wired to onClick, the list
   * and layout manager are set up, saved dialog and progress state are restored, and then the
   * playlist is obtained. When the manager is idle, an expandable playlist is loaded from its
   * saved file and arrives by broadcast, while a fixed one is built from the resource arrays at
   * once. When the manager is busy, the screen waits for its broadcast and shows the busy
   * indicator if it is expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio331049_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
      // stub's.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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
    ImageButton button;
    button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    boolean alreadyShowingTrackInfo = false;

    Display display = null;

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appIndex == -1) {
      appIndex = AppInfo.getAppId(this);
    }

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      alreadyShowingTrackInfo = showingTrackInfo;

      // These keys must match those written in onSaveInstanceState, including "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup that was in progress when the screen was saved also counts as showing track info,
      // which makes the load below use a maximum age of 0.
      alreadyShowingTrackInfo |= (trackInfoItem != null);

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

    // Autoplay is requested only on a fresh start; a recreated screen leaves the service as it is.
    autoPlayPending = (savedInstanceState == null);

    if (!Audio331049_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio331049_track_types, R.array.Audio331049_track_files);
      if (playlistExpandable) {
        // Show the refresh button
        needRefreshAction = true;
        // 86400000 ms is 24 hours.
        loadPlaylist(showingTrackInfo || alreadyShowingTrackInfo ? 0 : 86400000L);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio331049/playlist_810944_633959_331049";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio331049_track_files, R.array.Audio331049_track_titles, R.array.Audio331049_track_descriptions, R.array.Audio331049_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = loadShuffleMode();
        resourceExpander.repeatMode = loadRepeatMode();
        resourceExpander.className = getClass().getName();
        // The fixed playlist is ready at once, so the list is drawn here instead of waiting for a
        // broadcast.
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        // Compute in advance for status later
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio331049_track_types, R.array.Audio331049_track_files);
        // Show the refresh button
        needRefreshAction = playlistExpandable;
      }

      if (Audio331049_PlaylistManager.isExpanding(this)) {
        // Change the refresh menu item to an animated progress spinner
        restartProgress();
      }
    }

    // Ensure the music volume rocker controls the music and not the notification
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // AdManager fills the contentAdLayout container; onDelayedAdLoad repeats this call.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // The theme colors are applied without a swatch; onToolbarSwatchReady may apply one later.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 is the track info view; OK or cancel clears showingTrackInfo, which onPrepareDialog
   * and onSaveInstanceState read. Dialog 3 is an indeterminate progress dialog; cancelling it
   * cancels the running lookup and removes the dialog, so the next open builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  // Default options menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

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

    if (needRefreshAction) {
      refreshItem = (MenuItem) menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        restartProgress();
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
   * Cancels any running lookup and stops the blink. Clearing audioService makes the null checks
   * elsewhere treat the service as gone.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * Share uses the service's now-playing text first and appends the uri of a remote current item.
   * Without a service track it formats the playlist's current item, and as a last resort it names
   * the app. Refresh saves the list position before expanding the playlist again, and the repeat
   * items count as handled only when a playlist is present.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean bHandled = false;
    switch (item.getItemId()) {
      case R.id.share:
        // Format and send a caption to other apps
        String trackName = "";

        // First try the player status, if any, since it corresponds to what we actually hear
        if (audioService != null && audioService.hasTrack()) {
          String playerStatus = audioService.getNowPlayingText();
          // The now-playing text counts only when it is non-empty and differs from the no_track
          // text.
          if (playerStatus != null && playerStatus.length() > 0 && !playerStatus.equals(getString(R.string.no_track))) {
            trackName = getString(R.string.listening_to, playerStatus);
          }
          AudioItem geocacheItem = audioService.getCurrentItem();
          if (geocacheItem != null && geocacheItem.isRemote()) {
            if (trackName.length() > 0) {
              trackName = trackName + " ";
            }
            trackName = trackName + geocacheItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Otherwise we're still on the playlist, so format the current item for sharing
          trackName = formatNowPlaying(playlist.getCurrentItem());
        }

        if (trackName.length() == 0) {
          trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
        }

        // Share it
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
        startActivity(shareIntent);
        bHandled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        bHandled = true;
        break;
      case R.id.refresh:
        // Save the local position
        savePosition();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        bHandled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          bHandled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          bHandled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          bHandled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        bHandled = true;
        break;
      default:
        break;
    }

    return (bHandled || super.onOptionsItemSelected(item));
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Save the current playlist state and player state
    savePosition();

    // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again.
    retainingInstance = false;

  }

  /**
   * For dialog 2, each of the five sections (artist, album, year, stream status and description)
   * shows its heading, divider and text only when the text is non-empty, and the title falls back
   * to track_has_no_title. The saved scroll offset is applied through a post on the scroll view
   * rather than directly. For dialog 3, the lookup starts here each time the progress dialog is
   * prepared.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Artist heading and content
        View iconHeading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView titleHeading = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (iconHeading != null) {
            iconHeading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (titleHeading != null) {
            titleHeading.setText(trackInfoArtist);
            titleHeading.setVisibility(View.VISIBLE);
          }
        } else {
          if (iconHeading != null) {
            iconHeading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (titleHeading != null) {
            titleHeading.setVisibility(View.GONE);
          }
        }

        // Album heading and content
        iconHeading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        titleHeading = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (iconHeading != null) {
            iconHeading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (titleHeading != null) {
            titleHeading.setText(trackInfoAlbum);
            titleHeading.setVisibility(View.VISIBLE);
          }
        } else {
          if (iconHeading != null) {
            iconHeading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (titleHeading != null) {
            titleHeading.setVisibility(View.GONE);
          }
        }

        // Year heading and content
        iconHeading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        titleHeading = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (iconHeading != null) {
            iconHeading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (titleHeading != null) {
            titleHeading.setText(trackInfoYear);
            titleHeading.setVisibility(View.VISIBLE);
          }
        } else {
          if (iconHeading != null) {
            iconHeading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (titleHeading != null) {
            titleHeading.setVisibility(View.GONE);
          }
        }

        // Shoutcast heading and content
        iconHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        titleHeading = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (iconHeading != null) {
            iconHeading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (titleHeading != null) {
            titleHeading.setText(trackInfoShoutcast);
            titleHeading.setVisibility(View.VISIBLE);
          }
        } else {
          if (iconHeading != null) {
            iconHeading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (titleHeading != null) {
            titleHeading.setVisibility(View.GONE);
          }
        }

        // Description heading and content
        iconHeading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        titleHeading = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (iconHeading != null) {
            iconHeading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (titleHeading != null) {
            titleHeading.setText(trackInfoDescription);
            titleHeading.setVisibility(View.VISIBLE);
            // Scroll back to original position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
          if (iconHeading != null) {
            iconHeading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (titleHeading != null) {
            titleHeading.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem locatedItem = trackInfoItem;
      if (locatedItem != null) {
        // A live stream gets a metadata download unless its uri equals lastBadHtml, in which case
        // empty metadata is shown at once.
        if (locatedItem.type.isLiveStream()) {
          // Live streams are queried for their Shoutcast metadata
          if (isChangedBadHtml(locatedItem.uri)) {
            trackInfoItem = locatedItem;
            Downloader metadataTask = new Downloader(new Audio331049$16(this, locatedItem));
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{locatedItem.uri});
            return;
          }
          showTrackInfoAndRefresh(locatedItem, TrackMetadata.empty());
          return;
        }

        trackInfoItem = locatedItem;
        Audio331049$17 listener = new Audio331049$17(this, locatedItem);
        // An asset is opened relative to the playlist folder: folder "tracks" and uri "a.mp3" give
        // "tracks/a.mp3", and an empty or missing folder uses the uri alone. Any other item is
        // fetched as a remote uri. Each task that starts is kept in trackInfoTask, so the progress
        // dialog's cancel can stop it.
        if (locatedItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try {
            String src = locatedItem.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            String path = (folder != null && !"".equals(folder) ? folder + "/" + src : src);
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // On an asset open failure the pending task and item are cleared, so a later save or
            // cancel does not act on them. The progress dialog is swapped by a post, because
            // this runs inside its own prepare call; the info still opens with the item's own
            // title and description.
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Audio331049$18(this, locatedItem));
            }
            return;
          }
        }
        RemoteInfoTask urlTask = new RemoteInfoTask(listener);
        trackInfoTask = urlTask;
        urlTask.execute(new String[]{locatedItem.uri});
        return;
      }
      // No item to query, for example after a restore without one, so the progress dialog is
      // dismissed and the failure is told.
      if (handler != null) {
        handler.post(new Audio331049$19(this));
      }
    }
  }

  /**
   * The checked submenu entries follow the stored modes: SEQUENTIAL checks shuffle off and any
   * other mode checks shuffle on, and the repeat entry starts from off before the switch picks the
   * stored mode.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            menuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatModeItem = repeatModeSubMenu.findItem(menuItemId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the types set by setRingtoneWithPermission, and the stored index is
   * used only when the first permission was granted. The pending request is cleared whatever the
   * outcome, and other codes go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Only an expandable playlist is refreshed on restart. The manager's saved status chooses
   * between expanding the resources again (EXPANDED) and reloading the file with a 24-hour age
   * (SAVED); other statuses do nothing. Ads are refreshed in the same case.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Possibly refresh the content
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio331049_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        // Expand the playlist from the resources again
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // Reload the playlist from the private file
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass implementation, and restore view hierarchy state
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is retaining a non-configuration instance; onPause clears the mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * These keys must match those read in onCreate. The scroll offset is read from the dialog's
   * scroll view at save time, and only while the info dialog is showing; the lookup item is saved
   * only when one exists.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);

    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    // Track info dialog
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // Playlist progress
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Main screen
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binding uses BIND_AUTO_CREATE and is guarded by bindingRequested, so a connection still
   * pending is not requested again. Each receiver is registered only while its field is null, and
   * onStop unregisters it and clears the field, which keeps registration and removal paired. The
   * seek bar is drawn last and stays disabled while there is no service reference.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to Service
    if (!serviceBound && !bindingRequested) {
      bindingRequested = true;
      Intent startIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up receivers
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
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

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331049.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    refreshSeekBar();
  }

  /**
   * An expandable playlist is saved unless the manager is already saving. The cache pass is
   * cancelled, the service unbound with both binding flags reset, and the receivers removed. The
   * cached title view and seek bar are dropped so the next start looks them up again, and the busy
   * indicator is stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio331049_PlaylistManager.isSaving(this)) {
        requestSave();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindingRequested = false;
    }

    // Remove receivers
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

    // Force new title to be written
    trackTitleView = null;
    seekBar = null;

    stopProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int contentColor) {
    // A color of -1 means there is no swatch, so only the content color is applied.
    if (color != -1) {
      toolbarColor = color;

      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(contentColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Supplies the layout that the superclass inflates as this screen's content.
    setContentView(R.layout.audio_main);
  }

}
