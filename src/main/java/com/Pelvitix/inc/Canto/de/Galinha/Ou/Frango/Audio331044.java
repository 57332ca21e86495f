/*
 * Shows an audio playlist screen with transport controls, a seek bar and per-track context
 * actions, and drives playback through a bound AudioService while tracking download state through
 * AudioCacheService. The playlist is either built directly from parallel resource arrays or, when
 * expandable, loaded, expanded and saved by Audio331044_PlaylistManager, whose results come back
 * as broadcasts to PlaylistManagerReceiver; playback events come back to AudioServiceReceiver.
 * onCreate builds the views and the playlist, onStart binds the audio service and registers the
 * receivers, the audio connection reconciles this screen's playlist with the service's, and onStop
 * saves the playlist, unbinds and unregisters. Shuffle and repeat choices persist in shared
 * preferences. Setting a track as ringtone, notification or alarm sound first runs a
 * write-settings and then a storage permission chain, and only then hands the item to
 * SetRingtoneService.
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

/**
 * Playlist screen that handles clicks on its own control buttons and also receives the adapter's
 * row-click and row-context-menu callbacks, so each of those paths ends in the same playlist and
 * service helpers below.
 */
public class Audio331044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the storage permission request. Each is also kept in permissionRequestCode
     * and picks the RingtoneManager type (ringtone, notification or alarm) in
     * requestStorageThenSet and onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsThenSet;
     * onActivityResult matches it to resume the pending set-as-sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. Dialog ids live in their own
     * namespace, so sharing values with the permission codes does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. The group id selects the action in onContextItemSelected, while the
     * item id carries the playlist position of the row.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_WIFI_ONLY = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PREPARE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CLEAR_CACHE_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

    /**
     * Last text written by setStatusText into the track title view; saved in onSaveInstanceState
     * and compared against the no_track string when clearing.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means the icon id has not been looked up yet; onCreate fills it once through
     * AppInfo.getAppId.
     */
    int appIconId = -1;
    /**
     * True only when onCreate ran without saved state. The first of refreshList or the audio
     * connection that sees both a playlist and a service makes the one-time auto-play decision and
     * then clears it.
     */
    private boolean needsInitialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in onPause.
     */
    private boolean configChanging;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand, rather than one built locally in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * The URL compared by isNewBadHtml. It is volatile because it is a plain field that may be
     * read off the main thread, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Playlist currently shown. It can be swapped for the service's own instance on connect, or
     * for the manager's playlist on load or expand broadcasts.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean initialized = true;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask pendingTask;
    private boolean cacheBound;
    /**
     * Binding callbacks for the cache service. They take the service object from the binder's
     * serviceReference, mark it bound and queue a save of the named cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio331044.this.cacheService = (AudioCacheService) binder.serviceReference.get();
            Audio331044.this.cacheBound = true;
            Audio331044.this.cacheService.queueSave("Audio331044_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio331044.this.cacheBound = false;
            Audio331044.this.pendingTask = null;
        }
    };
    /**
     * The refresh action item, kept only while refreshNeeded is set and the menu exists. It is
     * null otherwise, in which case startRefreshAnimation records the request in
     * showRefreshProgress instead.
     */
    private MenuItem refreshItem;
    /**
     * Pending request to show refresh progress once the refresh item exists; onCreateOptionsMenu
     * applies it, and it is saved across recreation.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * View references are found lazily. seekBar and titleView are dropped in onStop so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Toggled by each blinkTimer tick so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Only one of these two buttons is shown at a time; updatePlayPauseButtons swaps their
     * visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Receivers registered in onStart and unregistered and nulled in onStop. The null checks in
     * onStart keep them from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Layout of the track info dialog, inflated in onCreateDialog and filled from the trackInfo
     * fields in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Dialog contents and scroll offset. They are written to the saved state bundle so a showing
     * track info dialog reappears unchanged after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Item whose information is being fetched. A non-null value marks a lookup in progress, is
     * saved as a parcelable, and on restore makes onCreate request the playlist with age 0.
     */
    AudioItem trackInfoItem;
    /**
     * Background lookup for the track info dialog; cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Pending set-as-sound request: the request code and the playlist index. -1 in both means
     * nothing is pending; every path that ends or abandons a request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    /**
     * One toast is reused by showToast so a new message replaces the previous one instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint colours, used until applyThemeColors sets them from the theme in onCreate or
     * from the toolbar swatch.
     */
    private int tintColor = -536870913;
    private int tintColorDim = -536870913;
    /**
     * serviceBound is set by the connection callback. bindRequested covers the time between
     * bindService and that callback so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    /**
     * Feature switches for the row context menu entries and for the share item in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInMenu = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean bindRequested = false;
    private CacheSyncTask cacheTask;
    /**
     * Shared by all instances; used only to test whether the parent screen is reachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    /**
     * Created during construction, so posted runnables run on the thread that built the activity,
     * where dialogs and views are touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Binding callbacks for the audio service. On connect they publish the service, refresh the
     * seek bar, start blinking when paused, reconcile playlists and restore the shuffle and repeat
     * icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio331044.this.audioService = (AudioService) binder.serviceReference.get();
            Audio331044.this.serviceBound = true;
            Audio331044.this.updateSeekBar();
            // A paused service means the current time should blink as soon as the screen
            // reconnects.
            if (Audio331044.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio331044.this.blinkTimer != null) {
                    Audio331044.this.blinkTimer.start();
                }
            }
            Playlist serviceList;
            PlaylistAdapter adapter;
            // When the service already holds a non-empty playlist that isSameAs this one, the
            // screen adopts the service's instance so the current index and state match playback.
            // When the service holds nothing, it receives this playlist. A different non-empty
            // service playlist is left alone.
            if (Audio331044.this.playlist != null && Audio331044.this.audioService != null) {
                serviceList = Audio331044.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio331044.this.playlist.isSameAs(serviceList)) {
                        Audio331044.this.playlist = serviceList;
                        Audio331044.this.audioService.startPosition = 0;
                        // Auto-play is switched off and the start position reset so that handing
                        // over a playlist does not start playback by itself.
                        Audio331044.this.audioService.setAutoPlay(false);
                        adapter = (PlaylistAdapter) Audio331044.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio331044.this.audioService.setPlaylist(Audio331044.this.playlist);
                    Audio331044.this.audioService.startPosition = 0;
                    Audio331044.this.audioService.setAutoPlay(false);
                }
                // On a fresh start the first track starts once, by the same rule as refreshList;
                // the flag is then cleared so later reconnects don't restart playback.
                if (Audio331044.this.needsInitialLoad) {
                    boolean samePlaylist = Audio331044.this.playlist.isSameAs(Audio331044.this.audioService.getPlaylist());
                    if (Audio331044.this.audioService.isStopped() || (Audio331044.this.audioService.isPaused() && !samePlaylist)) {
                        Audio331044.this.playTrackAt(0);
                    }
                    Audio331044.this.needsInitialLoad = false;
                }
            }
            Audio331044.this.updateShuffleIcon(Audio331044.this.getShuffleMode());
            Audio331044.this.updateRepeatIcon(Audio331044.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio331044.this.serviceBound = false;
        }
    };

    /**
     * Polls the service once a second while playing. It reschedules itself only when isPlaying is
     * true, so pausing or stopping ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = Audio331044.this.audioService.getPosition();
                // -1 means the service has no position; the time text then reads 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the helper reports the parent reachable for the
        // "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331044_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Resumes a set-as-sound request after the user returns from the write-settings screen. With
     * the permission granted and a request pending, it moves on to the storage permission step
     * with the stored code and index; without the permission, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestArg != -1) {
                    this.requestStorageThenSet(this.permissionRequestCode, this.permissionRequestArg);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches clicks from the control panel by view id. Every branch is ignored while no
     * service is connected, except prev and next, which then move the local selection instead.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this screen's playlist first, so the play action starts
                    // the track at the playlist's current index (0 when there is no playlist).
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", (playlist == null) ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, it moves to the previous track
                // itself. Otherwise only the local selection moves and the rows are redrawn, so
                // nothing starts playing.
                if (isPlayingCurrent()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as prev: the service advances when it plays this playlist, otherwise
                // the local playlist advances with reason MANUAL.
                if (isPlayingCurrent()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls and the list, restores saved state, then either builds the playlist
     * locally or asks the playlist manager for it, and finally applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio331044_activity_title);

        // The controls come from a ViewStub. NO_ID leaves the inflated root with the id given in
        // its own layout, and the stub is hidden if inflation yields nothing.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            View panel = music_controls.inflate();
            if (panel == null) {
                music_controls.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // Get a reference to the RecyclerView and attach a LinearLayoutManager to it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView, which lets it skip a relayout when the
        // adapter notifies changes.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Determine the app's icon.
        if (this.appIconId == -1) {
            this.appIconId = AppInfo.getAppId(this);
        }

        // refreshResults stays true only on a fresh start and becomes needsInitialLoad, which
        // controls the one-time auto-play.
        boolean gettingTrackInfo = false;
        boolean refreshResults = true;
        // Restoring after recreation: track info dialog state, status text and the refresh flags
        // come back from the bundle, so no auto-play happens.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            refreshResults = false;
        }

        this.needsInitialLoad = refreshResults;

        // While the manager is still loading or expanding, no new request is sent; the screen
        // waits for the manager's broadcast.
        boolean loadingPlaylist = Audio331044_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadingPlaylist) {
            // isExpandable inspects the track type and file arrays to decide whether the manager
            // must build the playlist.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio331044_track_types, R.array.Audio331044_track_files);

            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The value is passed to the manager as the maximum age of the saved playlist
                // file: 0 while a track info dialog is being restored or fetched, one day
                // otherwise.
                loadPlaylist((gettingTrackInfo || this.showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create a Playlist from the parallel tracks arrays in the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio331044/playlist_810944_633959_331044";
                expander = expander
                        .withResources(this,
                                R.array.Audio331044_track_files,
                                R.array.Audio331044_track_titles,
                                R.array.Audio331044_track_descriptions,
                                R.array.Audio331044_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();

                // The RecyclerView adapter uses the playlist for its data.
                this.refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed. After recreation they already came from
            // the bundle.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio331044_track_types, R.array.Audio331044_track_files);
            }

            // An expansion already under way shows the refresh animation, or queues it until the
            // menu exists.
            if (Audio331044_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Change the volume control to the "media" stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine the initial display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, in which case the rotation stays -1.
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.displayRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme, since no swatch colour
        // is known yet.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout
                        .audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag keeps onSaveInstanceState from reopening a
                            // dismissed dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress shown while track info is fetched. Cancelling it aborts
                // the task and forgets the item so a restore does not restart the lookup.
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
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * shareInMenu and refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem
                        .SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item reference is kept for startRefreshAnimation and stopRefreshAnimation. A
        // progress request recorded before the menu existed is applied here.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class's three-argument variant with false.
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an outstanding track info lookup and stops the blink timer so no callback touches
     * this destroyed instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Negative positions come from rows with no adapter position and are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row context menu. Each entry's group id is its action and its item id is the row
     * position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(Audio331044.CONTEXT_MENU_TRACK_INFO, position, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, since hasTelephony reports false when the phone
            // type is none.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(Audio331044.CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(Audio331044.CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(Audio331044.CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(Audio331044.CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in onCreateItemContextMenu. -1 is not a
        // position, so such items go to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id, set from the CONTEXT_MENU constants when the menu was built, selects the
        // action.
        int id = item.getGroupId();
        Intent intent = null;

        switch (id) {
            // Only stores the item and opens the progress dialog; onPrepareDialog starts the
            // actual lookup for trackInfoItem.
            case Audio331044.CONTEXT_MENU_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        boolean remote = audioItem.type.isLiveStream();

                        this.trackInfoItem = audioItem;
                        this.showDialog(Audio331044.DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Without write-settings permission the chain starts at the system settings screen;
            // with it, it goes straight to the storage permission step. Both remember the row
            // index.
            case Audio331044.CONTEXT_MENU_SET_RINGTONE:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(RINGTONE_PERMISSION_REQUEST_CODE, index);
                    } else {
                        this.requestWriteSettingsThenSet(RINGTONE_PERMISSION_REQUEST_CODE, index);
                    }
                }
                return true;
            case Audio331044.CONTEXT_MENU_SET_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
                    } else {
                        this.requestWriteSettingsThenSet(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
                    }
                }
                return true;
            case Audio331044.CONTEXT_MENU_SET_ALARM:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
                    } else {
                        this.requestWriteSettingsThenSet(ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
                    }
                }
                return true;
            // Shares a text description of the row's track through ACTION_SEND. An empty
            // description falls back to "listening to" plus the app name.
            case Audio331044.CONTEXT_MENU_SHARE:
                if (this.shareEnabled) {
                    AudioItem audioItem = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String s = describeTrack(audioItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppInfo.getAppName(this,
                                        this.appIconId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            // Download through the bound cache service when there is one; otherwise the cache
            // service is started with a DOWNLOAD intent for the same URI. Only cacheable items
            // that are not live streams qualify.
            case Audio331044.CONTEXT_MENU_CACHE_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        // Leaves the switch so the analytics calls at the end run; items that do
                        // not qualify return without them.
                        break;
                    }
                }
                return true;
            // Same as the download above, but the intent path sends AUTOPLAY false and the direct
            // call passes false as its last argument.
            case Audio331044.CONTEXT_MENU_CACHE_DOWNLOAD_WIFI_ONLY:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case Audio331044.CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both entries start the selected row through playTrackAt, then fall through to the
            // analytics calls.
            case Audio331044.CONTEXT_MENU_PLAY:
            case Audio331044.CONTEXT_MENU_PREPARE:
                this.playTrackAt(index);
                break;
            // Pauses only when the row is the current item of the playlist the service is playing;
            // any other row is ignored.
            case Audio331044.CONTEXT_MENU_PAUSE:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        // The audio item is the current media controlled
                        // by the service.  Pause the current track.
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                return true;
            case Audio331044.CONTEXT_MENU_STOP:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        // The audio item is the current media controlled
                        // by the service.  Stop the current track.
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                return true;
            // For the current track, playback seeks to 0 and the cached progress is reset. For any
            // other track only the cached progress is reset. In both cases the rows are redrawn to
            // show it.
            case Audio331044.CONTEXT_MENU_CLEAR_CACHE_PROGRESS:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    boolean needsRefresh = false;

                    if (isCurrent) {
                        // The audio item is the current media controlled
                        // by the service.  Set the position to 0 ms.
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        needsRefresh = true;
                    } else if (this.cacheService != null) {
                        // It isn't the current track, so just update the cache progress.
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case Audio331044.CONTEXT_MENU_DELETE_CACHED_FILE:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        this.getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or, for the progress dialog, starts
     * the lookup that will later open it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Audio331044.DIALOG_TRACK_INFO)
        {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its field is non-empty, and hides all three
                // otherwise.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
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

                // Album section, shown or hidden by the same rule.
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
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

                // Year section, same rule.
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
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

                // Stream status section, filled by showTrackInfo from the stream metadata and
                // empty for other tracks.
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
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

                // Description section. It is the only one whose scroll offset is restored.
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The offset is applied in a posted runnable because the ScrollView has no
                        // content height until layout has run.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scroll to the saved trackInfoScrollY after the view loads.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio331044.this.trackInfoScrollY);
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
        } else if (id == Audio331044.DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for trackInfoItem. Live streams fetch stream metadata, assets and
            // other files read their tags, and each path ends in the dialog.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                boolean remote = audioItem.type.isLiveStream();

                if (remote) {
                    // A stream URL equal to lastBadHtml skips the download and opens the dialog
                    // with empty metadata at once.
                    boolean newBadHtml = this.isNewBadHtml(audioItem.uri);

                    if (newBadHtml) {
                        this.trackInfoItem = audioItem;
                        // The Downloader reports back through the helper built here with this
                        // activity and the item.
                        Downloader downloader = new Downloader(new Audio331044$16(this, audioItem));
                        this.trackInfoTask = downloader;
                        downloader.execute(audioItem.uri);
                    } else {
                        this.showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    // Other tracks are shown with the tags read from the file: artist, album
                    // and year.
                    this.trackInfoItem = audioItem;
                    final Audio331044$17 listener = new Audio331044$17(this, audioItem);
                    // Asset paths are relative to the playlist folder: folder "music" and uri
                    // "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri alone.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;
                        String trackPath = audioItem.uri;
                        try {
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackPath = folder + "/" + trackPath;
                            }
                            task.execute(getAssets().openFd(trackPath));
                        } catch (final IOException ioEx) {
                            ioEx.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            // The dialog still opens, with the item's own title and description.
                            if (this.handler != null) {
                                this.handler.post(new Audio331044$18(this, audioItem));
                            }
                        }
                    } else {
                        // Tracks outside the assets are read by RemoteInfoTask from their uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With nothing to look up, the dialog is still closed and the failure is told.
                if (this.handler != null) {
                    this.handler.post(new Audio331044$19(this));
                }
            }
        }
    }

    /**
     * Handles options menu items. Anything not marked handled also goes to the base class, whose
     * answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle submenu items change the mode without a toast and still let the base class
            // see the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat items apply only when a playlist exists; otherwise the base class gets the
            // item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Builds the share text. With a service track it is "listening to" plus the
            // now-playing text, plus the URI for remote items: title "Song" and a remote uri give
            // the formatted "Song" text, a space, then the uri. Without a service track,
            // describeTrack of the playlist's current item is used. An empty result falls back to
            // the app name.
            case R.id.share:{
                    String s = "";

                    if (this.audioService != null && this.audioService.hasTrack()) {
                        String title = this.audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                            s = getString(R.string.listening_to, title);
                        }

                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (s.length() > 0) {
                                s += " ";
                            }
                            s += audioItem.uri;
                        }

                    } else {
                        if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = this.playlist.getCurrentItem();
                            s = this.describeTrack(currentItem);
                        }
                    }

                    if (s.length() == 0) {
                        s = getString(R.string.listening_to, AppInfo.getAppName(this, this.appIconId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                    this.startActivity(shareIntent);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // The list position is saved first so refreshList can scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.configChanging = false;
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int index = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(index);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int index = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(index);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission completes the pending request with the stored row index and the
     * type its code selects. The pending state is cleared afterwards whatever the outcome,
     * including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case Audio331044.RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case Audio331044.NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case Audio331044.ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionRequestArg = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's stored status decides the next step:
     * EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio331044_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that a configuration change is under way; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh flags and the status text. The scroll offset is read
     * from the live view only while the dialog is showing; otherwise the last stored value is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service unless bound or already requested, registers
     * the three receivers, then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; audioConnection then receives it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Playback broadcasts from the audio service: state, now-playing text, position, track
            // change and error.
            IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Result and error broadcasts from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            // Load, not-loaded, save, expand and error broadcasts from this screen's playlist
            // manager.
            IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio331044_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // bindRequested is reset together with serviceBound so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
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
        this.stopRefreshAnimation();
    }

    /**
     * Gives the controls panel the toolbar background colour and tints the controls with the
     * foreground colour. -1 means the swatch had no colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // Set the status controls background to the toolbar color.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Set the control icon color.
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // This method is called when a broadcast is received from the service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                // We're listening to some other media player. Ignore.
                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                // We received a broadcast that the state has changed. Get what the state is changing to.

                String sstate = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState constant exactly; a missing or
                // unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sstate);

                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button and stops
                    // blinking. The status text is cleared unless it already reads no_track.
                    case Stopped:
                        // Stopped.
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Preparing shows the now-playing text, shows the pause button and resets
                    // position to 0:00.
                    case Preparing:
                        // Preparing.
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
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
                    // updateSeekBar refreshes max, position and total time and restarts the
                    // once-a-second progress polling.
                    case Playing:
                        // Playing.
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink of the current time.
                    case Paused:
                        // Paused.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change so the row of the current track
                // reflects the new state.
                RecyclerView.Adapter adapter;
                adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nextText = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                if (nextText == null || nextText.length() == 0) {
                    nextText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, clear the status text instead of showing new now playing text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nextText = "";
                    }
                }
                setStatusText(nextText);
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                // Only errors that carry a message change the status text.
                String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the set-ringtone service's result and error broadcasts while the screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // This method is called when a broadcast is received from the service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results to the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // This method is called when a broadcast is received from the Audio331044_PlaylistManager
        // about its load, save and expand operations.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;
            Playlist newPlaylist;

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded.  Refresh the display.

                boolean playing = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        playing = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's playlist replaces the shown one but keeps the user's stored repeat
                // and shuffle modes.
                newPlaylist = Audio331044_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service receives the new list with its current track re-located, so
                    // playback keeps its place.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is saved back through the manager.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Restart blinking if the reloaded list is the one the paused service plays.
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio331044.this.blinkTimer != null) {
                                Audio331044.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded.  Expand it.
                expandPlaylist();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded.
                // Replace the current playlist with the new playlist.

                boolean playing = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        playing = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio331044_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the status extra to name a PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the screen, by stopping the refresh animation.
                extra = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                                // An error occurred during expanding the remote playlist.
                                stopRefreshAnimation();
                            }
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // This method is called when a broadcast is received from the service.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with playback. It returns a Boolean that is true when any record changed, and
     * onPostExecute then redraws the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio331044 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                AudioCacheService cacheService = this.activity.cacheService;

                // When isCacheEnabled() is false, the file check is skipped and exists stays
                // false, so every cached flag is cleared.
                boolean clearWhenCacheFileDeleted = CacheSettings.isCacheEnabled();
                boolean startDownloadsWhenQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    AudioItem audioItem;
                    // same is true when the service plays this playlist. The current item matters
                    // only then, since both uses of currentTrack also test same.
                    boolean same = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if (same) {
                        audioItem = this.activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }


                    int len = this.activity.playlist.size();
                    // The loop also ends early once the task is cancelled, for example from
                    // onStop.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem2 = this.activity.playlist.getItem(i);
                        if (audioItem2 == null) {
                            continue;
                        }

                        String url = audioItem2.uri;
                        boolean currentTrack = audioItem2.isSameAs(audioItem);

                        // Clear the cached flag unless the option is enabled and the cache file exists.
                        if (cacheService.isKnown(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            boolean isCached = cacheItem.cached;
                            if (isCached) {
                                boolean exists = false;
                                if (clearWhenCacheFileDeleted) {
                                    if (cacheService != null) {
                                        if (url != null && url.length() > 0) {
                                            String path = cacheService.getPath(url);
                                            File cacheFile = new File(path);
                                            if (cacheFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                }
                                if (!exists) {
                                    cacheService.setCached(url, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Start queued downloads.
                            if (startDownloadsWhenQueued && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem2.isCacheable() && !audioItem2.type.isLiveStream()) {
                                    cacheService.download(audioItem2.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!same || !currentTrack) {
                                    // if the track was streaming or playing before and isn't any longer,
                                    // change its status to stopped.
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update the cache state of the current track.
                        if (same) {
                            if (currentTrack) {
                                AudioService audioService = this.activity.audioService;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int len = this.activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        // Clear the cached flag unless the option is enabled and the cache file exists.
                        if (cacheService.isKnown(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            boolean isCached = cacheItem.cached;
                            if (isCached) {
                                boolean exists = false;
                                if (clearWhenCacheFileDeleted) {
                                    if (cacheService != null) {
                                        if (url != null && url.length() > 0) {
                                            String path = cacheService.getPath(url);
                                            File cacheFile = new File(path);
                                            if (cacheFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                }

                                if (!exists) {
                                    cacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Redraws only when the pass finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (this.activity.playlistView != null) {
                    RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the analytics event name, which here is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist target) {
        // When the service already plays a list equal to this.playlist, only the playback state is
        // copied. Otherwise the service's list must be the same as target or nothing is handed
        // over. The service's current index is kept only if it still points at the service's
        // current item. If it does not, the item is looked up in target, first by indexOf and then
        // by its uri; for example an item at index 4 in the old list and index 2 in target selects
        // 2.
        if (this.audioService != null && target != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSameAs(target)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = target.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = target.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (target.isValidIndex(currentIndex)) {
                        target.setCurrentIndex(currentIndex);
                    }
                }
                // The target takes the service's playback state so rows show the right state
                // before the next broadcast.
                target.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(target);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Second step of the set-as-sound chain: stores the pending request, then shows a rationale
     * dialog, asks for WRITE_EXTERNAL_STORAGE directly, or, when it is already granted, sets the
     * sound at once and clears the pending request.
     */
    private void requestStorageThenSet(final int requestCode, final int arg) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestArg = arg;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code comes from the field, which holds
                                    // requestCode unless another request replaced it while the
                                    // dialog was open.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio331044.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch(requestCode) {
                case Audio331044.RINGTONE_PERMISSION_REQUEST_CODE:
                    this.setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Audio331044.NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    this.setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Audio331044.ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    this.setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age given by
     * the caller; the result returns as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long timeMillis) {
        Intent intent = new Intent(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.action" +
                        ".LOAD",
                null, this, Audio331044_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331044_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", timeMillis);
        this.startService(intent);
    }

    /**
     * Ends a lookup and opens the info dialog. The work is posted to the handler so the dialog is
     * shown on its thread even when a background task calls this.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            final Audio331044 a = this;
            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(Audio331044.DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // With stream metadata, a non-empty song title is appended to the item title
                    // after a blank line, for example "Station", an empty line, then "Song".
                    // Status, listeners, peak, maximum and bitrate lines fill the stream status
                    // section. Artist, album and year are cleared for this path.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        a.trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ?
                                audioItem.title + eol + eol + trackMetadata.getSongTitle() :
                                audioItem.title;
                        // A non-zero status value selects the "online" label.
                        shoutcast = getString(trackMetadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
                                        trackMetadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        a.trackInfoTitle = audioItem.title;
                    }
                    a.trackInfoShoutcast = shoutcast;

                    a.trackInfoArtist = "";
                    a.trackInfoAlbum = "";
                    a.trackInfoYear = "";
                    a.trackInfoDescription = audioItem.description;
                    a.trackInfoScrollY = 0;
                    a.showingTrackInfo = true;
                    a.showDialog(Audio331044.DIALOG_TRACK_INFO);
                    a.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (Audio331044$16 to $18) take on this screen:
     * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
     * finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    static void handleTrackMetadata(Audio331044 activity, AudioItem item, TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfo(Audio331044 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    static void scrollTrackInfoToTop(Audio331044 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle indicator: dimmed with the shuffle icon for SEQUENTIAL, full tint for
     * SHUFFLE. SHUFFLE keeps whatever icon is set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColorDim;
                    break;
                case SHUFFLE:
                    color = this.tintColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColorDim, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the mode on the shown playlist and the service's playlist, shuffling each when
     * SHUFFLE is chosen. The service list is reshuffled only when its order differs from the
     * already-shuffled local list; when the service holds the same instance, as after the
     * connect-time adoption, it is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffling = true;
                if (this.playlist != null) {
                    // The playlist should be the same one loaded in the media player.
                    // If the playlists are different, shuffle.
                    needsShuffling = !audioPlaylist.hasSameOrder(this.playlist);
                }
                if (needsShuffling) audioPlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);

        // Store the user's choice to shuffle.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks the repeat icon: ONE_TRACK and ALL_TRACKS get their icons with the full tint, OFF gets
     * the plain repeat icon dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = this.tintColorDim;

            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.tintColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.tintColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColorDim, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the shown playlist, updates the icon and stores
     * it under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);

        // Store the user's choice to repeat.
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
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * outside touches reach the cancel listener.
     */
    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener buttonListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, buttonListener)
                                    .setNegativeButton(android.R.string.cancel, buttonListener)
                                    .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button is shown only when the player is active and plays this screen's playlist;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playerActive) {
        boolean playing = playerActive && isPlayingCurrent();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = (url != null && !url.equals(this.lastBadHtml));
        return isNew;
    }

    /**
     * First step of the set-as-sound chain when writing system settings is not allowed: explains,
     * then opens the system screen for this package. The answer arrives in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int position) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestArg = position;

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                                Audio331044.this.startActivityForResult(intent, Audio331044.REQUEST_CODE_WRITE_SETTINGS);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio331044.this.permissionRequestCode = -1;
                                Audio331044.this.permissionRequestArg = -1;
                                break;
                            default:
                                Audio331044.this.permissionRequestCode = -1;
                                Audio331044.this.permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio331044.this.permissionRequestCode = -1;
                        Audio331044.this.permissionRequestArg = -1;
                    }
                });
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Sets tintColor from controlColor, or from the toolbar theme's text colour when controlColor
     * is -1, and derives tintColorDim from it through the theme's inactive colour. Play, pause,
     * prev, next and the time and title texts get the full tint; shuffle and repeat start dimmed.
     */
    private void applyThemeColors(int controlColor) {
        int actionbarTextColor = controlColor;
        if (actionbarTextColor == -1) {
            // Color cannot be retrieved from swatch.
            // Reset tint color to default.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int primaryColor = ThemeUtils.getTextColor(ThemeUtils
                        .getThemedContext(this, themeId));
                actionbarTextColor = tintColor = primaryColor;
            }
        } else {
            tintColor = actionbarTextColor;
        }

        tintColorDim = tintColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColorDim = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), tintColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColorDim, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColorDim, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Final step of the set-as-sound chain. It needs mounted external storage, a playlist, a valid
     * index, a track that is not a live stream, and telephony for the ringtone type; each failed
     * check shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaMounted) {
            if (this.playlist != null) {
                AudioItem audioItem = null;

                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {

                        // Show a message about that you can't set the
                        // ringtone of a stream.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Show a message about that you can't set the ringtone on a device without telephony.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Set the specified audio item as the ringtone.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Show a message about external storage not being mounted.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    /**
     * Selects index in the playlist and, when the adapter has an item there and the service is
     * known, hands over the playlist and starts the play action for that index. When not bound
     * yet, the same intent is used to bind.
     */
    private void playTrackAt(int index) {
        RecyclerView.Adapter adapter;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;

        adapter = this.playlistView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Dropping titleView makes the next updateSeekBar look it up again and write the
            // service's now-playing text into it.
            this.titleView = null;

            if (!this.serviceBound) {
                // Bind to the service.
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * Label for a RingtoneManager type in the toast messages; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Records the text in statusText even when the title view cannot be found.
     */
    private void setStatusText(String s) {
        this.statusText = s;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(s);
        }
    }

    /**
     * Puts a fresh playlist with this screen's path and modes into the manager, then asks it to
     * expand from the four resource arrays and save to the playlist file afterwards. The
     * PLAYLIST_EXPANDED broadcast brings back the result and stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio331044_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331044/playlist_810944_633959_331044";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio331044_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331044_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331044_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331044_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331044_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331044_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, scrolls to
     * the saved list index (0 when none is saved), and then makes the one-time auto-play decision.
     */
    private void refreshList() {
        if (this.playlistView == null) {
            return;
        }

        RecyclerView.Adapter checkAdapter = this.playlistView.getAdapter();
        if (checkAdapter == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio331044));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) checkAdapter;
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start or continue playing.
        if (this.needsInitialLoad && this.playlist != null && this.audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            // Check if we are playing this playlist.
            boolean needsCheck = this.playlist.isSameAs(audioPlaylist);
            // Auto-play starts track 0 when the service is stopped, or paused on a different
            // playlist. A service paused on this same playlist is left paused.
            if ((this.audioService.isStopped() || (this.audioService.isPaused() && !needsCheck))) {
                this.playTrackAt(0);
            }

            this.needsInitialLoad = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist and service fallbacks apply only when no
     * preferences object is returned. valueOf throws if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            repeatMode = (this.playlist != null) ? this.playlist.repeatMode :
                    (this.audioService != null) ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            shuffleMode = (this.playlist != null) ? this.playlist.shuffleMode :
                    (audioService != null) ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in the activity's private preferences.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and plays a playlist that isSameAs this screen's.
     */
    private boolean isPlayingCurrent() {
        return (this.audioService != null && this.playlist != null
                && (this.playlist.isSameAs(this.audioService.getPlaylist())));
    }

    /**
     * Before API level 23, writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    /**
     * Telephony is assumed present unless the TelephonyManager reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            this.showRefreshProgress = false;
            MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            this.showRefreshProgress = true;
        }
    }

    /**
     * Collapses the action view if present and drops any pending request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.showRefreshProgress = false;
    }

    /**
     * Looks up the seek bar again on each call, since onStop clears it, and enables it only when
     * the service plays this playlist. It then sets max to the duration, shows position and total
     * time (0:00 for -1), starts polling while playing, and installs a listener that seeks only
     * for user drags on the current playlist.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            int pos = 0;

            if (audioService == null || !isPlayingCurrent()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());

                    if (this.titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormatter.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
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
                // Shows the matching play or pause button for the state just read.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so it is set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        // Save the playlist to disk.
        Intent intent = new Intent(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331044.PlaylistManager.action" +
                        ".SAVE",
                null, this, Audio331044_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331044_playlist.json");
        Audio331044_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Formats a track for sharing. Title with details gives "Title (Artist, Album, Year)" with
     * missing parts left out, for example title "Song", no artist, album "Live" and year "1999"
     * gives "Song (Live, 1999)". Remote items get a space and their uri appended. Without a title
     * the uri alone is used, or "". The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String s = audioItem.title;

            if (s != null && s.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }

            } else {
                s = audioItem.uri;
                if (s == null || s.length() <= 0) {
                    s = "";
                } else {
                    s = audioItem.uri;
                }
            }
            description = s;
        }
        return this.getString(R.string.listening_to, description);
    }

}
