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
 * Lists the tracks of a playlist and controls their playback
 */
public class Audio331039 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True if this is the first run of this activity
     */
    private static boolean firstRun = true;

    /**
     * Object that checks this activity's parent
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * The index of the current theme
     */
    int themeIndex = -1;
    /**
     * The primary color of the toolbar
     */
    private int toolbarColor;
    /**
     * Text shown as the track title
     */
    private String statusText;
    /**
     * An instance of AudioService after binding
     */
    private AudioService audioService;
    /**
     * Handles status messages from AudioService
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Handles results of a ringtone request
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Handles status messages from PlaylistManager
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * An instance of AudioCacheService after binding
     */
    private AudioCacheService cacheService;
    /**
     * True if the AudioCacheService is currently bound
     */
    private boolean cacheServiceBound;
    /**
     * The task that synchronizes cache status with audio status
     */
    private CacheSyncTask cacheTask;
    /**
     * Request code of the pending ringtone permission request
     */
    private int pendingRequestCode = -1;
    /**
     * Track index of the pending ringtone permission request
     */
    private int pendingRationaleCode = -1;
    /**
     * Player type read from the podcast preferences
     */
    private PlayerType sortMode = PlayerType.STREAM;
    /**
     * The view containing track information
     */
    private View trackInfoView;
    /**
     * The saved scroll position of the track info view
     */
    int trackInfoScrollY;
    /**
     * The saved track title string
     */
    String trackInfoTitle;
    /**
     * The saved album title string
     */
    String trackInfoAlbum;
    /**
     * The saved artist name
     */
    String trackInfoArtist;
    /**
     * The saved track date/year
     */
    String trackInfoYear;
    /**
     * The saved SHOUTcast metadata string
     */
    String trackInfoShoutcast;
    /**
     * The saved track description
     */
    String trackInfoDescription;
    /**
     * The last item selected to show information for
     */
    AudioItem pendingItem;
    /**
     * The task that retrieves track information
     */
    TrackInfoTask infoTask;
    /**
     * The last HTML body that did not have track info
     */
    volatile String lastBadHtml;
    /**
     * The playlist object
     */
    private Playlist playlist;
    /**
     * True if activity can expand playlist in background
     */
    private boolean playlistExpandable;
    /**
     * A task cleared when the cache service disconnects
     */
    private PlaylistLoadTask cacheLoader;
    /**
     * True if playback should start once the playlist is ready
     */
    private boolean refreshPending;
    /**
     * True if this activity instance is being retained
     */
    private boolean retainingInstance;
    /**
     * The audio item list widget
     */
    protected RecyclerView recyclerView;
    /**
     * The list widget's layout manager
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action menu item
     */
    private MenuItem refreshMenuItem;
    /**
     * True if the progress indicator is requested to be displayed
     */
    private boolean progressActive;
    /**
     * True if the action bar needs to display a refresh button
     */
    private boolean needRefreshAction;
    /**
     * True while this activity is showing track info
     */
    boolean showingTrackInfo;
    /**
     * The normal color to use in the view
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * The normal color to use for icons in the view
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * True if the service is bound
     */
    private boolean serviceBound = false;
    /**
     * True if the service is being bound
     */
    private boolean serviceBinding = false;
    /**
     * Handles state changes to the service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes, and afterwards whenever the
        // system reconnects. The binder is expected to be a ServiceBinder holding a reference to
        // the running AudioService. After reaching the service it refreshes the seek bar, restarts
        // the paused blink and reconciles the two playlist objects. It then runs any pending
        // first-start autoplay and repaints the shuffle and repeat icons.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder boundService) {
            // The cast fails with ClassCastException if the service hands back another binder
            // type, and the result is null if the referenced service is gone, in which case the
            // calls below fail.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            serviceBound = true;
            // Make sure seek bar and track time show correct values
            updateSeekBar();
            // A service that was paused before this activity bound still needs the blinking time
            // text, since no STATE_CHANGED broadcast will arrive to start it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) { // correctly show blinking time text
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure we're synced with the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance, so current index, order and state stay in one object
                    // shared by both sides.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist instance instead of our cached instance
                        playlist = servicePlaylist;
                        // Resetting startPosition and turning autoplay off here keeps the binding
                        // itself from starting or seeking playback; only explicit play requests do
                        // that.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter may not exist yet if no playlist has reached refreshList, so
                        // it is only retargeted when present.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set service's playlist to our cached instance
                    audioService.setPlaylist(playlist);
                    // This branch runs when the service has no playlist or an empty one, so the
                    // activity's list becomes the service's list without starting playback.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // If the playlist was ready before the binding, the pending autoplay runs here,
                // under the same rule as refreshList. It is cleared so a later rebind does not
                // restart track 0.
                if (refreshPending) {
                    // refreshList may already have run before the service was bound and skipped
                    // autoplay because audioService was null; this repeats its decision now that
                    // the service is known.
                    boolean samePlist = playlist.isSameAs(audioService.getPlaylist());
                    // Example: service stopped, so track 0 plays; service paused on another
                    // playlist, so track 0 plays; service paused on this same playlist, or playing
                    // anything, so nothing is started.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlist)) {
                        playTrack(0);
                    }
                    // Clearing the flag means a rebind after onStop and onStart does not restart
                    // from track 0.
                    refreshPending = false;
                }
            }

            // Make sure shuffle/repeat icons are in sync
            updateShuffleIcon(getShuffleMode());
            // The modes come from shared preferences, so the icons match what the user last chose
            // even if the service's playlist carried other values.
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy, so
        // code that tests audioService for null can still reach a disconnected service.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handles state changes to the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Caches the AudioCacheService instance and marks it bound. CacheSyncTask and the
        // context-menu cache actions call it directly when it is set; otherwise those actions send
        // intents to the service.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder boundService) {
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheServiceBound = true;

            // Once connected, the service is asked to queue a save of its tracking data under this
            // activity's own file name.
            cacheService.queueSave("Audio331039_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheLoader is dropped with the connection so nothing keeps using a task tied to the
            // lost service.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Makes the current time text blink
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time text between visible and invisible; it does nothing
        // until timeCurrentView has been looked up by setCurrentTimeText.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView
                        .setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                // blinkOn starts false, so the first tick hides the text and sets blinkOn true,
                // the second shows it and sets it false, and so on.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * An instance of {@link android.widget.TextView} that will blink
     */
    private TextView timeCurrentView;

    /**
     * True if the next blink makes the "time_current" TextView visible
     */
    private boolean blinkOn = false;

    /**
     * Handles all AudioService status broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
         * TRACK_CHANGED and ERROR broadcasts, the actions registered in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist, or arriving before the service is bound, are
            // ignored so this screen does not show another list's playback.
            if (!isPlaylistActive()) return; // playlist not active in the service
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant,
                // so the service must send one of the enum names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: the title is taken from the service, the
                    // pause button is shown and the position resets to zero with the time text
                    // held steadily visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true shows pause and hides play, but only when this playlist is
                        // the service's playlist; otherwise play stays visible.
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Show position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing reloads duration and position through updateSeekBar, which also
                    // schedules the once-a-second progress updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused only switches the buttons and starts the blink; the position shown
                    // stays where it was.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it is looked up again here to reset it
                            // after a restart.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no-track text,
                        // which is kept as the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }
                // Update status indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show per-track status, so every state change redraws the whole list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                // The service's reported position in milliseconds moves the seek bar and is shown
                // as formatted time.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is replaced with the no-track string so the title line
                // is never blank from this path.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track); // some text must be shown
                } else {
                    if (audioService != null) {
                        // While stopped, don't replace the status text with the stream's text
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // While stopped, a real title already on screen (anything but the
                            // no-track text) is replaced by an empty string instead of the
                            // stream's new text.
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line; a broadcast without a message leaves
                // the title unchanged.
                String error = intent
                        .getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles all AudioCacheService status broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered nowhere in the shown code and its onReceive ignores every broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are received only to keep the receiver registration complete;
         * neither outcome changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles events from Audio331039_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's outcomes. LOADED and EXPANDED swap in the manager's
         * playlist and resync the service. NOT_LOADED falls back to a fresh expansion, and an
         * expansion error ends the progress indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // restorePlay is decided against the old playlist before it is replaced: true when
                // the service has no playlist or one equivalent to the one being swapped out.
                boolean restorePlay = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    restorePlay = true;
                }

                // Modes are read before the swap so the loaded playlist, which carries its own
                // saved modes, is overwritten with the user's current choice.
                Playlist.RepeatMode prevRepeat = getRepeatMode();
                Playlist.ShuffleMode prevShuffle = getShuffleMode();
                // The manager passes its result through a static field instead of the intent; a
                // null result leaves the current playlist and screen untouched.
                Playlist plistFromFile = Audio331039_PlaylistManager.getCurrentPlaylist();

                if (plistFromFile != null) {
                    // Use the playlist that was loaded by the PlaylistManager,
                    // preserving the previous shuffle and repeat modes
                    playlist = plistFromFile;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;

                    // Make sure AudioService has an up-to-date playlist object also
                    syncServicePlaylist(playlist);

                    // refreshList rebinds the adapter and may also start track 0 if this is the
                    // first start and the service is idle.
                    refreshList();

                    // Make sure shuffle/repeat icons are in sync
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Silently save a new playlist file
                    savePlaylist();

                    // The service is pointed at the new object only if it was on the old playlist
                    // or had none, so a different playlist the service is playing is left alone.
                    if (restorePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Called after the swap so duration, position and button state reflect the
                    // service's view of the new playlist object.
                    updateSeekBar(); // keep service/activity in sync

                    // Make time_current blink if paused
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused service gets no new STATE_CHANGED broadcast after a load, so
                        // the blink is restarted here.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                } // plistFromFile not null
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Try again by expanding the playlist
                expandPlaylist();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except the expanded playlist is not saved again here
                // and the progress indicator is stopped after the swap.
                boolean restorePlay = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    restorePlay = true;
                }

                Playlist.RepeatMode prevRepeat = getRepeatMode();
                Playlist.ShuffleMode prevShuffle = getShuffleMode();
                Playlist plistFromFile = Audio331039_PlaylistManager.getCurrentPlaylist();

                if (plistFromFile != null) {
                    // Use the playlist that was expanded by the PlaylistManager,
                    // preserving the previous shuffle and repeat modes
                    playlist = plistFromFile;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;

                    // Make sure AudioService has an up-to-date playlist object also
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Make sure shuffle/repeat icons are in sync
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restorePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                } // plistFromFile not null
                // Stopped even when the manager returned no playlist, so a failed expansion does
                // not leave the refresh action spinning.
                stopProgress();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is a PlaylistStatus name; valueOf throws for any other non-null
                // string.
                String statusName = intent
                        .getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error affects the screen, by ending the progress shown
                        // since expandPlaylist; save and load errors are ignored.
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created during activity construction, so it posts to the main thread's looper; dialog
     * changes from the track-info flow go through it.
     */
    private final Handler handler = new Handler();
    /**
     * The widget fields below are looked up lazily and some are nulled in onStop or playTrack, so
     * code reaches them through null checks or re-lookups.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Runnable called for each second of the current seek time
     */
    private Runnable progressRunnable = new Runnable() {
        // Polls the service for the current position and reschedules itself every second while
        // playback continues; it stops by not reposting once isPlaying turns false.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 from the service means no usable position, so the text shows
                // 0:00 while the bar is set to -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter
                            .format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Continue running this thread as long as the item is playing
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the callback is tied to that view; after onStop
                    // nulls seekBar the next run finds it null and stops.
                    seekBar.postDelayed(progressRunnable, 1000); // In one sec
                }
            }
        }
    };

    /**
     * Task that synchronizes the cache states of the tracks with playback
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity instance that owns the current task
         */
        Audio331039 activity;

        /**
         * Runs off the main thread and walks the playlist, correcting the cache service's
         * per-track records. It returns true if any record changed so onPostExecute can redraw the
         * list. activity must be assigned before execute, since it is used without a null check.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            String audioUri;
            boolean cacheValid;
            boolean freeSpace;
            boolean isCurrent;
            AudioItem current;
            AudioItem audio;
            int size;
            CacheItem.CacheState state;
            CacheItem item;

            boolean somethingChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run: cacheValid turns off trust in cached files
                // when caching is disabled, and freeSpace gates re-queuing of downloads.
                cacheValid = CacheSettings.isCacheEnabled();
                freeSpace = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // same tells whether the service plays this playlist; only then is the
                    // service's current item meaningful for this list.
                    boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (same) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, current is only a placeholder;
                        // every use of isCurrent below is combined with same, so its value does
                        // not matter here.
                        current = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel from onStop ends the
                    // walk at the next track rather than at once.
                    for (int i = 0; i < size; ++i) {
                        // If an outside action cancelled this task, stop now
                        if (isCancelled()) break;

                        audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            audioUri = audio.uri;
                            isCurrent = audio.isSameAs(current);

                            // Only tracks the cache service already tracks are checked; unknown
                            // tracks are left for the service to add.
                            if (activity.cacheService.isKnown(audioUri)) {
                                item = activity.cacheService.getItem(audioUri);
                                // A track recorded as cached is downgraded when caching is off or
                                // its file is missing from the path the service reports, so the
                                // list stops offering a cached copy that does not exist.
                                if (item.cached) { // cache tracker indicates audio track has been cached
                                    if (!cacheValid || activity.cacheService == null || audioUri == null ||
                                            audioUri.length() <= 0 || !new File(activity.cacheService.getPath(
                                            audioUri)).exists()) {
                                        // No cached file on disk, so mark the track as not cached
                                        activity.cacheService.setCached(audioUri, false);
                                        somethingChanged = true;
                                    }
                                }

                                state = item.state;
                                // With auto-download on, queued tracks are submitted again,
                                // without autoplay, as long as they are cacheable and not live
                                // streams.
                                if (freeSpace && state == CacheItem.CacheState.QUEUED) {
                                    // keep this track in the queue
                                    if (audio.isCacheable() && !audio.type.isLiveStream()) {
                                        activity.cacheService.download(audio.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A record still saying PLAYING or STREAMING for a track the
                                    // service is not on is set to STOPPED, for example after the
                                    // service moved to another list.
                                    if (!same ||
                                            (same && !isCurrent)) {
                                        // playing or streaming track is not current
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }

                            // For the service's current track on this list, the record is set from
                            // live state: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and untouched while stopped.
                            if (same && isCurrent) {
                                // Set downloader state on current track
                                if (activity.audioService.isPlaying()) { // streaming or playing
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    somethingChanged = true;
                                } else if (activity.audioService.isPaused()) { // paused
                                    activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }

                        } // audio != null
                    } // for size
                } else {
                    // Without a bound audio service no playback state is known, so only stale
                    // cached flags are corrected.
                    size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // If an outside action cancelled this task, stop now
                        if (isCancelled()) break;

                        audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            audioUri = audio.uri;
                            if (activity.cacheService.isKnown(audioUri)) { // tracker knows about state
                                item = activity.cacheService.getItem(audioUri);
                                if (item.cached) { // cache tracker indicates audio track has been cached
                                    if (!cacheValid || activity.cacheService == null || audioUri == null ||
                                            audioUri.length() <= 0 || !new File(activity.cacheService.getPath(
                                            audioUri)).exists()) {
                                        // No cached file on disk, so mark the track as not cached
                                        activity.cacheService.setCached(audioUri, false);
                                        somethingChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(somethingChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result produced by doInBackground is unboxed here.
            boolean somethingChanged = ((Boolean) result).booleanValue();

            // Only the cache states of the tracks can have changed
            if (!isCancelled()) {
                if (somethingChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } // something changed
            } // isCancelled
        } // onPostExecute

        @Override
        protected final void onCancelled() {
            // No-op
        }
    } // CacheSyncTask

    /**
     * List row tap: plays the tapped track through playTrack; negative positions, which
     * RecyclerView uses for rows no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
		if(position < 0) {
			return;
		}

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a track. Each entry uses its action as the group id and the
     * track position as the item id, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audio = playlist.getItem(position);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                // The track-info entry is only offered when the item exists, since showing info
                // needs the AudioItem.
                menu.add(INTERNAL_INFO_AUDIO_ITEM, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is only offered on devices with a phone radio; notification and alarm need
            // only their enabled flags.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331039_activity_title);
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
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false; // top level activity
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return point from the system write-settings screen. If the permission is now granted the
     * stored ringtone request resumes; otherwise it is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both pending values are required, since the request code picks the sound type
                // and the second value holds the track index.
                if (pendingRequestCode != -1 && pendingRationaleCode != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRationaleCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingRationaleCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons by view id; calls before the service is bound are ignored
     * for play, pause and stop.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this activity's playlist and resumes from its
                    // current index rather than from track 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent action = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        // A playlist with no current track gives -1 here, which is sent to the
                        // service unchanged.
                        startIndex = playlist.getCurrentIndex();
                    }
                    action.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", startIndex);
                    action.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                    startService(action);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent action = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(action);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent action = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(action);
                }
            } else if (viewId == R.id.prev) {
                // With playback on this playlist the service moves to the previous track;
                // otherwise only the highlighted track in the list changes, without playing.
                if (isPlaylistActive()) {
                    Intent action = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(action);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent action = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(action);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle and shows a toast with
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        } // view not null
    }

    /**
     * Called for track selected from context menu (Ringtone, Notification, Alarm, Cache, etc.)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // action stays null unless a case builds an intent; the share case relies on that to
        // decide whether to launch anything.
        Intent action = null;
        // The item id carries the track position set in onCreateItemContextMenu. -1 means there
        // is no valid position.
        int index = item.getItemId();
        // The item id carries the track position set in onCreateItemContextMenu; a -1 id goes to
        // the base class unhandled.
        if (index == -1) { // invalid position in click item
            return super.onContextItemSelected(item);
        } else {
            // The group id selects the action; unrecognised groups fall through to the base class.
            switch (item.getGroupId()) {
                // Setting a sound first needs write-settings access: if held, the storage
                // permission step follows at once; if not, the user is sent to the system screen
                // and the request resumes in onActivityResult.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(READ_EXTERNAL_STORAGE_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(READ_EXTERNAL_STORAGE_REQUEST_CODE, index);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(READ_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(READ_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE, index);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(READ_EXTERNAL_STORAGE_ALARM_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(READ_EXTERNAL_STORAGE_ALARM_REQUEST_CODE, index);
                        }
                        return true;
                    }
                    break;
                // Starts caching a track with autoplay, either directly on the bound cache service
                // or, when unbound, through a DOWNLOAD intent to the service. Live streams and
                // non-cacheable items are skipped.
                case CONTEXT_MENU_CACHE_ADD:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Update directly with existing instance
                                cacheService.download(audio.uri, false, true);
                            } else {
                                Intent download = new Intent(
                                        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audio.uri);
                                download.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as caching with play, but with autoplay off in both the direct call and the
                // intent.
                case CONTEXT_MENU_CACHE_ADD_NO_PLAY:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Update directly with existing instance
                                cacheService.download(audio.uri, false, false);
                            } else {
                                Intent download = new Intent(
                                        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audio.uri);
                                download.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Cancelling a download only works through a bound cache service; without one this
                // item does nothing.
                case CONTEXT_MENU_CACHE_REMOVE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            cacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;
                // Deletes the cached file directly when the service is bound, otherwise through a
                // DELETE intent; the item need not be cacheable.
                case CONTEXT_MENU_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            if (cacheService != null) {
                                // Update directly with existing instance
                                cacheService.deleteCachedFile(audio.uri);
                            } else {
                                Intent download = new Intent(
                                        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audio.uri);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Play-now and the internal play entry share the same path as tapping a row.
                case CONTEXT_MENU_PLAY_NOW:
                    // Fall through
                case INTERNAL_PLAY_AUDIO_ITEM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only on the track the service is currently playing from
                    // this playlist; for other tracks the item falls through and returns true
                    // without doing anything.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        action = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(action);
                        return true;
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        action = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(action);
                        return true;
                    }
                    break;
                // Resets a track's saved position. For the current track the service also seeks to
                // 0. For any other track only the cache service's stored progress is zeroed, which
                // needs a bound cache service. The list is redrawn only if something was reset.
                case CONTEXT_MENU_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Shares a line describing the chosen track; if building it gives an empty string
                // the app-name text is used instead.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(index);
                            if (audio != null) {
                                String sharedString = buildListeningText(audio);
                                // buildListeningText wraps its text in the listening_to string, so
                                // this fallback only applies if that formatted string itself is
                                // empty.
                                if (sharedString.length() == 0) {
                                    sharedString = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeIndex));
                                }
                                action = new Intent(Intent.ACTION_SEND);
                                action.setType("text/plain");
                                action.putExtra(Intent.EXTRA_TEXT, sharedString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (action != null) {
                            startActivity(action);
                            return true;
                        }
                    }
                    break;
                // Track info starts with the progress dialog; onPrepareDialog then picks a lookup
                // for pendingItem and later replaces it with the info dialog.
                case INTERNAL_INFO_AUDIO_ITEM:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            audio.type.isLiveStream();
                            pendingItem = audio;
                            showDialog(INFO_REMOTE_DIALOG);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Sets up the player bar, list and toolbar. It restores the saved info-dialog and status state
     * and picks the playlist source. If the playlist can be expanded and no manager action is
     * running, a load is requested. If it cannot, a local playlist is built at once. If the
     * manager is busy, its pending broadcast is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio331039_activity_title);

        // Set our custom layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls are inflated into the stub; NO_ID keeps the stub's own id on the
        // inflated view so later lookups by the controls' id still work.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup play/pause buttons as either or
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
            // their visibility often.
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

        // Hook up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several other methods, so the
        // layout must contain the recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex starts at -1 and is filled once from the app id; AppInfo uses it when
        // building the app-name share text.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppId(this);
        }
        boolean hasInfo = false;
        if (savedInstanceState != null) {
            // hasInfo records whether an info dialog or a pending lookup was open, which forces a
            // fresh playlist load below instead of a cached one.
            showingTrackInfo = hasInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState, including the
            // odd-looking one for lastBadHtml.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored at once so a rotation does not blank it while waiting for
            // service broadcasts.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Autoplay of track 0 is armed only on a fresh start; recreations after rotation leave
        // playback as it is.
        refreshPending = (savedInstanceState == null) ? true : false;

        // With a manager action already running, starting another would duplicate work, so this
        // activity waits for its broadcast instead.
        if (!Audio331039_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio331039_track_types,
                    R.array.Audio331039_track_files);
            if (playlistExpandable) {
                // An expandable playlist gets a refresh action in the toolbar.
                needRefreshAction = true;

                // Use cache only if we don't have an info box open, otherwise refresh
                long cacheTimeMillis = 86400000L; // one day (24*60*60*1000)
                // A saved playlist up to one day old (86400000 ms) is accepted normally; with an
                // info dialog open the age limit is 0, forcing a fresh result.
                if (!showingTrackInfo && !hasInfo) {
                    // use cache if present
                } else {
                    cacheTimeMillis = 0;
                }
                loadPlaylist(cacheTimeMillis);
            } else {
                // Use only local tracks as the list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built directly from the resource arrays, using the
                // user's saved shuffle and repeat modes, and shown without any service round trip.
                expander.path =
                        "Audio331039/playlist_810944_633959_331039";
                Playlist.PlaylistExpander resources = expander
                        .withResources(this, R.array.Audio331039_track_files,
                                R.array.Audio331039_track_titles,
                                R.array.Audio331039_track_descriptions,
                                R.array.Audio331039_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.className = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else { // async action ongoing
            // On a first start during a running manager action the expandable flags are still
            // computed, so the refresh action appears.
            if (savedInstanceState == null) { // first start
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio331039_track_types,
                        R.array.Audio331039_track_files);
            }
            // Progress is shown only for an expansion in flight, not for a load or save.
            if (Audio331039_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adParentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adParentLayout);

        // The current display rotation is captured once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the foreground colour from the toolbar theme rather
        // than from a palette swatch.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info and progress dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // INFO_INTERNAL_DIALOG is the track-info box whose content is filled in onPrepareDialog;
        // INFO_REMOTE_DIALOG is the indeterminate progress dialog shown while info is fetched.
        switch (id) {
            case INFO_INTERNAL_DIALOG:
                // The inflated layout is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(
                                trackInfoView = LayoutInflater
                                        .from(this)
                                        .inflate(R.layout.audio_track_info, null))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dlg,
                                                      int which) {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not reopen the box.
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case INFO_REMOTE_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling the progress dialog cancels the running lookup, forgets the
                        // item and removes the dialog so the next request creates it anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(INFO_REMOTE_DIALOG);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action when enabled, otherwise removed from the
        // inflated menu.
        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Handle refresh action
        if (needRefreshAction) {
            // The refresh item is kept for startProgress and stopProgress; a progress request made
            // before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgress();
            }
        } else {
            // Without a refresh action the field is nulled, so startProgress only records the
            // request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call base class
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adParentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adParentLayout);
    }

    /**
     * Cancels an unfinished track-info lookup and drops the service reference and blink timer;
     * unbinding and receiver removal are left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Options menu handling. Share, stop, go-to-track and refresh always count as handled. Repeat
     * items count only with a playlist. Shuffle items leave handled false, so after changing the
     * mode they are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Determine if "share" item refers to station title or selected item
                String listeningTo = "";
                if (audioService != null && (audioService.hasTrack())) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + ' ';
                        }
                        listeningTo = listeningTo + audio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the shared text describes the highlighted playlist
                    // item instead.
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                // An empty result falls back to the app name inside the listening_to text.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);
                handled = true;
                break;
            // Stop is sent to the service only when it is bound, yet the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent action = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(action);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list scroll and playback state first, then asks the manager for a
            // fresh expansion, which also starts the progress indicator.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        } // items

        // Items this method did not handle go to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Playback state and scroll position are saved on every pause so a later refreshList can
     * scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info box from the saved trackInfo fields or, for the progress dialog, starts the
     * lookup of pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_INTERNAL_DIALOG) {
            // The box is only filled while info is meant to be shown and its view exists; a dialog
            // restored after showingTrackInfo was cleared keeps its old content.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = ((TextView) trackInfoView
                    .findViewById(R.id.title_text));
            if (titleText != null) {
                // An empty or null title shows the no-title string instead of a blank line.
                titleText
                        .setText((trackInfoTitle != null && trackInfoTitle
                                .length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field (artist, album, year, stream details, description) shows its
            // heading, divider and text only when non-empty; otherwise all three are gone so no
            // empty section appears.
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
            TextView shoutcastText = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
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
            TextView descriptionText = ((TextView) trackInfoView.findViewById(R.id.description_text));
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

                    // Restore the scroll position before this dialog shows
                    final ScrollView scrollView = ((ScrollView) trackInfoView
                            .findViewById(R.id.scrollview));
                    // The scroll is posted so it runs after the dialog lays out its text;
                    // scrolling earlier would be clamped to the old content height.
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
        } else if (id == INFO_REMOTE_DIALOG) {
            // Starts the right lookup for the pending item: stream metadata for live streams,
            // asset or remote metadata for other tracks. Each path stores its task in infoTask so
            // cancel and onDestroy can stop it.
            final AudioItem audio = pendingItem;
            if (audio != null) {
                if (audio.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml (or a null URI) skips the
                    // download and shows the item's own info with empty metadata at once.
                    if (!isNewBadHtml(audio.uri)) {
                        showTrackInfo(audio, TrackMetadata.empty());
                    } else {
                        pendingItem = audio;
                        // Read the stream's metadata in the background
                        Downloader task = new Downloader(new Audio331039_16(this, audio));
                        // The task is stored before execute so the progress dialog's cancel
                        // listener can reach it.
                        infoTask = task;
                        task.execute(new String[]{audio.uri});
                    }
                } else {
                    // pendingItem stays set while the task runs so a rotation saves it and
                    // onCreate knows a lookup was in progress.
                    pendingItem = audio;
                    Audio331039_17 listener = new Audio331039_17(this, audio);

                    // Read from the asset file
                    if (audio.isAsset()) {
                        // Asset tracks are read from the app's assets; the file descriptor is
                        // opened here on the main thread and the task reads its metadata.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            // The asset may sit in the playlist's folder
                            String audioUri = audio.uri;
                            // A playlist folder, when set and non-empty, prefixes the asset name,
                            // e.g. folder "songs" and URI "a.mp3" open "songs/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                audioUri = folder + "/" + audioUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the request is dropped and the progress dialog removed; the
                            // dialog still opens, with the item's own title and description.
                            // The removal is posted because this runs while the dialog is being
                            // prepared.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio331039_18(this, audio));
                            }
                        }
                    } else {
                        // Get all info from the remote URI
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        // Any other track gets its metadata from its URI through a RemoteInfoTask
                        // fed the same listener.
                        infoTask = task;
                        task.execute(new String[]{audio.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed right after it is prepared and the failure is told.
                if (handler != null) {
                    handler.post(new Audio331039_19(this));
                }
            } // audio item not null
        }
    }

    /**
     * Called before a menu is shown to show the current status values for shuffle/repeat mode
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the saved shuffle mode and the saved repeat mode;
        // OFF is the default id when the mode is neither ONE_TRACK nor ALL_TRACKS.
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        if (submenu != null) {
            SubMenu menu2 = submenu.getSubMenu();
            if (menu2 != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = menu2.findItem(R.id.shuffle_mode_off);
                } else {
                    item = menu2.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null) {
            SubMenu menu2 = submenu.getSubMenu();
            if (menu2 != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem item;
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = menu2.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. On grant the stored track index is set as the
     * sound type matching the request code; in every case the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRationaleCode holds the track index stored by
                    // setRingtoneWithPermission, not a rationale code.
                    setTrackAsSound(pendingRationaleCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case READ_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRationaleCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case READ_EXTERNAL_STORAGE_ALARM_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRationaleCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRationaleCode = -1;
    }

    /**
     * Returning to an expandable list re-checks the manager's last status: EXPANDED triggers a
     * fresh expansion, SAVED reloads the saved file with the one-day limit, and any other status
     * leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331039_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long cacheTimeMillis = 86400000L; // one day (24*60*60*1000)
                loadPlaylist(cacheTimeMillis);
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
     * retainingInstance is set for configuration changes and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, progress flags and title so onCreate can rebuild them after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the box is showing; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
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

        // A progress request still waiting for the menu item survives recreation and is applied in
        // onCreateOptionsMenu.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless bound or already binding, registers
     * the receivers that are not yet registered, and refreshes the seek bar, which stays disabled
     * until the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sortMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while a bind is still pending; onStop
        // resets it only when the bind had completed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            // The default category is added to each filter, so broadcasts must carry it, or no
            // category, to reach these receivers.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds the service and unregisters all receivers. View references are dropped and progress
     * stopped so they are looked up afresh on restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio331039_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        // Nulling trackTitleView and seekBar makes later updates fetch the current views instead
        // of reusing ones from before the stop.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A -1 background means no swatch colour, so the player bar keeps its layout background;
        // the foreground is still applied, with -1 meaning derive it from the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // Set player background color
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies custom colors based on active theme
     */
    private void applyThemeColors(int fgColor) {
        // Sets accentColor from the given foreground colour or, for -1, the toolbar theme's text
        // colour. iconColor becomes the theme's inactive variant of it. Play, pause, prev, next
        // and the time texts use the accent, while shuffle and repeat start with the inactive
        // colour.
        if (fgColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                fgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = fgColor;
            }
        } else {
            accentColor = fgColor;
        }
        iconColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // Set player button colors
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set track title color
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        // Set time_current color
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        // Set prev/next button colors
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set shuffle/repeat colors
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set time_total color
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Sets the requested file as the current track ringtone, alarm or notification
     */
    private void setTrackAsSound(int clickedAudioIndex, int type) {

        // Verify external storage so user knows why item isn't on ringtone list
        String media = Environment.MEDIA_MOUNTED;
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // that could not be set.
        if (media.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audio = null;
                // An out-of-range index leaves audio null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(clickedAudioIndex)) {
                    audio = playlist.getItem(clickedAudioIndex);
                }
                if (audio != null) {
                    // Live streams cannot become sounds, and ringtones are refused on devices
                    // without a phone radio; only other tracks go to SetRingtoneService.
                    if (audio.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder for locating asset
                        // files, and the RingtoneManager type constant.
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", audio);
                        ringtoneService.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else { // no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets TextView with the total time of the current item
     */
    private void setTotalTimeText(String text) {
        // The view is looked up once and cached; if the layout lacks it the text is silently
        // dropped.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Plays the item at the specified index
     */
    private void playTrack(int startIndex) {
        // Marks the track current, then, if the adapter has an item at that index and the service
        // is known, gives the service this playlist and sends a play intent for the index. The
        // bind call covers the case where the service reference survives but the binding does not.
        if (playlist != null) {
            playlist.setCurrentIndex(startIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item is only a presence check; a missing adapter or item means nothing is
        // sent to the service.
        AudioItem startItem = adapter != null ? ((AudioItem) adapter.getItem(startIndex)) : null;
        if (startItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Autoplay is turned off and the start position zeroed so the explicit play intent
                // alone decides what starts.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent action = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                action.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", startIndex);
                startService(action);
                // Nulling the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null; // get new one after bind
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(action, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // When already bound, the seek bar is refreshed at once; otherwise the bind's
                    // onServiceConnected does it.
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Sets TextView with the current time of the current item
     */
    private void setCurrentTimeText(String text) {
        // Cached like the total-time view; blinker also uses this field, so it only blinks after
        // the first call here.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * @return The event tracker's event name
     */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Sets the track title text and remembers it as status text
     */
    private void setTrackTitle(String nowPlaying) {
        // Update status text for later rotations
        statusText = nowPlaying;
        // statusText is updated even when the view is missing, so the title survives in saved
        // state.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlaying);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from its resources
     */
    private void expandPlaylist() {
        // The manager reads the base playlist through the static setCurrentPlaylist. The intent carries
        // only resource ids, the file name and the save flag. Progress starts here, and stops on
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent expand = new Intent(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio331039_PlaylistManager.class);

        // Set the internal playlist here so PlaylistManager can get it
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The base playlist is built like the local one in onCreate, with the user's modes, and
        // published through the manager's static field before the intent is sent.
        expander.path =
                "Audio331039/playlist_810944_633959_331039";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio331039_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets the resource array ids and the file name rather than track data, plus a
        // flag asking it to save the expanded result.
        expand.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio331039_track_files);
        expand.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio331039_track_titles);
        expand.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio331039_track_descriptions);
        expand.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio331039_track_types);
        expand.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331039_playlist.json");
        expand.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Progress starts right after the request; a PLAYLIST_EXPANDED broadcast or an
        // ERROR_EXPANDING status ends it.
        startService(expand);

        startProgress();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use. It then scrolls
     * to the saved row and, on a fresh start, may begin playing track 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio331039));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position comes from the activity's private preferences, written by
        // savePlaybackState, not from the shared mode preferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay waits until both playlist and service exist; if the service is not yet bound
        // the flag stays set and onServiceConnected handles it.
        if (refreshPending) {
            if (playlist != null && audioService != null) {
                boolean samePlist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: a stopped service, or one paused on a
                // different list, starts track 0; otherwise playback is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        } // refreshPending
    } // refreshList()

    /**
     * Brings the service's playlist in line with a newly loaded one, keeping the current track
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the service a newly loaded playlist. If the service's list is not equal to it but
        // is the same playlist, the current track is carried over into the new object. If the
        // service has another playlist altogether, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Callers assign the new playlist to the field before calling, so this compares
                // the service's list with the new one.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise the playing item is searched in the new list,
                    // first as an item, then by URI.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audio = audioService.getCurrentItem();
                        if (audio != null) {
                            index = newPlaylist.indexOf(audio);
                            if (index == -1) { // try again, using the item's path
                                index = newPlaylist.indexOfUri(audio.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new object takes the service's playback state so the list shows the same
                // status as before.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset each time the service gets a new playlist object, as everywhere
            // else setPlaylist is called in this class.
            audioService.startPosition = 0;
        }
    }

    /**
     * Named shared preferences holding the shuffle and repeat modes, shared by every screen that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, OFF if unset. valueOf either returns a constant or throws for
     * an unknown stored name, so the fallback chain below only runs when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Reads the saved shuffle mode the same way, SEQUENTIAL if unset, with the same fallback
     * chain.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Sets the current shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        // Switching to shuffle reshuffles the activity's list each time; switching to sequential
        // only changes the flag.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the activity's, or
            // there is no activity list, so a shared object is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously so the mode is stored before the toast shows.
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Sequential shows the plain shuffle icon in the inactive colour; shuffle keeps the current
     * drawable and tints it with the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        } // shuffleIcon not null
    }

    /**
     * The new mode goes to the service, the activity's playlist, the icon and the preferences, in
     * that order, then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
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
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable, with OFF in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        } // repeatIcon not null
    }

    /**
     * Stores the first fully visible row, with -1 for none mapped to 0. With a playlist it also
     * stores the playback state name and current track index. Nothing is saved if the layout
     * manager is missing.
     */
    private void savePlaybackState() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(
                            "listIndex",
                            position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        } // layoutManager != null
    }

    /**
     * True only when the service is known and its playlist is equivalent to this one; most
     * playback controls and broadcasts are gated on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if it is no older than
     * maxPlaylistMillis; the result arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxPlaylistMillis) {
        Intent load = new Intent(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.action.LOAD",
                null, this, Audio331039_PlaylistManager.class);
        load.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331039_playlist.json");
        load.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistMillis);
        startService(load);
    }

    /**
     * Write-settings access is a special permission from Android 6.0 (API 23) onward; earlier
     * versions grant it with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen.
     * Decline, cancel or any button other than OK clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int rationaleCode) {
        pendingRequestCode = requestCode;
        pendingRationaleCode = rationaleCode;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The system screen is opened for this app's package so the user
                                // lands on its own toggle; the result comes back through
                                // onActivityResult.
                                intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRationaleCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRationaleCode = -1;
                    }
                });
    }

    /**
     * A device without a TelephonyManager is treated as having a phone radio; otherwise
     * PHONE_TYPE_NONE means no radio.
     */
    private boolean hasPhoneRadio() {
        boolean phoneService;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            phoneService = true;
        } else {
            phoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneService;
    }

    /**
     * progressActive means the request is waiting for the menu item: it is set when the refresh
     * item is missing and cleared once the action view is expanded.
     */
    private void startProgress() {
        // Show the progress indicator on the refresh action, or remember to show it later
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the action view if present and clears any waiting request.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Updates the seek bar with item duration
     */
    private void updateSeekBar() {
        // Re-reads the seek bar on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are enabled only while the service plays this playlist; otherwise the bar
            // is disabled and the buttons keep their current state.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Duration and position are in the service's units, matching the seek bar's
                    // max and the formatter.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view has been
                    // dropped, as after onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter
                                .format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter
                                .format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second position polling; each call while playing posts
                        // another runnable to the seek bar's queue.
                        seekBar.postDelayed(progressRunnable, 1000); // In one sec
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call; only user drags seek,
                // and only when this playlist is active, while the time text follows the drag in
                // any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                        // no-op
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                        // no-op
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            // Update the currently-visible text
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Buttons follow the service's live playing state whenever the controls are
                // enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            } else { // display greyed out controls if service unbound
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static field and asks it to save it
     * under the playlist file name; a PLAYLIST_SAVED or ERROR broadcast reports the result.
     */
    private void savePlaylist() {
        Intent save = new Intent(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331039.PlaylistManager.action.SAVE",
                null, this, Audio331039_PlaylistManager.class);
        save.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331039_playlist.json");
        Audio331039_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and this playlist is active; e.g. the service playing
        // another list leaves play visible here.
        boolean samePlist = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (samePlist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (samePlist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml, e.g. lastBadHtml "a" and URI "b"
     * gives true, so a download is started.
     */
    private boolean isNewBadHtml(String info) {
        return info != null && !info.equals(lastBadHtml);
    }

    /**
     * Receives a finished lookup: clears the pending task and item, then on the main thread
     * removes the progress dialog, fills the trackInfo fields and opens the info box.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting lets this be called from a background task and puts the dialog swap after
            // the current dialog preparation.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(INFO_REMOTE_DIALOG);
                    String trackTitle;
                    String shoutcastText;
                    // Without metadata the info shows the item's own title and no stream details.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String divider = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after a blank line,
                        // e.g. "Station" and "Song" give "Station", an empty line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + divider + divider + metadata.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        // The stream block lists online or offline status (status 0 means
                        // offline), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        shoutcastText = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + divider +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + divider +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + divider +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + divider +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are cleared because this path has no such data; the
                    // description comes from the item and scrolling restarts at the top.
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_INTERNAL_DIALOG);
                    isNewBadHtml(audioItem.uri);
                } // run()
            });
        } // handler not null
    } // showTrackInfo()

    /**
     * The steps the track-info helpers (Audio331039_16 to _19) take on this screen:
     * resetTrackInfo forgets the finished lookup, scrollTrackInfoToTop opens the info at its
     * top.
     */
    void resetTrackInfo() {
        // Package-visible so the lookup helpers can drop the finished task and item without
        // touching the dialogs.
        infoTask = null;
        pendingItem = null;
    }

    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the share text. Without a title it uses the URI, if any. With a title it appends
     * whichever of artist, album and year exist in parentheses, comma-separated, and for remote
     * items the URI after a space. For example, title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". The result is placed in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String playlistItemText = "";
        if (audioItem != null) {
            String containerText = audioItem.title;
            if (containerText == null || containerText.length() <= 0) {
                String itemTitle = audioItem.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    playlistItemText = audioItem.uri;
                }
            } else { // has title
                String itemAuthor = audioItem.artist;
                String albumTitle = audioItem.album;
                String trackDate = audioItem.year;

                boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasDate = trackDate != null && trackDate.length() > 0;

                if (hasAuthor || hasAlbum || hasDate) {
                    containerText += " (";
                    if (hasAuthor) {
                        containerText += itemAuthor;
                        if (hasAlbum) {
                            containerText += ", " + albumTitle;
                            if (hasDate) {
                                containerText += ", " + trackDate;
                            }
                        } else if (hasDate) {
                            containerText += ", " + trackDate;
                        }
                    } else if (hasAlbum) {
                        containerText += albumTitle;
                        if (hasDate) {
                            containerText += ", " + trackDate;
                        }
                    } else if (hasDate) {
                        containerText += trackDate;
                    }
                    containerText += ")";
                }
                if (audioItem.isRemote()) {
                    if (containerText.length() > 0) {
                        containerText += ' '; // add space between text and URI
                    }
                    containerText += audioItem.uri;

                }
                playlistItemText = containerText;
            }
        }
        return getString(R.string.listening_to, playlistItemText);
    }

    /**
     * Stores the request, then checks the storage permission. If missing, it asks, first showing
     * an explanation when the system suggests one. If granted, it sets the sound at once for the
     * type picked by the request code and clears the pending pair.
     */
    private void setRingtoneWithPermission(int requestCode, int rationaleCode) {
        pendingRequestCode = requestCode;
        pendingRationaleCode = rationaleCode;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the result is handled in onRequestPermissionsResult()
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The explanation's OK button requests with the stored
                                        // pendingRequestCode, so onRequestPermissionsResult can
                                        // tell which sound type was meant.
                                        ActivityCompat.requestPermissions(Audio331039.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRationaleCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRationaleCode = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The request codes 1, 2 and 3 select ringtone, notification and alarm; any other
                // code sets nothing but still clears the pending pair.
                case READ_EXTERNAL_STORAGE_REQUEST_CODE:
                    setTrackAsSound(rationaleCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case READ_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE:
                    setTrackAsSound(rationaleCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case READ_EXTERNAL_STORAGE_ALARM_REQUEST_CODE:
                    setTrackAsSound(rationaleCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRationaleCode = -1;
        } // Manifest.permission.WRITE_EXTERNAL_STORAGE permission not granted
    } // setRingtoneWithPermission()

    /**
     * Shows a confirmation dialog with the given message
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons; it tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows a status message in a small toast
     */
    private void showToast(String statusText) {
        // One Toast is reused so rapid mode changes replace the visible message instead of
        // queueing several toasts.
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Dialog identifiers
     */
    private static final int INFO_INTERNAL_DIALOG = 2;
    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; they only need to be
     * distinct from each other.
     */
    private static final int INFO_REMOTE_DIALOG = 3;

    /**
     * Context menu identifiers
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * These values are context-menu group ids identifying the action, while the item id carries
     * the track position; they must stay distinct from one another.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int INTERNAL_INFO_AUDIO_ITEM = 6;
    private static final int CONTEXT_MENU_CACHE_ADD = 11;
    private static final int CONTEXT_MENU_CACHE_ADD_NO_PLAY = 12;
    private static final int CONTEXT_MENU_CACHE_REMOVE = 13;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int INTERNAL_PLAY_AUDIO_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Permission request codes for setting the Ringtone, Notification and Alarm sounds
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    /**
     * Permission request codes passed to requestPermissions and switched on in
     * onRequestPermissionsResult and setRingtoneWithPermission; 50 tags the write-settings screen
     * in onActivityResult.
     */
    private static final int READ_EXTERNAL_STORAGE_NOTIFICATION_REQUEST_CODE = 2;
    private static final int READ_EXTERNAL_STORAGE_ALARM_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Feature flags: the three sound options appear in the context menu, while share entries are
     * hidden unless shareEnabled is set.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;

    /**
     * True if Share menu is to be shown
     */
    private boolean shareMenuShown = false;

    /**
     * Displays toast messages during various actions
     */
    private Toast toast = null;

    /**
     * Captured rotation from OS
     */
    private int rotation = -1;
}
