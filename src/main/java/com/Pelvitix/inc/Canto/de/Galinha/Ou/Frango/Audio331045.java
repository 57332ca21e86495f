/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService. The local Playlist is either built directly
 * from resource arrays or loaded and expanded by the Audio331045_PlaylistManager service. The
 * manager's results come back as broadcasts to PlaylistManagerReceiver, which syncs the list with
 * the service and the RecyclerView adapter. Shuffle and repeat choices are persisted in
 * SharedPreferences and copied onto both the local and the service's playlist. Context-menu
 * actions open a track-info dialog or set a track as a ringtone, notification or alarm sound after
 * permission checks. The service binding and the three receivers are set up in onStart and
 * released in onStop.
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
 * The activity is the click listener for the control buttons, and also the adapter's item-click
 * and context-menu listener. setupAdapter passes `this` for all three roles, so list taps arrive
 * in onItemClick and onCreateItemContextMenu.
 */
public class Audio331045 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //////////////////////////////////////////////////////////////////////
    //  App Identification
    //////////////////////////////////////////////////////////////////////

    int appIndex = -1;

    //////////////////////////////////////////////////////////////////////
    //  Constants
    //////////////////////////////////////////////////////////////////////

    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys live in the shared file returned by getPrefs(). Their values are enum name()
     * strings, read back with valueOf, so renaming an enum constant makes an older saved value
     * unreadable.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The id is set as the expander path when the playlist is built or expanded. The file name is
     * what the playlist manager loads from and saves to.
     */
    private static final String playlistId = "Audio331045/playlist_810944_633959_331045";
    /**
     * The same file name goes into the LOAD, EXPAND and SAVE intents, so all three operate on one
     * stored playlist.
     */
    private static final String playlistFilename = "Audio331045_playlist.json";

    /**
     * This sentinel is paired with pendingPosition -1 to mean that no ringtone, notification or
     * alarm action is waiting for a permission.
     */
    private static final int PENDING_ERROR = -1;

    // Context menu groups
    private static final int PENDING_RINGTONE = 1;
    /**
     * PENDING_RINGTONE, this one and PENDING_ALARM are also used as permission request codes.
     * setWithPermission passes the type to requestPermissions, and onRequestPermissionsResult
     * switches on the same values.
     */
    private static final int PENDING_NOTIFICATION = 2;
    private static final int PENDING_ALARM = 3;
    private static final int PENDING_SHARE = 4;
    private static final int PENDING_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected. As with the other groups, the menu
     * item's id carries the playlist position.
     */
    private static final int PENDING_CACHE_DOWNLOAD_SELECTED = 11;
    private static final int PENDING_CACHE_DOWNLOAD = 12;
    private static final int PENDING_STOP_DOWNLOAD = 13;
    private static final int PENDING_PLAY_PAUSE_STREAM = 14;
    private static final int PENDING_PLAY_STREAM = 15;
    private static final int PENDING_PAUSE_STREAM = 16;
    private static final int PENDING_STOP_STREAM = 17;
    private static final int REPLAY_PENDING = 18;
    private static final int PENDING_DELETE_CACHED_FILE = 19;

    /**
     * These are ids for the managed dialogs created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * This request code is used when opening the system write-settings screen; onActivityResult
     * matches on it to resume the pending action.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * This text is shown whenever the service reports position or duration -1, and when playback
     * resets on Preparing or Stopped.
     */
    static final String DEFAULT_TIME = "0:00";

    /**
     * The helper is static and so shared by every instance of this screen; isParentReachable
     * consults it.
     */
    private static NavigationHelper parentChecker = new NavigationHelper();

    // Instance state
    private boolean retainingInstance;
    /**
     * initialLoad is true only for a creation without saved state. Whichever of onServiceConnected
     * or setupAdapter first sees both a playlist and a bound service runs the autoplay check and
     * clears it.
     */
    private boolean initialLoad;
    /**
     * These starting colours are replaced in onCreate by applyToolbarColor. Accent tints the
     * shuffle and repeat indicators when their mode is off, and primary tints them when it is on.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set just before DIALOG_TRACK_INFO is shown and cleared by its OK button or cancel.
     * onPrepareDialog fills the views only while this is true, and it is kept across recreation.
     */
    boolean showingTrackInfo;

    // Refresh progress flag
    private boolean needRefresh;
    /**
     * progressPending records a refresh spinner requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * refreshItem is null whenever the menu was built without a refresh action, and
     * start/stopRefreshProgress check it for that reason.
     */
    private MenuItem refreshItem;

    // UI Views
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Playlist
    private static boolean firstRun = true;
    /**
     * This reference can be swapped for the service's own Playlist instance in onServiceConnected.
     * After that, index and state changes made by the service show up here and in the adapter.
     */
    private Playlist playlist;
    /**
     * These flags decide which context-menu entries are added and whether choosing them does
     * anything. Share starts disabled, so its entry and its handler stay inactive unless the flag
     * changes.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    private String statusText;
    /**
     * Together these remember a ringtone, notification or alarm request while a rationale dialog,
     * the runtime permission prompt or the write-settings screen is open. Every outcome resets
     * them to PENDING_ERROR and -1.
     */
    private int pendingType = PENDING_ERROR;
    private int pendingPosition = -1;
    /**
     * One Toast is reused, so a new message replaces the text of the visible one instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * When true, the playlist is loaded or expanded by the manager service rather than built from
     * resources, and onStop saves it.
     */
    private boolean playlistExpandable;

    // Track info
    private View trackInfoView;
    /**
     * These fields hold the text shown in the track-info dialog and its scroll offset. They are
     * written to the instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * gettingTrackInfo is non-null while a lookup is pending for that item. trackInfoTask is the
     * running lookup, which can be cancelled from the busy dialog or in onDestroy.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile because it is read from lookup callbacks as well as the UI thread. It is
     * compared in isNewBadHtml and saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from the player preferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is set only in onServiceConnected. serviceBindRequested stops a second
     * bindService between the request and the callback. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean blinkOn = false;
    private int toolbarColor;

    // Services and receivers
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * While cacheService is null, the cache actions fall back to starting AudioCacheService with
     * DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private PlaylistLoadTask cacheLoader;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels this task, and the task's loop checks isCancelled on each item.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The rotation is recorded in onCreate from the default display; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. The runnables posted through it run on the UI thread and can touch
     * views.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isDetailActivity() {
        // Returning false marks this as a list screen rather than a detail screen for the base
        // activity.
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is checked against the "material" variant through the shared
        // helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331045_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips blinkOn, so the current time alternates between visible and invisible
        // while paused. currentTimeView is found lazily by setCurrentTime, which is why it may
        // still be null here.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connect this stores the service, refreshes the seek bar, and starts blinking if the
     * service is paused. It then reconciles the local playlist with the service's list and may
     * autoplay track 0, before repainting both indicators from the saved settings.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes every binder this connection receives is a ServiceBinder. The
            // service instance is read from its serviceReference.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // This runs before the playlists are reconciled, so whether the bar is enabled depends
            // on the service's list at the moment it connects.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start the blinker
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync the local playlist with the one the service already has
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds an equivalent list, the service's instance
                    // replaces the local one, and the adapter is pointed at it so both show the
                    // same current item.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // This is the player's 1st use of this playlist.
                    audioService.setPlaylist(playlist);
                    // startPosition is reset and autoplay turned off whenever the service is handed a
                    // list, here and in playTrack, syncPlaylist and onClick.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Play first track before showing list
                if (initialLoad) {
                    // Only the first creation without saved state auto-plays track 0, and only when
                    // the service is stopped or paused on another list. The flag is cleared so a
                    // rebind after onStop/onStart does not restart playback.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // Update the indicators from the persisted settings
            updateShuffleIndicator(getPlaylistShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, which is
            // why other code also tests isPlayingThisPlaylist.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is reached the same way as the audio service, through the binder's
            // serviceReference.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            // Each time it connects, the cache service is handed this screen's cache file name.
            cacheService.queueSave("Audio331045_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Disconnecting clears the bound flag and drops the loader reference.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The updater repaints the seek bar and current time once, then reposts itself every 1000 ms
     * for as long as the service reports it is playing. updateSeekBar starts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet, so the label falls
                    // back to DEFAULT_TIME instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime(DEFAULT_TIME);
                    }

                    // If audio is still playing, call the progressUpdater again
                    if (audioService.isPlaying()) {
                        // When playback stops or pauses the chain ends here, because nothing
                        // reposts the updater.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event", the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. It appends whichever of album, artist and year are
     * non-empty in brackets after the title, so title "Song" with album "Live" and artist "Band"
     * becomes "Song (Live, Band)". Remote items get their URI appended, and an item with no title
     * falls back to its URI.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // A field counts as present only when it is non-null and non-empty, so an empty
                // string is treated like a missing value.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With none of the three present the title is used bare, without empty brackets.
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

                // Here the title is non-empty, so a remote item always yields "title uri" with a
                // single space between them.
                if (item.isRemote()) {
                    msg = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    msg = title;
                }
            } else {
                // With no title, a non-empty URI becomes the message. Otherwise msg stays "" and
                // an empty argument is formatted into listening_to.
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        // Every path, including a null item, goes through the listening_to format string.
        return getString(R.string.listening_to, msg);
    }

    /**
     * The pending pair is stored first so the permission callback knows which position to act on.
     * Without storage permission, the method shows a rationale or asks directly, using the type as
     * request code, and returns; onRequestPermissionsResult finishes the job. With permission, it
     * acts at once and clears the pair.
     */
    private void setWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        // Does this app have write permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Provide an additional rationale to the user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale is shown when the system says the user has already refused once;
                // OK then raises the real permission prompt.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = PENDING_ERROR;
                        pendingPosition = -1;
                    }
                };
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission
                                String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The request code is read from pendingType, which holds the type
                                // stored on entry, so onRequestPermissionsResult receives the same
                                // group value.
                                ActivityCompat.requestPermissions(Audio331045.this, permissions, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = PENDING_ERROR;
                                pendingPosition = -1;
                                break;
                            }
                            default: {
                                pendingType = PENDING_ERROR;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };
                // showConfirmDialog wires one listener to both buttons, so the switch on `which`
                // above tells OK and Cancel apart.
                showConfirmDialog(msg, clickHandler, cancelHandler);
            } else {
                // Request the permission
                String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
            // The action is left pending; nothing further happens until a permission result
            // arrives.
            return;
        } else {
            // Only the ringtone, notification and alarm types act here. Any other type falls
            // through but still clears the pending pair.
            switch (type) {
                case PENDING_RINGTONE: {
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PENDING_NOTIFICATION: {
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PENDING_ALARM: {
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = PENDING_ERROR;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing an age limit in
     * milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startLoad(long maxAgeMillisecs) {
        // Start the playlist manager to load the saved playlist
        Intent intent;
        // The intent is explicit to the manager class. Its action string must match one the
        // manager handles, and the broadcasts filtered in onStart use the same prefix.
        intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.action.LOAD", null, this, Audio331045_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are blanked so
     * onPrepareDialog hides those sections, and the server figures go into the shoutcast section,
     * one per line.
     */
    private void setStreamTrackInfo(AudioItem item, TrackMetadata info2) {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so only that exact instance counts as no
        // info. Any other object, even one with empty fields, takes the first branch.
        if (info2 != null && info2 != TrackMetadata.empty()) {
            String endline = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song. For item "Station" and song "Tune" that is "Station", an empty line, and
            // "Tune".
            trackInfoTitle = info2.getSongTitle().length() > 0 ? item.title + endline + endline + info2.getSongTitle() : item.title;
            // Any non-zero status counts as online; only 0 reads as offline.
            String status = getString(info2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = status + endline + getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners) + endline + getString(R.string.metadata_peak_listeners, info2.peakListeners) + endline + getString(R.string.metadata_max_listeners, info2.maxListeners) + endline + getString(R.string.metadata_bitrate, info2.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // On the empty-metadata path this is "", so the shoutcast section is hidden.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once and then posts the dialog work to the handler, so it runs on
     * the UI thread even when called from a lookup callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info2) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove "busy" dialog if any
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The fields are filled before showDialog, because showDialog triggers
                    // onPrepareDialog, which reads them.
                    setStreamTrackInfo(item, info2);
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog; onPrepareDialog skips filling the
                    // views while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (Audio331045$16 to $18) take on this screen:
     * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
     * finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    static void handleTrackMetadata(Audio331045 activity, AudioItem item, TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Clearing both fields means a later onSaveInstanceState stores no pending item, and the busy
     * dialog's cancel listener finds no task to cancel.
     */
    static void resetTrackInfo(Audio331045 activity) {
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
    }

    static void scrollTrackInfoToTop(Audio331045 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Picks the indicator tint for a shuffle mode. The method returns early when the controls
     * layout lacks the view.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView == null) return;

        switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            // For SHUFFLE only the tint changes and the drawable already set is kept.
            case SHUFFLE: {
                shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local list, the service's list, the
     * indicator and the preferences, then toasts the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local list is reshuffled every time SHUFFLE is chosen, even when it was already
            // shuffling.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from the freshly shuffled
            // local list, or when there is no local list. When both are the same instance, or
            // already in the same order, they are not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        // The indicator is updated from the argument, not from preferences, so it changes even if
        // saving fails below.
        updateShuffleIndicator(shuffleMode);

        // Save it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                // commit() writes synchronously, so the options menu and the indicator click read
                // the new value straight away.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Update repeat indicator on the main screen to show the current repeat mode
     @param repeatMode One of the repeat mode values
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat icon in accent, ONE_TRACK the repeat-one icon in primary, and
        // ALL_TRACKS the plain icon in primary. Any other mode looks like OFF.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null) return;

        switch (repeatMode) {
            case OFF: {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Set the repeat mode on the audio service and update the repeat icon
     @param repeatMode New repeat mode
     @param toastMessage Toast to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Reflect the setting in the AudioService
        if (audioService != null) {
            // The service gets the mode first so the track that is playing now follows it. The
            // local list is then kept in step for later handovers.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The indicator follows the argument, as in setShuffleMode.
        updateRepeatIndicator(repeatMode);

        // Save it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener serves both the OK and Cancel buttons. Back or an outside touch goes to
     * the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener positiveHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, positiveHandler)
                .setNegativeButton(android.R.string.cancel, positiveHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Shows either the play or the pause button, never both. Pause is visible only when playing is
     * true and the service is on this playlist; for example, a service playing another list leaves
     * the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button if this playlist is playing
        boolean playVisible = false;
        if (playing && isPlayingThisPlaylist()) playVisible = true;

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playVisible) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the item URI to its cache path through the cache service. It is false when the service
     * is unbound or the path is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml. While lastBadHtml is null,
     * every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String newBadHtml) {
        boolean newHtml = (newBadHtml != null && !newBadHtml.equals(lastBadHtml));
        return newHtml;
    }

    /**
     * From API 23 the write-settings grant is checked at runtime with Settings.System.canWrite.
     * Older versions are treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending action and shows a rationale. OK opens the system write-settings screen,
     * and onActivityResult resumes the action if the grant was given there.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        // Provide a rationale to the user.
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = PENDING_ERROR;
                pendingPosition = -1;
            }
        };
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = PENDING_ERROR;
                        pendingPosition = -1;
                        break;
                    }
                    default: {
                        pendingType = PENDING_ERROR;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        };
        showConfirmDialog(msg, clickHandler, cancelHandler);
    }

    // Hands the new playlist to the service, keeping the service's current track
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing until a service is bound and the new list is non-null. If the service has
        // no list, the new one is handed over as it is. If the service's list differs from both
        // the old local list and the new one, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Remapping only happens when the service's list differs from the old local list.
                // If the service was already using the local list, only the playback state is
                // copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept when it still points at the
                    // service's current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is found in the new list, by item first and then
                    // by URI. For example, if the service says index 3 but the playing item sits
                    // at 5 in the new list, 5 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when nothing is found, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so the adapter can mark the playing row.
                newPlaylist.playbackState = audioService.getState();
            }
            // Handing over the list also resets startPosition to 0, as in the other places that
            // give the service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action and its item id is the row position;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the row has an item.
                menu.add(PENDING_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; devices whose phone type is NONE do not get it.
            if (ringtoneAllowed && isPhoneSupported()) {
                menu.add(PENDING_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(PENDING_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(PENDING_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(PENDING_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Toast it.
     @param message Text to display
     */
    private void showToast(String message) {
        // Null or empty messages are dropped without a toast.
        if (message == null || message.length() < 1) return;

        // The shared toast is created once with empty text; later calls only swap the text.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * With -1 the primary colour is read from the toolbar theme's text colour. Otherwise the given
     * colour is used. Accent is derived from primary as the theme's inactive colour, and then
     * every control is tinted.
     */
    private void applyToolbarColor(int swatchOrColor) {
        // -1 is the value onCreate passes before any toolbar swatch is known.
        if (swatchOrColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = swatchOrColor;
        }
        // Accent starts equal to primary and is kept that way when the theme attribute cannot be
        // resolved.
        accentColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(primaryColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the accent tint here. The next updateShuffleIndicator or
        // updateRepeatIndicator call tints an active mode in primary.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Requires mounted external storage and a valid item. It rejects live streams, and rejects
     * ringtones on devices without telephony. Otherwise it starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAudioAs(int position, int type) {
        String state = Environment.getExternalStorageState();

        // When storage is not mounted, only the failure toast is shown, naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // A live stream has no fixed file to use, so it is refused for every type.
                    if (item.type.isLiveStream()) {
                        String typeName = getTypeName(type);
                        String errMsg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service runs the work; SetRingtoneReceiver listens for its
                        // RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(type);
            String errMsg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and kept once found.
     */
    private void setTotalTime(String msg) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) totalTimeView.setText(msg);
    }

    /**
     * Play now and update service, but do not wait around
     @param position Index of item to play
     */
    private void playTrack(int position) {
        // The current index is set before the service gets the list, so the service's list already
        // points at the chosen track.
        if (playlist != null) playlist.setCurrentIndex(position);

        // The item is taken from the adapter rather than the playlist, and a missing item stops
        // here before the service is touched.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) return;

        // Without a bound service nothing is started; the click only moved the local index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start playback and don't wait for callback
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio331045.this, audioService.getClass());
            // The service receives the track index in the intent, and startService keeps it alive
            // after this screen unbinds.
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar call set the status text again.
            titleView = null;

            // If this activity isn't bound to the service
            if (!serviceBound) {
                // If not yet bound, binding uses the same play intent. The seek bar is then
                // refreshed from onServiceConnected instead of here.
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime, and this is also where the blinker's view first gets
     * assigned.
     */
    private void setCurrentTime(String msg) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(msg);
    }

    /**
     * Maps the three RingtoneManager types to readable names for error toasts.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                // Any other type throws; the callers pass only the three RingtoneManager
                // constants.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * The text is kept in statusText for instance state and for the no_track comparisons in the
     * receivers, even when the view is missing.
     */
    private void setStatusText(String msg) {
        statusText = msg;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(msg);
    }

    /**
     * Saves the first fully visible row, plus the playback state and current track when there is a
     * playlist. These go into the activity's own preferences, separate from the shared getPrefs()
     * file.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty or not yet laid-out list, is stored as row 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Builds an empty expander carrying the current settings and hands it to the manager through
     * its static setter. It then starts the manager with the track resource arrays and shows the
     * refresh spinner. The spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Start the playlist manager to expand the playlist
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331045_PlaylistManager.class);

        // The expander is built before the intent is sent, so the manager already holds a current
        // playlist when it handles EXPAND.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = playlistId;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.className = getClass().getName();
        Audio331045_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331045_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331045_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331045_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331045_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", playlistFilename);
        // The manager also saves the expanded list to playlistFilename, so a later LOAD can find
        // it.
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Give the recycler view an adapter for the current playlist, restore the scroll
     * position and, on the first load, start playing.
     */
    private void setupAdapter() {
        if (recycler == null) return;

        // The first call creates the adapter with this activity as all three listeners; later
        // calls just point the existing adapter at the new playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331045));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved row from savePreferences is restored, defaulting to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // If 1st time
        if (initialLoad && playlist != null && audioService != null) {
            // This is the same autoplay rule as in onServiceConnected, for when the playlist
            // arrives after the service has connected.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            initialLoad = false;
        }
    }

    /**
     * Return the preferences for this app
     @return The SharedPreferences instance
     */
    private SharedPreferences getPrefs() {
        // A fixed preferences file name holds the shuffle and repeat modes.
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. The playlist, the service and then OFF are
     * consulted only if no preferences object is returned. valueOf throws on a stored name that
     * matches no constant.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        // It wasn't there, so fall back to the playlist or the service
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
     * Same pattern as getRepeatModeSetting, for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistShuffleModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String name = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        // It wasn't there, so fall back to the playlist or the service
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * False while unbound or before a playlist exists; otherwise it depends on Playlist.isSameAs
     * against the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as supported. Only a phone type of NONE makes this false.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist is handed over through the manager's static setter before SAVE is sent, and
     * completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.action.SAVE", null, this, Audio331045_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio331045_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the controls and list, restores saved fields, and then gets a playlist. Expandable
     * lists are loaded or expanded by the manager, and others are built at once from resources.
     * Finally it sets volume keys, ads, rotation and colours. The service itself is bound later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio331045_activity_title);

        // Inflate the stub layout for music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout instead
            // of the stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons are only
        // wired to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize the view itself.
        recycler.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The app id is looked up only once; it is used later for the app name in share text.
        if (appIndex == -1) {
            appIndex = AppInfo.getAppId(this);
        }

        // Restore instance state if there is any
        boolean trackInfoShown = false;
        // The keys read here are written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoShown also becomes true when a lookup was in progress, so either case
            // selects the age-0 load below.
            trackInfoShown = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoShown = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown straight away, before any service broadcast.
            if (statusText != null) setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A creation with saved state never autoplays, so rotating the screen does not restart
        // track 0.
        initialLoad = (savedInstanceState == null);
        // If the manager is already loading or expanding, for example after a rotation, no second
        // request is started; its broadcast will still arrive.
        if (!Audio331045_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331045_track_types, R.array.Audio331045_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Don't use a cached playlist older than a day unless track info is showing
                startLoad(!showingTrackInfo && !trackInfoShown ? 86400000L : 0L);
            } else {
                // It's not expandable so build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the saved shuffle and repeat modes.
                expander.path = playlistId;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio331045_track_files, R.array.Audio331045_track_titles, R.array.Audio331045_track_descriptions, R.array.Audio331045_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistShuffleModeSetting();
                resourceExpander.repeatMode = getRepeatModeSetting();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                // The adapter is attached now, because no manager broadcast will follow for this
                // path.
                setupAdapter();
            }
        } else {
            // Don't overwrite the current saved setting
            if (savedInstanceState == null) {
                // Both flags are recomputed only on a fresh start; a recreated screen keeps its
                // saved values.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio331045_track_types, R.array.Audio331045_track_files);
            }

            if (Audio331045_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Allow the user to use the hardware volume control to raise or lower the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A content ad is loaded into the layout slot; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is read here; it is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // This starts with theme colours; onToolbarSwatchReady repaints once a swatch is known.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: each is created once here and refilled in onPrepareDialog on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the busy dialog stops the running lookup and forgets the
                        // item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // removeDialog discards the cached dialog, so the next request builds
                            // a fresh one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * For track info this fills five sections, hiding the heading, line and text of any empty
     * field. For the busy dialog, showing it is what starts the lookup, so every
     * showDialog(DIALOG_GETTING_TRACK_INFO) begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Without showingTrackInfo the dialog keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist, album, year, shoutcast and description all follow the same
                    // show-or-hide pattern on heading, line and text.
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
                    } else {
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
                    } else {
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
                    } else {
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
                    } else {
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
                            // Restore the last scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) // Let prepareDialog exit before scrolling
                            {
                                // Posting delays the scroll until after layout, so the restored
                                // offset applies to measured content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            }
            // Starts one lookup for gettingTrackInfo. Live streams query their server, assets are
            // read from the APK, and everything else goes through RemoteInfoTask by URI.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem handlerItem = gettingTrackInfo;
                // With no pending item, such as a busy dialog restored without one, there is
                // nothing to look up.
                if (handlerItem == null) {
                    if (handler != null) {
                        handler.post(new Audio331045$19(this));
                    }
                    return;
                }
                // Live streams get their info from the stream server
                if (handlerItem.type.isLiveStream()) {
                    // A stream URI that differs from lastBadHtml is downloaded; otherwise the
                    // dialog opens with empty metadata, which shows the title only.
                    if (isNewBadHtml(handlerItem.uri)) {
                        gettingTrackInfo = handlerItem;
                        Downloader streamTask = new Downloader(new Audio331045$16(this, handlerItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {handlerItem.uri});
                        return;
                    }
                    // TrackMetadata.empty() takes the no-info branch in setStreamTrackInfo.
                    showTrackInfo(handlerItem, TrackMetadata.empty());
                    return;
                }

                // The item is recorded so the lookup survives recreation through instance state.
                gettingTrackInfo = handlerItem;
                Audio331045$17 listener = new Audio331045$17(this, handlerItem);
                // Assets are opened through an AssetFileDescriptor.
                if (handlerItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String source = handlerItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The playlist folder is prefixed when set, so folder "music" and source
                        // "a.mp3" open "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                        // openFd throws IOException when the asset is missing. The catch below
                        // then shows the item's own title and description.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the task is dropped before anything runs, and the fallback is
                        // posted through the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio331045$18(this, handlerItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up from their URI.
                RemoteInfoTask localTask = new RemoteInfoTask(listener);
                trackInfoTask = localTask;
                localTask.execute(new String[] {handlerItem.uri});
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * The share and refresh items are kept or removed according to the flags. A spinner requested
     * earlier starts now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction on, share is always shown as an icon in the toolbar.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is remembered only when refresh stays in the menu; start/stopRefreshProgress
        // depend on it.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            // Clearing the field means later spinner requests are only recorded in
            // progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode
        MenuItem byNameItem = menu.findItem(R.id.shuffle_mode);
        if (byNameItem != null) {
            SubMenu shuffleSubMenu;
            MenuItem shuffleMode;

            shuffleSubMenu = byNameItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode mode = getPlaylistShuffleModeSetting();
                int modeId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                shuffleMode = shuffleSubMenu.findItem(modeId);
                if (shuffleMode != null) shuffleMode.setChecked(true);
            }
        }
        // Set the repeat mode
        {
            MenuItem repeatOptions;
            SubMenu repeatOptionsSubMenu;
            MenuItem repeatMode;

            repeatOptions = menu.findItem(R.id.repeat_mode);
            if (repeatOptions != null) {
                repeatOptionsSubMenu = repeatOptions.getSubMenu();
                if (repeatOptionsSubMenu != null) {
                    Playlist.RepeatMode mode = getRepeatModeSetting();
                    // OFF and any unlisted mode check the "off" item.
                    int modeId = R.id.repeat_mode_off;
                    switch (mode) {
                        case ONE_TRACK: {
                            modeId = R.id.repeat_mode_single;
                            break;
                        }
                        case ALL_TRACKS: {
                            modeId = R.id.repeat_mode_all;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    repeatMode = repeatOptionsSubMenu.findItem(modeId);
                    if (repeatMode != null) repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; anything else goes to the base activity and returns its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            // This item always shows the no_current_track toast and moves nothing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so setupAdapter can restore it once the
                // expanded list arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String msg = "";
                // The service's now-playing text is preferred. no_track and empty text are
                // skipped, but a remote item's URI is still appended.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, track);
                    }
                    // The URI is added only for remote items, separated by one space when text is
                    // already there.
                    AudioItem backgroundItem = audioService.getCurrentItem();
                    if (backgroundItem != null && backgroundItem.isRemote()) {
                        if (msg.length() > 0) msg += " ";
                        msg += backgroundItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }

                // Fall back to the app name
                if (msg.length() == 0) msg = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));

                // The share text goes to whatever app the user chooses through ACTION_SEND with
                // plain text.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes are applied only once a playlist exists.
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Stop radio and playing tracks
            case R.id.stop: {
                // Stop is sent to the service as an intent, whichever playlist it is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio331045.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any lookup and the blinker, and drops the service reference so late callbacks see no
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the lookup's thread.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Only expandable lists are refreshed on return. A list the manager left expanded is expanded
     * again, and a saved one is reloaded with the same one-day limit onCreate uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // The status comes from the manager, not from this screen's fields.
            PlaylistStatus status = Audio331045_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is in progress; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and player state are saved on every pause, so onCreate can restore them
     * even after the process is killed.
     */
    @Override
    protected void onPause() {
        // Save the scroll position and player state
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Saves everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is stored so a recreated screen can restart it.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // old value is kept.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the three receivers. Each step checks a flag or
     * field, so repeated starts do not double-bind or double-register. onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested guards the window between bindService and onServiceConnected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, Audio331045.this, AudioService.class);
            // BIND_AUTO_CREATE creates the service if it is not running, using the START action
            // intent.
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);

            // Create and bind to the service when the activity starts.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for AudioService broadcasts
        if (audioServiceReceiver == null) {
            // These five actions cover playback state, now-playing text, position, track changes
            // and errors from AudioService.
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

        // Register for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The seek bar is refreshed here too; it stays disabled until the service connects.
        updateSeekBar();
    }

    /**
     * Runs the pending action for the granted type at pendingPosition. Refusal, or an empty result
     * array from a cancelled prompt, does nothing. The pending pair is always cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PENDING_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPosition was stored by setWithPermission before the prompt, because
                    // the result carries only the request code.
                    setAudioAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PENDING_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PENDING_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = PENDING_ERROR;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // The action resumes only if it is still pending. setWithPermission then checks
                // the storage permission next.
                if (pendingType != PENDING_ERROR && pendingPosition != -1) {
                    setWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = PENDING_ERROR;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves an expandable playlist unless the manager is already writing it, cancels the cache
     * sync, unbinds and unregisters. It then forgets cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is saving or expanding avoids a second write to the
        // same file.
        if (playlistExpandable && !Audio331045_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both binding flags, so onStart binds again next time.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // These are cleared so the next updateSeekBar call looks them up again and refreshes the
        // status text.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Shows the spinner by expanding the refresh action view. Without a menu item yet, the request
     * is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        // Remember to start it once the refresh item exists
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the spinner if shown and drops any pending request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Re-reads the seek bar on every call. It is enabled only while the service is on this
     * playlist. When a track is loaded, the method sets the max to the duration, fills both time
     * labels, restarts the progress loop while playing, and installs a seek listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // If audio service is playing this playlist
        if (audioService != null && isPlayingThisPlaylist()) {
            // The bar's max is set to the service's duration in the same units that progress and
            // seekTo use.
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // A null titleView marks the status text as stale (playTrack and onStop clear it),
                // so it is refreshed from the service.
                if (titleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }

                // As in progressUpdater, -1 means no position and the bar resets to 0.
                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = DEFAULT_TIME;
                }
                setCurrentTime(time);

                int duration = audioService.getDuration();
                // A duration of -1 is shown as DEFAULT_TIME rather than formatted.
                if (duration != -1) time = TimeFormatter.format(duration);
                else time = DEFAULT_TIME;
                setTotalTime(time);

                // If audio is still playing, call the progressUpdater again
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on each call. Only user drags act, and the playlist is
            // checked again at drag time because the service may have switched lists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            // Buttons are synced only in this branch; while unbound they keep their last state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // While another list plays or no service is bound, the bar cannot be dragged.
            seekBar.setEnabled(false);
        }
    }

    /**
     * A known swatch colour paints the controls bar. The text colour, or -1 when unknown, then
     * recolours the controls through applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Play sends the local current index with the service's play action. Pause and stop send their
     * actions. Prev and next go to the service when it plays this list, and otherwise move the
     * local cursor. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist first, so play always targets this screen's
                // list even if another was loaded.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio331045.this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio331045.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio331045.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio331045.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // When not playing this list, the local cursor moves and the adapter is redrawn
                // without starting playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio331045.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistShuffleModeSetting();
            // isOn is true when the saved mode is sequential, so a click switches to shuffle, and
            // from any other mode back to sequential.
            boolean isOn = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL); // Turn on
            setShuffleMode(isOn ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, isOn ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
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
                default: {
                    break;
                }
            }
        }
    }

    /** Called when the context menu is clicked */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position and the group id is the action, as added in
        // onCreateItemContextMenu.
        int id = menuItem.getItemId();
        // Menu items created elsewhere carry id -1 and go to the base activity.
        if (id == -1) return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Both live streams and other items record the item and show the busy dialog;
            // onPrepareDialog then chooses the lookup.
            case PENDING_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (!item.type.isLiveStream()) {
                            gettingTrackInfo = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        } else {
                            gettingTrackInfo = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
            }

            // For ringtone, notification and alarm, the write-settings grant is checked first;
            // setWithPermission then checks storage.
            case PENDING_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setWithPermission(PENDING_RINGTONE, id);
                    } else {
                        requestWriteSettings(PENDING_RINGTONE, id);
                    }
                }
                break;
            }

            case PENDING_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setWithPermission(PENDING_NOTIFICATION, id);
                    } else {
                        requestWriteSettings(PENDING_NOTIFICATION, id);
                    }
                }
                break;
            }

            case PENDING_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setWithPermission(PENDING_ALARM, id);
                    } else {
                        requestWriteSettings(PENDING_ALARM, id);
                    }
                }
                break;
            }
            // The share text comes from describeTrack for the chosen row, falling back to the app
            // name.
            case PENDING_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String song = describeTrack(item);
                            if (song.length() == 0) song = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, song);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads one item for caching with autoplay on. Live streams and non-cacheable
            // items are skipped.
            case PENDING_CACHE_DOWNLOAD_SELECTED: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // A bound cache service is called directly; otherwise the DOWNLOAD intent
                        // starts it with the same flags as extras.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Same as the selected download, but with autoplay off.
            case PENDING_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback.
            case PENDING_STOP_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both play entries just play the row, as a tap would.
            case PENDING_PLAY_STREAM:
            case PENDING_PLAY_PAUSE_STREAM: {
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case PENDING_PAUSE_STREAM: {
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio331045.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case PENDING_STOP_STREAM: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio331045.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case REPLAY_PENDING: {
                // Replays by resetting the position to 0. The current track of this list is also
                // sought to 0 in the service. Any other row only has its stored cache progress
                // reset, which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setProgress(playlist.getUri(id), 0);
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        update = true;
                    }

                    // The adapter is redrawn only when something changed, so progress markers
                    // update.
                    if (update) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Removes the cached file through the bound service or a DELETE intent.
            case PENDING_DELETE_CACHED_FILE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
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
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. Loaded and expanded lists replace the local one, are synced
     * with the service and adapter, and take the saved modes. NOT_LOADED triggers an expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Connect service and view to playlist if playlist hasn't been replaced
                boolean playerIsConnected = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The saved settings override whatever modes the loaded file carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistShuffleModeSetting();

                // Try to get the playlist from the manager
                Playlist loaded = Audio331045_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncPlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getPlaylistShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // The freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    // A connected service gets the new instance even when syncPlaylist already
                    // returned early.
                    if (playerIsConnected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the swap the seek bar and blinker follow the new list's relation to
                    // the service.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start the blinker
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try to expand the playlist
                expandPlaylist();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Connect service and view to playlist if playlist hasn't been replaced
                boolean playerIsConnected = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Same handling as PLAYLIST_LOADED, but with no save afterwards, because EXPAND
                // already saves; the spinner is stopped.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistShuffleModeSetting();

                Playlist expanded = Audio331045_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncPlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getPlaylistShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (playerIsConnected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded list was returned.
                stopRefreshProgress();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331045.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                // Error broadcasts without a status name are ignored.
                if (statusName == null) return;

                // valueOf throws if the name matches no PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }
                    // Only an expansion error affects this screen, by stopping the spinner.
                    case ERROR_EXPANDING: {
                        stopRefreshProgress();
                        break;
                    }
                    default: {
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
     * Updates the controls from AudioService broadcasts, ignoring all of them while the service is
     * on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts about this playlist
            if (!isPlayingThisPlaylist()) return;

            // State changes set the buttons, the blinker and the time, then redraw the list so the
            // playing row's marker moves.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                // The state name from the extra must match a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) setStatusText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        // Preparing, Stopped and Playing all stop the blinker and leave the time
                        // visible.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime(DEFAULT_TIME);
                        break;
                    }
                    // The seek bar may have been cleared by onStop, so it is looked up again.
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime(DEFAULT_TIME);

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Don't change the status unless it was previously set
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    // Playing refreshes the whole seek bar, which also restarts the one-second
                    // progress loop.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the time blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Start the blinker
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Update the status of the item that is playing
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast without a seek bar is ignored; the default position is 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track.
                String msg = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else {
                    // If the service sent a new title and is stopped, don't show the title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // A stopped service's new title is blanked, unless the status already
                        // reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setStatusText(msg);
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the status line.
                String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache service's item states in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; the background thread reads the activity's playlist and
         * services through it.
         */
        Audio331045 activity;

        /**
         * Walks the playlist on a background thread. It clears cached marks whose file is gone or
         * whose caching is disabled, and restarts queued downloads. It moves stale PLAYING or
         * STREAMING items to STOPPED and copies the service's state onto the current item. It
         * returns whether the list needs redrawing.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateView = false;

            // Without a playlist or a bound cache service there is nothing to sync, and the result
            // is false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Does the audio service still have the playlist?
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, each row is compared with an empty item
                    // instead of the service's current one.
                    AudioItem item = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem pItem = activity.playlist.getItem(i);
                        if (pItem != null) {
                            String path = pItem.uri;
                            boolean isCurrent = pItem.isSameAs(item);
                            if (activity.cacheService.isKnown(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);

                                // Clear the cached mark if the file is gone
                                if (cacheItem.cached && !(keepCache && activity.cachedFileExists(path))) {
                                    // A cleared mark means the row must be redrawn.
                                    activity.cacheService.setCached(path, false);
                                    updateView = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only while auto-download is enabled,
                                // and never for live streams or non-cacheable items.
                                if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Restart a queued download
                                    if (pItem.isCacheable() && !pItem.type.isLiveStream()) {
                                        activity.cacheService.download(pItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }
                            // Reflect the state of the audio service for the current item
                            if (playingThisPlaylist && isCurrent) {
                                // The service's playing or paused state is mirrored onto the
                                // current item; when stopped, nothing is written.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    updateView = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only clear the cached mark of items whose file is gone
                    int size = activity.playlist.size();
                    // Without an audio service only the cached marks are checked, using the same
                    // rule as above.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem pItem = activity.playlist.getItem(i);
                        if (pItem != null) {
                            String path = pItem.uri;
                            if (activity.cacheService.isKnown(path) && activity.cacheService.getItem(path).cached && !(keepCache && activity.cachedFileExists(path))) {
                                activity.cacheService.setCached(path, false);
                                updateView = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed so onPostExecute can decide whether to redraw.
            return Boolean.valueOf(updateView);
        }

        @Override
        protected void onCancelled() {}

        /**
         * Runs on the UI thread; the adapter is redrawn only if the task was not cancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updateView = (Boolean) result;
            if (!isCancelled() && updateView.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
