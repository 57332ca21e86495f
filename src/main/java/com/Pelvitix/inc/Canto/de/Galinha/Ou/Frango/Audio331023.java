/*
 * Shows a playlist of audio tracks in a RecyclerView, with a control strip (play, pause, previous,
 * next, shuffle, repeat, seek bar, time labels), and drives playback through a bound AudioService.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Audio331023_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * undoes each of these, so updates driven by the service reach the UI only while the screen is
 * started. Shuffle and repeat modes are kept in shared preferences and copied into both the
 * screen's playlist and the service's playlist. Row context-menu actions fetch track info into a
 * dialog, hand a track to SetRingtoneService after write-settings and storage permission checks,
 * share text, or work on the cache service.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for the PlaylistAdapter. Most playback UI is gated on
 * isPlayingPlaylist(), so the controls only reflect the service while the service holds a playlist
 * that isSameAs this screen's playlist.
 */
public class Audio331023 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle. The "getting"
     * progress dialog starts the info lookup in onPrepareDialog, and showTrackInfo later swaps it
     * for the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_GETTING = 3;

    /**
     * -1 means not yet known. onCreate fills it from AppInfo.getAppId, and the share actions pass
     * it to AppInfo.getAppName for the fallback share text.
     */
    int sourceType = -1;

    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with the action as its group
     * id and the row's playlist index as its item id, and onContextItemSelected decodes both.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Handled by the second switch in onContextItemSelected. These act on the cache service or on
     * the service's current track for the row whose index rides in the menu item id.
     */
    private static final int CONTEXT_DOWNLOAD = 11;
    private static final int CONTEXT_STREAM = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_GROUP = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_DELETE_CACHED = 19;

    /**
     * Request codes passed to ActivityCompat.requestPermissions. setRingtoneWithPermission and
     * onRequestPermissionsResult also use them to choose the RingtoneManager type (ringtone,
     * notification or alarm).
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The deferred ringtone action while a permission is being asked for: the request code and the
     * playlist index of the row. -1 in either means nothing is pending. Every path that ends or
     * abandons the request resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingSaveType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean isFirstLaunch = true;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int controlTint = -536870913;
    /**
     * Shared by every instance because it is static. isParentReachable asks it whether the
     * "material" parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();

    /**
     * Set from the binder in audioConnection. It stays set after onServiceDisconnected and is only
     * nulled in onDestroy, so its calls are guarded by null checks and not by serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection is made. bindRequested stops onStart from
     * issuing a second bind while one is in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Registered in onStart and unregistered and nulled in onStop. The null check in onStart keeps
     * each receiver registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Gate the context-menu entries and their handlers. With shareEnabled false, the row share
     * entry is never added.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;
    /**
     * Makes the current-time label blink while playback is paused. blinkOn is the visibility the
     * next tick will apply.
     */
    private BlinkTimer blinker;
    private boolean blinkOn = false;

    /**
     * Created when the activity object is constructed and used to post dialog changes from lookup
     * callbacks, so those changes run after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * True when the track list has to be built or refreshed by the playlist manager, rather than
     * being complete from resources. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item. Set in onCreate for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Holds the refresh menu item (not a repeat item) so showRefreshAnimation and
     * hideRefreshAnimation can expand or collapse its action view. It is null when the menu has no
     * refresh item.
     */
    private MenuItem repeatMenuItem;
    /**
     * Records that the refresh animation was requested before the menu existed.
     * onCreateOptionsMenu starts it then, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Contents of the track-info dialog, filled by fillTrackInfo and written to and read back from
     * the saved state, so the dialog can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is meant to be on screen. Cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Restored in onCreate, saved in onSaveInstanceState, and compared against a live stream's uri
     * by isDifferentFromLastBad.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup task, kept so it can be cancelled from the progress dialog's cancel
     * listener or from onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * The row whose info is being fetched. It is parcelled into the saved state, so after
     * recreation onPrepareDialog for the progress dialog starts the lookup again.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;

    private boolean resumePending;
    /**
     * True only when onCreate ran without saved state. It asks for the first track to start once
     * both the playlist and the service are available, and it is cleared after the first check,
     * whether or not playback started.
     */
    private Playlist playlist;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The cache service and its bound flag, set by cacheConnection. The download, stream, restart
     * and delete menu actions call it directly when present and otherwise send an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoadTask cacheStatusHandler;
    /**
     * The running cache reconcile task. onStop cancels it and drops the reference.
     */
    private Audio331023.CacheSyncTask cacheSyncTask;

    /**
     * The display rotation read in onCreate. It stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it keeps the reference, refreshes the seek bar and
     * icons, and reconciles the service's playlist with this screen's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object. The cast means the service
            // must return a ServiceBinder from onBind.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below. With no playlist shared yet,
            // updateSeekBar only disables the seek bar.
            updateSeekBar();
            // A service that is already paused when the screen binds gets the blinking time label
            // at once, because no Paused broadcast will arrive for it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist prevPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this screen's playlist. A
                // different, non-empty playlist in the service is left alone, so another screen's
                // playback keeps running.
                if ((prevPlaylist == null) || (prevPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Every place that hands the service a playlist in this class also sets
                    // startPosition to 0; most of them also set autoPlay to false.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(prevPlaylist)) {
                    playlist = prevPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(prevPlaylist);
                    }
                }
                // On a fresh start, playback of the first track may wait for the service. If
                // refreshPlaylistAdapter ran before the bind completed, this is where it may start,
                // under the same conditions, and only when a playlist already exists.
                if (resumePending) {
                    // Example: service stopped, so track 0 plays. Service paused on another
                    // playlist, so track 0 plays. Service paused on this playlist or playing
                    // anything, so nothing starts.
                    final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                        playTrackAt(0);
                    }
                    resumePending = false;
                }

            }
            // The icons are read from the stored modes and not from the service, so they match the
            // preferences even when the service plays another playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps pointing at the old service object until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The reference is kept for the context-menu cache actions
     * and for CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Runs once on every connect and passes the file name this screen's cache data is
            // saved under.
            cacheService.queueSave("Audio331023_cache.dat");
        }

        // Clears the bound flag and the cache status handler. cacheService itself is not cleared,
        // so code that checks it for null can still find the old reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStatusHandler = null;
        }
    };

    /**
     * The blink runnable does nothing until currentTimeView has been looked up, so early ticks
     * neither hide the label nor flip blinkOn.
     */
    public Audio331023() {

        blinker = new BlinkTimer(new Runnable() {
            public void run() {
                // Each tick applies the stored visibility and then inverts it, so the label
                // alternates between visible and invisible once per tick.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * Refreshes the seek bar and the current-time label from the service's position and schedules
     * itself again after 1000 ms, but only while the service reports playing. The chain therefore
     * ends on pause or stop, and updateSeekBar or the Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 from the service is shown as "0:00" instead of being
                    // formatted.
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    // Posted on the seek bar itself, so the callback runs on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        }
    };

    /**
     * Wires the control strip, restores saved UI state, then either asks the playlist manager for
     * the playlist or builds it from resources, and finally applies theme colors. Binding the
     * service is left to onStart, so the first playlist check may also happen later in
     * audioConnection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio331023_activity_title);

        // The control strip is inflated from a stub when the layout has one. If the stub is absent
        // the controls are looked up directly, and every lookup below is null-checked.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility. The other buttons only need their click listener.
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

        // Any button that is missing from the layout is skipped, and the matching branch of
        // onClick is simply never reached.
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

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler. Every row in the adapter is one playlist item.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first create fills this. The field keeps its value if it was already set.
        if (sourceType == -1) {
            sourceType = AppInfo.getAppId(this);
        }

        // A local flag chooses the refresh age below, and the field gets the saved flag. A pending
        // info lookup also counts as showing info, so a recreation in the middle of a lookup does
        // not trigger a refresh.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled item here means the progress dialog was up. Re-showing it runs
            // onPrepareDialog, which starts the lookup again for this item.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title line is restored from the saved text before the service binds, so it does
            // not flash blank after a rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start, with no saved state, may start playback on its own.
        resumePending = (savedInstanceState == null);

        // When the manager is idle, this screen decides how to get the playlist. When the manager
        // is busy, its broadcast will deliver the playlist later, so only the flags and the
        // animation are set up here.
        if (! Audio331023_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is one the manager builds from the listed track types and
            // files. A non-expandable one is built in full on this thread.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331023_track_types, R.array.Audio331023_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean needRefresh = (! showingTrackInfo);
                // Example: with no info dialog, maxPlaylistAge is 24*60*60*1000 = 86,400,000 ms,
                // so a saved playlist up to a day old is loaded. With info showing or pending, 0
                // is passed instead.
                long maxPlaylistAge = needRefresh ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylist(maxPlaylistAge);
            } else {
                // The builder takes the asset path, the four resource arrays and the stored
                // shuffle and repeat modes, and build() returns the finished playlist, which goes
                // to the adapter right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio331023/playlist_810944_633959_331023";
                builder = builder.withResources(this, R.array.Audio331023_track_files, R.array.Audio331023_track_titles,
                    R.array.Audio331023_track_descriptions, R.array.Audio331023_track_types);
                // The class name lets the playlist be matched back to this screen type.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh create while the manager is busy, the flags are computed here because no
            // saved state supplied them. After recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331023_track_types, R.array.Audio331023_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion, not loading or saving, shows the refresh animation.
            // PLAYLIST_EXPANDED or ERROR_EXPANDING hides it again.
            if (Audio331023_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once and kept in displayRotation.
        WindowManager winman = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = winman.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        // onToolbarSwatchReady may call it again later with a real color.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Writes every key that onCreate reads back. The key strings must stay identical in both
     * methods, or restored values silently fall back to null, false or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is only saved while a lookup is pending. After recreation its presence alone
        // reopens the progress dialog and restarts the lookup.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up. Otherwise no key is
        // written, and onCreate's getInt falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called while the activity is being recreated for a configuration change, and marks that
     * case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Reads the player type, then binds the service and registers the receivers, each only once.
     * onStop undoes each step, so a start/stop cycle leaves nothing registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a change made elsewhere takes effect when
        // the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. The connection callback then runs
        // asynchronously, so audioService is still null for the rest of this method on the first
        // start.
        if ((! serviceBound) && (! bindRequested)) {
            bindRequested = true;
            // The START action and a player type of 0 go along with the bind intent.
            Intent bindIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers state, now-playing text, position, track and error broadcasts.
        // AudioServiceReceiver drops them all unless this playlist is the one in the service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registration happens right after construction. The null check after "new" never
            // fails.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a restart, when the service is still bound from before, this brings the seek bar up
        // to date at once.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only when the screen comes back from being stopped. For an expandable playlist it
     * re-syncs with whatever the manager last finished: an expanded result is expanded again, and
     * a saved result is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists were built from resources and need no re-sync.
        if (playlistExpandable) {
            AdManager.refresh();
            // Any other status, for example an error or busy state, leaves the playlist unchanged.
            PlaylistStatus status = Audio331023_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Saves the list scroll position and playback cursor to the activity's private preferences.
     * refreshPlaylistAdapter reads the scroll position back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves the playlist through the manager, cancels background work, unbinds, unregisters the
     * receivers and drops cached views. This mirrors onStart, so after onStop no broadcast or
     * service callback reaches this screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the same file are not queued.
        if (playlistExpandable && (! Audio331023_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // The sync task is cancelled with interruption, and its loops also stop at the next
        // isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again. audioService keeps its
        // last reference.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Clearing titleView makes the next updateSeekBar refresh the title from the service.
        // Clearing seekBar stops receivers that run later from touching the old view.
        titleView = null;
        seekBar = null;
        // Also clears progressPending, so a new menu after the restart does not re-show a stale
        // animation.
        hideRefreshAnimation();
    }

    /**
     * Stops the work that could still call back into this screen: the info lookup and the blink
     * timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling also prevents the lookup's callback from showing a dialog on a destroyed
        // activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * A row tap plays that row through the service.
     */
    @Override
    public void onItemClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION for a row that is being removed,
        // is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // Analytics hooks; their results are not used.
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Routes the control-strip buttons. Play, pause and stop go to the service as start intents.
     * Previous and next move the service when it is playing this playlist, and otherwise only move
     * the local cursor. Shuffle toggles, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service on every press, and then asks it to play the
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The intent is addressed to the service's own class with the service's play
                    // action, so the actual playback change arrives later as a STATE_CHANGED
                    // broadcast.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, previous and next only move the
                // highlighted track and redraw the list. Nothing starts playing until play is
                // pressed.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Example: SEQUENTIAL becomes SHUFFLE and SHUFFLE becomes SEQUENTIAL, and each
                // change shows its matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                switch (getRepeatMode()) {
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
    }

    /**
     * Builds the long-press menu for one row. Each entry carries its action as the group id and
     * the row position as the item id, so onContextItemSelected knows both without extra state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // An invalid index or a missing playlist adds nothing, so the menu is left empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. The same test is repeated in
            // setRingtoneForItem.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id. The first switch handles
     * info, ringtone types and share. The second handles cache and playback actions, and anything
     * unmatched goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item id -1 carries no row index, so such items are passed to the superclass.
        final int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Info is fetched asynchronously. Storing the item and showing the progress dialog makes
        // onPrepareDialog start the lookup.
        if (groupId == CONTEXT_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(playlistIndex);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    // Because pendingTrackItem is saved in the instance state, a rotation during
                    // the lookup restarts it.
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_TRACK_INFO_GETTING);
                }
            }
            return true;
        }

        /*
         * For these ringtone types, check if we can write settings.
         */
        switch (groupId) {
            // The three sound types share one path. If system settings are writable, the storage
            // permission step follows. Otherwise the action is parked and the user is sent to the
            // write-settings screen, and onActivityResult continues it.
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    // On API levels before 23 canWriteSettings is always true, so this path goes
                    // straight to the storage check.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, playlistIndex);
                    }
                }
                return true;

            case CONTEXT_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, playlistIndex);
                    }
                }
                return true;

            case CONTEXT_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, playlistIndex);
                    }
                }
                return true;

            // Shares the row's title, album, artist, year and, for remote items, its uri as plain
            // text through the system chooser. A missing playlist or item only shows a toast.
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    int errorId = 0;

                    AudioItem item1;
                    if (playlist != null) {
                        item1 = playlist.getItem(playlistIndex);
                        if (item1 != null) {
                            String nowPlayingText = buildNowPlayingText(item1);

                            // An empty result falls back to "listening to" plus the app name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceType));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                return true;

            default:
                break;
        }

        // Cache and playback actions. CONTEXT_DOWNLOAD and the play cases use break and reach the
        // analytics calls at the end. All other handled cases return true directly.
        switch (groupId) {
            // A download needs an item that is cacheable and not a live stream. A bound cache
            // service is called directly, and otherwise a DOWNLOAD intent with AUTOPLAY true
            // starts the service.
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(playlistIndex);
                    if ((item1 != null) && (item1.isCacheable()) && (! item1.type.isLiveStream())) {
                        // The third argument matches the AUTOPLAY extra of the intent branch: true
                        // here for download, and false in the stream case.
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, true);
                        } else {
                            // The application context is used as the intent's package context, so
                            // the intent does not depend on this activity.
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            // Same checks as download, but playback does not start automatically after caching.
            case CONTEXT_STREAM:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(playlistIndex);
                    if ((item1 != null) && (item1.isCacheable()) && (! item1.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service. There is no intent fallback here.
            case CONTEXT_CANCEL_DOWNLOAD:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item1 = playlist.getItem(playlistIndex);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                return true;

            // Both play ids start the row through the same path as a row tap.
            case CONTEXT_PLAY:
            case CONTEXT_PLAY_GROUP:
                playTrackAt(playlistIndex);
                break;

            // Pause and stop only act when the row is the current track of the playlist the
            // service holds. Otherwise the menu item does nothing.
            case CONTEXT_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    // isSameAs compares against the service's playlist, so another screen's
                    // playback is never paused from here.
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(playlistIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;

            case CONTEXT_STOP:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(playlistIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;

            // Restart rewinds a track. On the current track of the service, playback seeks to 0
            // and the cached progress is reset. On any other row only the cached progress is
            // reset, and only if the cache service is bound. The list is redrawn only when
            // something changed.
            case CONTEXT_RESTART: {
                boolean needUpdate = false;
                if ((audioService != null) && (playlist != null)) {
                    // Both conditions are needed. The same index in a different playlist would
                    // point at another track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        }
                        needUpdate = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when the service is not bound.
            case CONTEXT_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(playlistIndex);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Unknown group ids go to the superclass, which may handle menus it added itself.
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only after a break from CONTEXT_DOWNLOAD or the play cases.
        getEventPrefix();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * The share item is kept only when shareInActionBar is set, and then always shown as an
     * action. The refresh item is kept only when needRefreshAction is set. Its reference is stored
     * for the refresh animation, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The two blocks below set the same show-as-action flag. The second also sets the share
        // icon.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item's action view holds the progress animation. showRefreshAnimation
        // expands it.
        if (needRefreshAction) {
            repeatMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAnimation();
            }
        } else {
            repeatMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar actions. The switch sets handled for items it fully owns. Anything left
     * unhandled, including the shuffle items, is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();

        switch (id) {
            // This item always answers with a "no current track" toast.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The playback state is saved first, so the scroll position and current track survive
            // the playlist being replaced when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Builds the share text from the service when it has a track, otherwise from the
            // screen's current item, and falls back to the app name when both give nothing.
            case R.id.share: {
                String nowPlayingText = "";

                // The service's text counts only when it is not empty and not the "no track"
                // string. Example: text "Song" from a remote item becomes listening_to formatted
                // with "Song", then a space and the item's uri.
                if ((audioService != null) && audioService.hasTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();

                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0) || (nowPlayingText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    } else {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // A remote item adds its uri, with a separating space only when some text is
                    // already there.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no service track, the screen's current item is used, but only when the
                    // playlist has a current index.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // The app name from sourceType fills in when both sources yield nothing.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceType));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // The shuffle sub-items leave handled false, so super.onOptionsItemSelected is also
            // called for them after the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // The repeat sub-items are handled only when a playlist exists. Without one, nothing
            // changes and the superclass gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            default:
                break;
        }

        // Returns whatever the superclass returns for unhandled items.
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Checks the sub-menu entries that match the stored shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem subMenuItem;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Example: a stored SEQUENTIAL mode checks shuffle_mode_off, and every other mode
                // checks shuffle_mode_on.
                subMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem subMenuItem;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF keeps the default repeat_mode_off, and the other two modes pick their own
                // item.
                int mode = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:                                   break;
                    case ONE_TRACK: mode = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:       mode = R.id.repeat_mode_all;   break;
                }

                subMenuItem = subMenu.findItem(mode);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives the toolbar's palette color. -1 means none, and then the control strip keeps its
     * background. The title text color is always forwarded to applyThemeColors, which treats -1 as
     * "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int titleTextColor) {
        // toolbarColor is only updated when a real color arrives.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The buttons are re-tinted even when no toolbar color came in.
        applyThemeColors(titleTextColor);
    }

    /**
     * Creates the two dialogs of the info flow once. Android's managed-dialog cache then reuses
     * them, and onPrepareDialog refreshes them on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The info view is inflated once and kept in trackInfoView, which onPrepareDialog
            // fills and onSaveInstanceState reads the scroll offset from.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog hosts it through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btnId) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            // An indeterminate progress dialog shown while info loads. Its cancel listener stops
            // the lookup.
            case DIALOG_TRACK_INFO_GETTING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog creates
                // it anew and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When no task is running, as after an asset-open failure, cancelling does
                        // none of this cleanup.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GETTING);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Refreshes a dialog before each showing. For the info dialog it fills the fields. For the
     * progress dialog it starts the lookup, so each showDialog of that id begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fields are filled only while showingTrackInfo is set and the view exists.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title is replaced by the "no title" string.
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    // Each of artist, album, year, stream status and description is shown with its
                    // heading and divider when non-empty, and all three views are hidden
                    // otherwise. fillTrackInfo always sets artist, album and year to "", so those
                    // three sections stay hidden for info it filled.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the text has been laid out.
                                // Scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Chooses the lookup by item kind: a live stream goes through Downloader, an asset
            // through AssetInfoTask, and any other item through RemoteInfoTask. Each result
            // reaches showTrackInfo through the Audio331023$16 or $17 callbacks and the static
            // helpers below.
            case DIALOG_TRACK_INFO_GETTING: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    final AudioSource source = audioItem.type;
                    // The item's type decides between fetching stream status and reading file
                    // tags.
                    if (source.isLiveStream()) {
                        final String url = audioItem.uri;
                        // A live stream whose url equals lastBadHtml already gave no TrackMetadata
                        // once, so empty info is shown at once and the fetch is skipped.
                        boolean isGettingBad = isDifferentFromLastBad(url);
                        if (isGettingBad) {
                            pendingTrackItem = audioItem;
                            Downloader streamInfoTask = new Downloader(new Audio331023$16(this, audioItem));
                            trackInfoLoader = streamInfoTask;
                            streamInfoTask.execute(new String[] { url });
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        Audio331023$17 callback = new Audio331023$17(this, audioItem);

                        // An asset is opened as a file descriptor from the app's assets, under the
                        // playlist folder when one is set.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoLoader = assetInfoTask;
                            try {
                                String fileName = audioItem.uri;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A
                                // null or empty folder leaves "a.mp3".
                                if ((playlist != null) && (playlist.folder != null) && (! "".equals(playlist.folder))) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened, and the catch below handles that.
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                // The dialog still opens, with the item's own title and description.
                                if (handler != null) {
                                    handler.post(new Audio331023$18(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are neither streams nor assets have their info fetched
                            // from their uri.
                            RemoteInfoTask localInfoTask = new RemoteInfoTask(callback);
                            trackInfoLoader = localInfoTask;
                            localInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. The progress dialog is
                    // removed, and the failure told, through a post so the removal happens after
                    // the current showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Audio331023$19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed, the parked ringtone
     * action continues with the storage check. If not, the parked action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must be set. A result without a parked action does nothing.
                if ((pendingRequestCode != -1) && (pendingSaveType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingSaveType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSaveType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code picks the RingtoneManager type, and pendingSaveType supplies the row. Only
     * the first grant result is checked, since one permission was asked for. The pending fields
     * are cleared afterwards in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty results array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingSaveType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingSaveType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingSaveType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingSaveType = -1;
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions grant the right at install, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Parks the action, then asks in a dialog whether to open the system screen for this app's
     * write-settings permission. The answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int saveType) {
        pendingRequestCode = requestCode;
        pendingSaveType = saveType;

        // The same listener serves both buttons and tells them apart by "which". Cancel or back
        // clears the parked action.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The data uri names this app's package, so the system screen opens on
                            // this app's entry.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingSaveType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingSaveType = -1;
                }
            }
        );
    }

    /**
     * Decides whether ringtones can be offered. A device whose phone type is PHONE_TYPE_NONE has
     * no telephony. If no TelephonyManager is returned, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephony != null) {
            if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records
     * progressPending, so onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void showRefreshAnimation() {
        boolean start = true;
        if (repeatMenuItem != null) {
            start = false;
            MenuItemCompat.expandActionView(repeatMenuItem);
        }
        progressPending = start;
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag.
     */
    private void hideRefreshAnimation() {
        if (repeatMenuItem != null) {
            MenuItemCompat.collapseActionView(repeatMenuItem);
        }
        progressPending = false;
    }

    /**
     * The private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-level getPreferences file that savePlaybackState uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331023_activity_title);
    }

    /**
     * Formats an item as title, then album, artist and year in parentheses, then the uri for
     * remote items, and wraps the result in the "listening to" string. Example: title "T", album
     * "A", year "Y", no artist gives "T (A, Y)". An item without a title uses its uri alone, and a
     * null item gives "listening to" with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty.
                text = item.title;
                // Album comes first, then artist, then year, each separated by ", " only after an
                // earlier part.
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }

                // Remote items get their uri appended after a space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                // An untitled item with a uri shows the uri. With neither, the text stays empty.
                text = item.uri;
            }
        }
        // The result is always the formatted "listening to" string, so it is not empty even when
        // no item details exist.
        return getString(R.string.listening_to, text);
    }

    /**
     * Called from the lookup callbacks. It clears the lookup state at once, then posts the dialog
     * swap to the handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata streamInfo) {
        // Clearing these first keeps a rotation after this point from restarting a lookup that has
        // already finished.
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The swap runs on the handler's thread after the callback returns: remove the
            // progress dialog, fill the fields, reset the scroll, then show the info dialog.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_GETTING);
                    fillTrackInfo(audioItem, streamInfo);
                    // Newly fetched info opens at its top. Only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (Audio331023$16 to $19) take on this screen:
     * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
     * finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    static void handleTrackMetadata(Audio331023 activity, AudioItem item, TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfo(Audio331023 activity) {
        activity.trackInfoLoader = null;
        activity.pendingTrackItem = null;
    }

    static void scrollTrackInfoToTop(Audio331023 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * An info that is the TrackMetadata.empty() reference counts as no info. Otherwise the stream
     * description is appended to the title after a blank line, and the status text has five lines:
     * online state, current and unique listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata streamInfo) {
        String shoutcastText;
        if ((streamInfo != null) && (streamInfo != TrackMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Hit" give "Station", two line
            // separators, then "Hit". An empty song title leaves just "Station".
            trackInfoTitle = (streamInfo.getSongTitle().length() > 0)
                    ? audioItem.title + newLine + newLine + streamInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Only stream status and description come from this path. Artist, album and year are set
        // to "", so onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Returns false for a null url, so a live stream without a uri skips the fetch and shows empty
     * info. Otherwise it returns true unless the url equals lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String url) {
        return ((url != null) && (! url.equals(lastBadHtml)));
    }

    /**
     * Shows a message with OK and Cancel. Both buttons call the same listener and dismissal calls
     * cancelListener, so callers must clear parked state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen instead
     * of queuing behind it. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * the playlist it holds is this screen's playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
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

    /**
     * Tints the control strip. titleTextColor -1 means the text color is taken from the toolbar
     * theme when that attribute resolves. Play, pause, previous, next and the time labels get
     * themeColor, while shuffle and repeat get the inactive tint. updateShuffleIcon and
     * updateRepeatIcon later switch an active mode's icon to themeColor.
     */
    private void applyThemeColors(int titleTextColor) {
        int theme = 0;

        // If the toolbar theme attribute does not resolve, themeColor keeps its previous value.
        if (titleTextColor == -1) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }

        } else {
            themeColor = titleTextColor;
        }

        // controlTint starts equal to themeColor and becomes its inactive variant when the theme
        // resolves.
        controlTint = themeColor;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            controlTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode icons start in the inactive tint, which matches the SEQUENTIAL and OFF states.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * SHUFFLE tints the icon with the active color. Every other mode resets the drawable and uses
     * the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // A null mode would throw here on the switch, so callers pass a value from
            // getShuffleMode or a constant.
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each repeat mode sets its own drawable. ONE_TRACK and ALL_TRACKS get the active color, and
     * OFF gets the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and the service's playlist, updates the icon, stores the
     * mode and shows an optional toast. Turning shuffle on reshuffles immediately, and turning it
     * off only changes the flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens on the mode change itself, not on the next track.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only if it was not already shuffled above.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || (! servicePlaylist.hasSameOrder(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit() writes synchronously, so getShuffleMode sees the new value at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same steps as setShuffleMode, for the repeat mode, and the service is told through its own
     * setter.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the stored repeat mode, with OFF as the default. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException. valueOf never returns
     * null, so the fallback chain below only runs when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        // In the fallback the playlist comes before the service, and OFF is the last resort.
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default under the key PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }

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
     * The main gate for playback UI. It needs a service reference, a playlist, and the service's
     * playlist being the same as this one.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Stores the first fully visible row, plus the playback state and current index when a
     * playlist exists, in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1, meaning no fully visible row as with an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // The activity-level preferences file, read back by refreshPlaylistAdapter for the
            // scroll position.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Points the list at the current playlist, restores the saved scroll position, and on a fresh
     * start may begin playback. The other place where that start can happen is audioConnection,
     * whichever of the two runs with both the playlist and the service present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later calls only swap its playlist, which keeps the
        // recycler's adapter instance stable.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331023);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from savePlaybackState, and the default is the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // The same play rule as in audioConnection: start track 0 if the service is stopped, or
        // paused on a different playlist. resumePending is cleared here only when a service
        // exists, so a call made before binding leaves the decision to the connection.
        if (resumePending && (playlist != null) && (audioService != null)) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            final boolean needPlay = audioService.isStopped() || (audioService.isPaused() && (! samePlaylist));

            if (needPlay) {
                playTrackAt(0);
            }
            resumePending = false;
        }
    }

    /**
     * The parent check goes through the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Moves the playlist cursor to the index, then, if both the row's item and the service exist,
     * hands the playlist to the service and sends a play intent for that index. If the service is
     * not bound yet, it also binds with the same intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter at the same index. An index the adapter cannot
        // resolve to an item stops the method before anything is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        // Without a service reference nothing is sent. The cursor move above still shows in the
        // list.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar reload the title from the
            // service.
            titleView = null;

            // When bound, the seek bar is refreshed at once. Otherwise audioConnection refreshes
            // it once the bind completes.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }

        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the file at the
     * service's path for that uri exists.
     */
    private boolean isCachedFile(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * While the service is not playing this playlist, the seek bar is only disabled.
     */
    private void updateSeekBar() {
        // The view is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingPlaylist = ((audioService != null) && isPlayingPlaylist());
            if (playingPlaylist) {
                seekBar.setEnabled(true);

                int position = 0;
                int duration = 0;

                // With a track, the bar's maximum is the duration, and position and duration are
                // shown. A value of -1 for either shows "0:00". The once-a-second updater starts
                // only while playing.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position == -1) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    duration = audioService.getDuration();
                    setTotalTime(duration == -1 ? "0:00" : TimeFormatter.format(duration));

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags act: they seek the service
                // when it plays this playlist and always update the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress set from code, such as by progressUpdater, has fromUser false
                        // and does not seek.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Reached only when playingPlaylist is true, so audioService is non-null here.
                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // A disabled bar ignores touches, so no seek can reach a service that plays
                // another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Text views are looked up on first use and cached. A layout without them makes these setters
     * do nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText keeps the last title, even when the view is missing, because onSaveInstanceState
     * saves it and the Stopped handling compares against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxPlaylistAge ms. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.action.LOAD", null, this, Audio331023_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331023_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays, with the builder passed
     * through the manager's static current-playlist slot and a request to save afterwards. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331023_PlaylistManager.class);
        // The builder carries the path, modes and class name. The track contents travel as
        // resource ids in the intent extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio331023/playlist_810944_633959_331023";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // This static handoff must happen before startService, since the manager reads it when
        // handling the intent.
        Audio331023_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331023_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331023_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331023_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331023_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331023_playlist.json");
        // Saving after expanding means the next start can load the saved file instead of expanding
        // again.
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only sets progressPending.
        showRefreshAnimation();
    }

    /**
     * Saves this screen's playlist to the JSON file through the manager, using the same static
     * handoff as expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.action.SAVE", null, this, Audio331023_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331023_playlist.json");
        // Set before startService so the manager saves this exact playlist.
        Audio331023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track that is
     * playing. It returns early, leaving the service's playlist untouched, when the service holds
     * a playlist that is neither this screen's current one nor the same as the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            // With no service playlist, none of the matching runs and the new playlist is handed
            // over directly.
            if (audioServicePlaylist != null) {
                Playlist.prepare();

                // The index is re-mapped only when the service's playlist differs from the
                // screen's old instance.
                if (! audioServicePlaylist.isEqualTo((Object) playlist)) {
                    // A foreign playlist in the service is left alone.
                    if (! audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playingTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service playlist's current index is trusted only if its item is the one
                    // the service is actually playing. Otherwise the playing item is searched in
                    // the new playlist, first by item and then by uri, and -1 means it was not
                    // found.
                    if ((playingTrackIndex == -1) || (! AudioItem.areSame(audioServicePlaylist.getItem(playingTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            playingTrackIndex = newPlaylist.indexOf(audioServiceItem);
                            if (playingTrackIndex == -1) {
                                playingTrackIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            playingTrackIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's cursor where
                    // it was.
                    if (newPlaylist.isValidIndex(playingTrackIndex)) {
                        newPlaylist.setCurrentIndex(playingTrackIndex);
                    }
                }
                // The playback state is copied so the list shows the track as playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached for a null service playlist as well as for a matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Parks the ringtone action, then makes sure storage can be written. Without the permission it
     * shows a rationale dialog, when Android asks for one, or requests the permission directly,
     * and onRequestPermissionsResult continues the action. With the permission, the sound is set
     * at once and the parked action is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int saveType) {
        pendingRequestCode = requestCode;
        pendingSaveType = saveType;

        // The storage permission is needed because SetRingtoneService works with files on external
        // storage, and setRingtoneForItem checks that storage is mounted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // The rationale path sends pendingRequestCode as the request code, so
            // onRequestPermissionsResult can pick the ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio331023.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingSaveType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingSaveType = -1;
                        }
                    }
                );
            } else {
                // The request code doubles as the ringtone-type selector in the result callback.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // A request code outside the three constants sets nothing, and only clears the parked
            // action.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneForItem(saveType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setRingtoneForItem(saveType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setRingtoneForItem(saveType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSaveType = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so only the three types used in this screen may be passed.
     */
    private String getRingtoneTypeName(int type) {
        int strId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (getString(strId));
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for the ringtone type only, that telephony is present.
     * Each failed check shows its own toast. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtoneForItem(int index, int type) {
        String status = Environment.getExternalStorageState();

        // The mounted check comes first because the error toast for it names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    AudioSource source = item.type;
                    boolean isStream = source.isLiveStream();
                    if (! isStream) {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds do not need telephony. Only the ringtone
                        // type is refused without it.
                        if (hasTelephony || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback. It runs in the background and returns whether anything changed, and onPostExecute
     * redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio331023 activity;

        /**
         * Loops over the playlist, stopping early when cancelled. A cached flag is cleared when
         * caching is off or the file is gone. Queued items are re-downloaded when auto-download is
         * on. Stale PLAYING or STREAMING states become STOPPED. The current item's state is copied
         * from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is compared against
                    // AudioItem.empty(). The current-item updates below also require
                    // isSamePlaylist.
                    AudioItem audioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem item;

                    for (int i = 0, itemCount = activity.playlist.size(); (i < itemCount) && (! isCancelled());i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(audioItem);

                            // Only items the cache service already knows are reconciled. Unknown
                            // items are left for the current-item check below.
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: an item flagged cached with caching disabled has
                                // keepCache false, so its flag is cleared even if the file exists.
                                if (cacheItem.cached) {
                                    boolean isCachedFile = keepCache && activity.isCachedFile(uri);
                                    if (! isCachedFile) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded again only if it is cacheable and
                                // not a live stream. The last argument is false, so it does not
                                // autoplay.
                                if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    AudioSource source = item.type;
                                    if (item.isCacheable() && (! source.isLiveStream())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING state is kept only for the item the
                                    // service is actually on in this playlist.
                                    if ((! isSamePlaylist) || (! isCurrentItem)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it unchanged.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                    }
                } else {
                    // Without the audio service, only the cached flags are checked against the
                    // files.
                    AudioItem item;
                    for (int i = 0, itemCount = activity.playlist.size(); (i < itemCount) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isKnown(uri)) {
                                boolean isCached = activity.cacheService.getItem(uri).cached;
                                if (isCached) {
                                    boolean isCachedFile = keepCache && activity.isCachedFile(uri);
                                    if (!isCachedFile) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The result is boxed as a Boolean and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread. A cancelled task does not redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (! isCancelled()) {
                Boolean changed = (Boolean) result;

                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Starts the blink timer that makes the paused time label blink.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Turns the service's broadcasts into UI updates for this screen. Every broadcast is dropped
     * unless the service's playlist is this screen's playlist, so another screen's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Checked before the action is read, so even error broadcasts for other playlists are
            // ignored.
            if (! isPlayingPlaylist()) {
                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant. A null or unknown name makes
                // valueOf below throw.
                final String state = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Preparing shows the new title and the pause button, stops any blinking with
                    // the label left visible, and resets the bar and label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker!= null) {
                            if ((currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing re-runs updateSeekBar, which also restarts the once-a-second
                    // progress updates that ended on pause.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if ((currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Stopped resets the bar and label, shows the play button, stops blinking, and
                    // blanks the title unless it already shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if ((currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A title equal to the "no track" string is kept, so a stopped screen can
                        // still show that message.
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    // Paused shows the play button and starts the blinking label. It ends on the
                    // next Preparing, Playing or Stopped broadcast.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so the row markers follow the
                // service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek from the service moves the bar and label at once, without waiting for the
                // next tick.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track". A stopped service blanks any new text, unless the
                // title currently shows the "no track" string.
                String text = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Keeps a stopped player from showing a title that no longer plays.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                // The error text takes the title line. A null message leaves the title as it is.
                final String message = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Applies the playlist manager's results. A loaded or expanded playlist replaces this screen's
     * playlist, takes on the stored modes, is synced to the service and shown. A missing saved
     * playlist triggers an expansion, and an expansion error hides the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A loaded playlist is also saved again, through savePlaylist, after it is shown.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needPlay is computed before the playlist is replaced, so it compares the service
                // against the screen's old playlist. The new one is handed to the service only
                // when the service had none or held the old one.
                boolean needPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through its static slot. A null slot leaves
                // everything unchanged.
                Playlist test = Audio331023_PlaylistManager.getCurrentPlaylist();
                if (test != null) {
                    playlist = test;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the adapter refresh, so the list draws with
                    // the service's playing index already applied.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right away writes the mode changes applied above.
                    savePlaylist();

                    // audioService is non-null whenever needPlay is true.
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built from resources.
                expandPlaylist();

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving, because the expand request
                // already asked the manager to save. The refresh animation is hidden even when no
                // playlist came back.
                boolean needPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist test = Audio331023_PlaylistManager.getCurrentPlaylist();
                if (test != null) {
                    playlist = test;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden here whether or not a playlist was delivered, so a refresh never leaves
                // the animation running.
                hideRefreshAnimation();

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331023.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, because an expansion is the only operation
                // that shows the refresh animation. A STATUS value that is not a PlaylistStatus
                // name would throw in valueOf.
                final String status = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_LOADING: break;
                        case ERROR_SAVING:  break;

                        case ERROR_EXPANDING: hideRefreshAnimation(); break;

                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Matches the ringtone-set and ringtone-error broadcasts registered in onStart, and takes no
     * action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
