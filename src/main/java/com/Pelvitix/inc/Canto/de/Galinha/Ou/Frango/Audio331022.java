/*
 * Shows one playlist as a scrolling list and controls its playback through a bound AudioService,
 * with per-track download state taken from an AudioCacheService once one is connected. The list
 * comes from one of two places. If it cannot be expanded, it is built straight from resource
 * arrays. Otherwise a playlist manager service loads, expands and saves it as a JSON file, and
 * PlaylistManagerReceiver takes in the results. Playback changes arrive as broadcasts to
 * AudioServiceReceiver, which moves the seek bar, title, time text and play or pause buttons.
 * currentPlaylist and audioService are the state nearly every method shares, and either can be
 * null while the service binds or the list loads. Per-track actions come from a context menu whose
 * group id picks the action, and the shuffle and repeat modes are stored in shared preferences.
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

public class Audio331022 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the string "material".
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    private static boolean firstRun = true;

    /**
     * -1 means the id has not been looked up yet. onCreate fills it from AppInfo.getAppId, and the
     * share messages use it to get the app name.
     */
    int appId = -1;
    /**
     * Together with pendingTrackIndex, holds a ringtone request while the write-settings or
     * storage permission flow is in progress, and -1 in either means nothing is pending.
     * pendingType holds the context-menu group (1, 2 or 3), not the type value later passed to
     * setRingtone.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reset in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so quick mode changes update one toast's
     * text instead of building a new toast each time.
     */
    private Toast toast = null;

    /**
     * Last non -1 background passed to onToolbarSwatchReady; it paints the music controls bar.
     */
    private int toolbarBackground;
    /**
     * Both colors start as the same translucent white and are replaced in onCreate by
     * applyToolbarColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle. It is saved and restored across recreation and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Set by playerConnection once the service is connected and cleared on disconnect or in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call in onStart or playTrack until onStop, so a second onStart
     * does not issue a second bind while one is in flight.
     */
    private boolean serviceBinding = false;

    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInOptions = false;
    /**
     * Flipped on every blinker tick; its value decides whether the next tick shows or hides the
     * current time.
     */
    private boolean blinkVisible = false;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created with the activity on the main thread, so runnables posted to it, including those
     * from showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * True when the track arrays need the playlist manager to expand them. It decides between the
     * load/save path and building the list directly, and it gates saving in onStop and re-syncing
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a launch without saved state; it asks for track 0 to be started once, by
     * onServiceConnected or refreshList.
     */
    private boolean scrollToCurrent;
    /**
     * Set when the activity hands over state for a configuration change and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoadTask cacheLoader;
    private CacheSyncTask syncTask;

    private MenuItem refreshItem;
    /**
     * True while the track info dialog (id 2) is meant to be up. It gates filling that dialog and
     * capturing its scroll position, and it is cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private boolean showRefreshProgress;
    private boolean needRefresh;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and applied after the
     * dialog is filled.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * Volatile because it can be written and read on different threads. isNewHtml compares urls
     * against it to skip a repeat stream lookup.
     */
    volatile String lastBadHtml;
    /**
     * Running metadata lookup for the progress dialog (id 3). It is cancelled by that dialog's
     * cancel handler and by onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so a recreated activity can
     * redo the lookup.
     */
    AudioItem pendingItem;
    /**
     * Display rotation read once in onCreate; -1 until then, or if no display is returned.
     */
    private int rotation = -1;

    private Playlist currentPlaylist;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView, currentTimeView, totalTimeView;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Each tick inverts the flag, so two ticks make one hide-and-show cycle. With no
                // time view yet the flag is left as it is.
                blinkVisible = ! blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Evaluates to "audio_event".
     */
    private static String trackEventName() { return "Audio" .toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return  getString(R.string.Audio331022_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Reconciles the cache service's records for each item of currentPlaylist with the files on
     * disk and, when the audio service is connected, with its live playback state. It returns a
     * Boolean telling onPostExecute whether the list needs redrawing. The activity field must be
     * set before execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio331022 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set once any record is changed; it becomes the task's Boolean result.
            boolean listChanged = false;

            // Without a playlist or a connected cache service there is nothing to check, and the
            // task reports no change.
            if (activity.currentPlaylist == null ||
                    activity.cacheService == null) {
                if (activity.currentPlaylist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return new Boolean(listChanged);
            }

            // When cache auto-delete is off, fileExists stays false below, so every entry marked
            // cached is reset to uncached. For example, one cached item with autoDelete false
            // gives setCached(url, false) and a true result.
            boolean autoDelete = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            AudioItem currentItem = null;

            // With the audio service available the loop also corrects the play states; the else
            // branch below only checks files.
            if (activity.audioService != null) {
                boolean playingThisPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist is playing, the empty item is used for comparison, so
                // isCurrentTrack can only hold for an item that isSameAs AudioItem.empty().
                currentItem = playingThisPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.currentPlaylist.size();

                // The loop checks isCancelled on each pass, so onStop's cancel ends the walk
                // early.
                for (int i = 0; ((i < itemCount) && (! isCancelled())); i++) {
                    AudioItem item = activity.currentPlaylist.getItem(i);

                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.isKnown(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.cached) {
                                boolean fileExists = false;

                                if (autoDelete) {
                                    // The whole null/length test is the ternary's condition, so a
                                    // null or empty url gives false without building a File.
                                    fileExists = (activity.cacheService != null) && (url != null) &&
                                            (url.length() > 0)? new File(activity.cacheService.getPath(url)).exists() :
                                            false;
                                }

                                // A cached entry whose file is gone, or any cached entry when
                                // autoDelete is off, is marked uncached and counts as a change.
                                if (! fileExists) {
                                    activity.cacheService.setCached(url, false);
                                    listChanged = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // A QUEUED item is downloaded when auto-download is on and the item is
                            // cacheable and not a live stream. Because of the else, a queued item
                            // is never reset to STOPPED in the same pass.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && ! item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            }
                            else
                            if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                    (! playingThisPlaylist || ! isCurrentTrack)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves the
                        // record unchanged.
                        if (playingThisPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(url, activity.audioService.isStreaming()?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                listChanged = true;
                            }
                            else
                            if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without the audio service only the file check runs, and play states are left
                // alone.
                int itemCount = activity.currentPlaylist.size();

                for (int i = 0; ((i < itemCount) && (! isCancelled())); i++) {
                    AudioItem item = activity.currentPlaylist.getItem(i);

                    if (item != null) {
                        String url = item.uri;

                        if (activity.cacheService.isKnown(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.cached) {
                                boolean fileExists = false;

                                if (autoDelete) {
                                    fileExists = (activity.cacheService != null) && (url != null) &&
                                            (url.length() > 0)? new File(activity.cacheService.getPath(url)).exists() :
                                            false;
                                }
                                if (! fileExists) {
                                    activity.cacheService.setCached(url, false);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean built in doInBackground.
            Boolean listChanged = (Boolean)result;

            // Runs on the UI thread. It redraws the whole list only when something changed and the
            // task was not cancelled in the meantime.
            if ((! isCancelled()) && listChanged.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Connection for the player service. On connect it stores the service, syncs the seek bar and
     * blinker to its state, reconciles the playlists, and may start track 0 on a fresh launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and get() on it gives the
            // AudioService instance.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused when the screen binds gets the blinking time
            // display straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();

                // A service with no list, or an empty one, gets this screen's list, with start
                // position 0 and autoplay off, so nothing starts playing by itself.
                if ((playlist == null) || (playlist.size() == 0)) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                if (currentPlaylist.isSameAs(playlist)) {
                    // The screen adopts the service's own list object, so currentPlaylist and the
                    // service share one instance and the adapter shows the service's current index
                    // and states.
                    currentPlaylist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // scrollToCurrent is true only on a fresh launch, when icicle is null. Whichever
                // of this callback and refreshList first has both a playlist and a bound service
                // decides whether to start track 0, under the same rule. That one clears the flag,
                // so the decision happens once.
                if (scrollToCurrent) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && (! currentPlaylist.isSameAs(audioService.getPlaylist())))) {
                        playTrack(0);
                    }
                    scrollToCurrent = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. When connected, the service is told to queue a save under
     * a file name tied to this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueSave("Audio331022_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache loader reference is dropped together with the service.
            cacheLoader = null;
        }
    };

    // Hands the given playlist to the audio service, keeping the running track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without both a service and a list.
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();

            // A service with no list skips reconciliation and just gets the new one at the end.
            if (serviceList != null) {
                Playlist.prepare();

                // isEqualTo compares the service's list with currentPlaylist, not with the
                // parameter; callers pass currentPlaylist itself. When they are equal only the
                // playback state is copied.
                if (! serviceList.isEqualTo(currentPlaylist)) {
                    // A service playing an unrelated playlist is left untouched: the method
                    // returns before the list is handed over.
                    if (! serviceList.isSameAs(playlist)) {
                        return;
                    }

                    // The running index comes from the service's list. If that index is -1 or no
                    // longer points at the service's current item, the item is looked up in the
                    // new list, first as an object and then by uri. For example, with index 3 in
                    // the old list and the playing item at 5 in the new one, indexOf gives 5.
                    int runningIndex = serviceList.getCurrentIndex();

                    if ((runningIndex == -1) ||
                            (! AudioItem.areSame(serviceList.getItem(runningIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            runningIndex = playlist.indexOf(currentItem);
                            if (runningIndex == -1) {
                                runningIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            runningIndex = -1;
                        }
                    }

                    // An index not found in the new list (-1) leaves the new list's own current
                    // index as it is.
                    if (playlist.isValidIndex(runningIndex)) {
                        playlist.setCurrentIndex(runningIndex);
                    }
                }

                // The new list takes on the service's playback state, so the adapter shows the
                // right play or pause marks.
                playlist.playbackState = audioService.getState();
            }

            // After reconciling, the service always takes the given list, with a start position of
            // 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces
     * currentPlaylist and is passed on to the service and the adapter, a missing saved list starts
     * an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before currentPlaylist is replaced, by comparing the service's list with
                // the old one.
                boolean restartLater = false;

                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    restartLater = true;
                }

                // The current modes are captured first and written over the loaded list's own
                // modes, so a load never changes shuffle or repeat.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist playlist = Audio331022_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is sent back to the manager to be saved; the expanded branch
                    // below has no such call, because expandPlaylist asks for the save itself.
                    savePlaylistFile();

                    // When the service had no list or was on this one, it is handed the new list
                    // again, with a start position of 0.
                    if (restartLater) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            }
            else
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement steps as the loaded branch, except for the save; the animation
                // is then stopped even if no playlist came back.
                boolean restartLater = false;

                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    restartLater = true;
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist playlist = Audio331022_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartLater) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else
            if (! "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only the ERROR action reaches here. The STATUS extra must hold a PlaylistStatus
                // name, because valueOf throws on any other string.
                String statusString = intent.getStringExtra(
                        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only ERROR_EXPANDING has an effect, ending the refresh animation that
                    // expandPlaylist started.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the playback controls from the audio service's broadcasts. Every broadcast is
     * dropped unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra must be a PlaybackState name; Enum.valueOf throws on null or an
            // unknown name.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing means a new track: it shows the service's now-playing text, shows
                    // the pause button, stops the blink and resets the bar and the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop nulls seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track text, which is
                        // kept.
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so each row's play mark follows the
                // service. recyclerView is set in onCreate and is used here without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and the time text move only when the seek bar is attached; a missing
                // position extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. Real text arriving while the service is
                // stopped shows blank instead, unless the title already reads no_track.
                String nowPlaying = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");

                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else
            if (! "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, and its message replaces the track
                // title.
                String errorString = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");

                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id is the track position, and the group id selects the action, as set in
        // onCreateItemContextMenu. A group listed here that then fails its checks still reaches the
        // return true below, which consumes the selection.
        int id = menuItem.getItemId();

        if (id != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Track info: the item is stored in pendingItem and the progress dialog (id 3) is
                // shown, and onPrepareDialog then starts the lookup.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. When
                // writing system settings is allowed they go to the storage-permission step;
                // otherwise the user is first asked to grant write-settings, and onActivityResult
                // continues from there.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        }
                        else {
                            requestWriteSettings(1, id);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        }
                        else {
                            requestWriteSettings(2, id);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        }
                        else {
                            requestWriteSettings(3, id);
                        }
                        return true;
                    }
                    break;
                // Share builds a text/plain send intent from describeTrack. It returns true only
                // when an intent was started; a missing item or playlist shows a toast and falls
                // through to the final return true.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(id);

                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                // Download and play: a connected cache service is called with true as its third
                // argument, which matches the AUTOPLAY true extra on the fallback intent that
                // starts the cache service directly.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            trackEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Same as group 11 but without autoplay: false as the third argument, and AUTOPLAY
                // false on the fallback intent.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);

                        if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                // A download can only be cancelled through a connected cache service; there is no
                // intent fallback.
                case 13:
                    if (currentPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = currentPlaylist.getItem(id);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the track at this position.
                case 14:
                case 15:
                    playTrack(id);
                    trackEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop (group 17) act only when the service is playing this list and the
                // chosen row is its current track; they send the service's own action string to
                // it.
                case 16:
                    if ((audioService != null) && (currentPlaylist != null)) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (currentPlaylist != null)) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Rewinds to the start. On the current track of the playing list it seeks to 0 and
                // clears the stored progress; on any other track it only clears the stored
                // progress, which needs the cache service.
                case 18:
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean modified = false;

                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(id), 0);
                            }

                            modified = true;
                        }
                        else
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(id), 0);
                            modified = true;
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            else {
                                Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // An unknown group goes straight to the superclass.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, then gets the
     * playlist ready. An expandable list is loaded through the manager, a fixed one is built from
     * resources, and when the manager is already busy the result is awaited as a broadcast.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Audio331022_activity_title);
        // The controls come from a ViewStub; when the layout has no such stub, the buttons looked
        // up below are simply not found and stay unwired.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated view with the id from its own layout.
            stub.setInflatedId(-1);
            View v = stub.inflate();

            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them; the other buttons only need this activity as click listener.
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

        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looks the app id up only when it has not been set yet.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }
        boolean pendingGetTrack = false;

        // Restores the fields written by onSaveInstanceState; the keys must match those exactly,
        // including "LastBad7Html".
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a track info lookup was under way; it turns off the
            // fast load path below.
            pendingGetTrack = (pendingItem != null);
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showRefreshProgress = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state is allowed to start track 0 once the service and the
        // list are ready.
        scrollToCurrent = (icicle == null);

        // When the manager is idle, an expandable list is asked for from its saved file. A fixed
        // list is built at once from the resource arrays.
        if (! Audio331022_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331022_track_types,
                    R.array.Audio331022_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86400000 (24 × 60 × 60 × 1000), or 0 when track info is showing
                // or being fetched. needRefresh keeps the refresh item in the options menu.
                loadPlaylistFile((! showingTrackInfo && ! pendingGetTrack)? 86400000L : 0L);
            }
            else {
                // A list that cannot be expanded is built directly from the resource arrays, with
                // no service round trip. The path must match the one in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio331022/playlist_810944_633959_331022";
                Playlist.PlaylistExpander configured = expander.withResources(this, R.array.Audio331022_track_files,
                        R.array.Audio331022_track_titles,
                        R.array.Audio331022_track_descriptions,
                        R.array.Audio331022_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.className = getClass().getName();
                currentPlaylist = configured.build();
                refreshList();
            }
        }
        else {
            // The manager is already loading, so no request is sent and the outcome comes through
            // PlaylistManagerReceiver. A fresh launch still works out the expandable and refresh
            // flags, while a restore keeps the saved ones.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331022_track_types,
                        R.array.Audio331022_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio331022_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no toolbar color is known yet, so applyToolbarColors takes the colors from the
        // theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. If permission now
     * exists and a request is pending, it moves on to the storage-permission step; if not, the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop need a connected service and do
     * nothing without one. Prev and next go to the service only while it plays this list, and
     * otherwise move the selection in the list alone.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // The service gets this screen's list, then a play intent for the list's current
                // index, or 0 if there is no list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX",
                                (currentPlaylist != null)? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        trackEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    if (currentPlaylist != null) {
                        // Nothing plays: only the list's selection moves, and the rows are redrawn
                        // to show it.
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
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
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode goes to
                // SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                case R.id.indicator_repeat: {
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
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info view that onPrepareDialog fills. Id 3
     * is an indeterminate progress dialog that starts a lookup each time it is prepared.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return (new AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both ways of closing the info dialog clear showingTrackInfo, so
                                // it is no longer refilled and its scroll position is not saved.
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
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog so it is rebuilt fresh next time. With no task running, the
                        // dialog just closes.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the options menu and shows or removes the share and refresh items from the current
     * flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share shows as an action icon only when shareInOptions is set; otherwise the item is
        // removed.
        if (shareInOptions) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the list can be refreshed. A spinner asked for before
        // the menu existed (showRefreshProgress) is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
               startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Adds per-track actions. Each item's group id is the action and its item id is the row
     * position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the header falls back to a
                // generic title otherwise.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone type; notification
            // and alarm entries depend only on their flags.
            if (ringtoneEnabled && isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }

    /**
     * Cancels any running lookup, drops the service reference and stops the blinker. The service
     * was already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);
        trackEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Options menu actions. A handled item returns true; any other item, including the shuffle
     * items, which leave handled false after changing the mode, is passed to the superclass and
     * its answer returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item only shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, then rebuilds the list through the manager, which
            // also starts the spinner.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                trackEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
            // The message prefers the service's now-playing text, unless it is empty or no_track,
            // and a remote item's uri is appended after a space. Without a track it describes the
            // list's current item, and with nothing at all it falls back to the app name.
            case R.id.share: {
                String message = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if ((item1 != null) && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += item1.uri;
                    }
                }
                else
                if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    // describeTrack always wraps its text in the listening_to string, so this
                    // message is never empty.
                    message = describeTrack(currentPlaylist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Saves the scroll position so refreshList can restore it, and clears the flag set when state
     * is kept across a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or, for the progress dialog, starts
     * the right metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Only filled while showingTrackInfo is true and the view exists; a blank title
                // shows the track_has_no_title text.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View separator = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, stream status, description) works the
                    // same way. With non-empty text, its heading, divider line and text are shown;
                    // with null or empty text, all three are hidden.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView sview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sview != null) {
                                // The scroll is posted instead of done at once, so it runs after
                                // this prepare call, when the dialog's text has been set. Only the
                                // description branch restores trackInfoScrollY.
                                sview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sview.scrollTo(0, trackInfoScrollY);
                                   }
                                });
                            }
                        }
                    }
                    else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The lookup depends on the item. A live stream is looked up by url unless that
                // url is the one in lastBadHtml, in which case empty metadata is shown at once. An
                // asset is read through an asset file descriptor. Anything else is fetched
                // remotely by uri.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            Downloader task = new Downloader(new Audio331022$16(this, item));
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        this.pendingItem = item;
                        Audio331022$17 callback = new Audio331022$17(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            loadTask = task;
                            String assetName = null;

                            try {
                                assetName = item.uri;
                                String folder = (currentPlaylist != null)? currentPlaylist.folder : null;
                                // A non-empty playlist folder is joined in front of the asset
                                // name. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3"; with no folder the uri is used as is.
                                if ((folder != null) && (! "" .equals(folder))) {
                                    assetName = folder.concat("/") .concat(assetName);
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                loadTask = null;
                                pendingItem = null;

                                // The dialog still opens, with the item's own title and description.
                                if (handler != null) {
                                    handler.post(new Audio331022$18(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With nothing to look up, the dialog is still closed and the failure is told.
                    // The removal is posted so it happens after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Audio331022$19(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entry for the current shuffle and repeat modes before the menu is shown;
     * any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group (1, 2 or 3) chosen in setRingtoneWithPermission.
     * Group 3 maps to type 4 for setRingtone, in line with getRingtoneTypeName. The pending pair
     * is cleared afterwards whatever the outcome, including for codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user returns, an expandable list is re-synced from the manager's status. EXPANDED
     * starts a new expansion and SAVED reloads the file with the 24-hour max age; any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331022_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when state is kept across a configuration change; onPause resets the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is written only when set, and onCreate
     * then reads a missing key as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the dialog's live view only while it is showing;
        // otherwise the field's last value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a bind is bound or pending, registers the three receivers,
     * then syncs the seek bar. Each receiver is registered only when its field is null, which
     * onStop resets, so starts and stops stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection then gets the
            // service reference.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync task,
     * unbinds and unregisters everything that onStart set up, and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (! Audio331022_PlaylistManager.isSaving(this))) {
            savePlaylistFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceBinding is cleared only together with an active binding.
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView null, the next updateSeekBar looks the view up again and also
        // rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Pushes the mode to the service, the list, the indicator and the preferences. msg is shown as
     * a toast only when non-empty, so menu calls, which pass null, give no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
                // Stored under REPEAT_MODE, which getRepeatMode reads; commit writes synchronously
                // before returning.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Changes the repeat button's drawable and tint for the given mode. ONE_TRACK gets the
     * repeat-one icon in the active color; ALL_TRACKS gets the plain icon in the active color,
     * like OFF but not grayed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses the single toast created on first use.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel, and it tells them apart by the button id it
     * receives; dismissing by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the mode on this screen's list and the service's list, shuffling each when SHUFFLE is
     * chosen, then updates the indicator and preferences and shows a toast when msg is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is not shuffled when hasSameOrder says it already matches
                // currentPlaylist, so it keeps that order.
                boolean shouldShuffle = true;

                if (currentPlaylist != null) {
                    if (servicePlaylist.hasSameOrder(currentPlaylist)) {
                        shouldShuffle = false;
                    }
                }

                if (shouldShuffle) {
                   servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                // SHUFFLE only changes the tint and keeps whatever drawable the button already
                // has.
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * If the refresh menu item is not built yet, the request is recorded in showRefreshProgress,
     * and onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            showRefreshProgress = false;
        }
        else {
            showRefreshProgress = true;
        }
    }

    /**
     * Always clears the deferred request, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The manager's
     * current playlist is first set to one built from this screen's path, modes and class name,
     * and the intent asks for the result to be saved as the JSON file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio331022_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331022/playlist_810944_633959_331022";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio331022_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio331022_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio331022_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio331022_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio331022_track_types);
        // The same file name is used by savePlaylistFile and loadPlaylistFile, so an expansion
        // saved here is what a later load reads.
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331022_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts currentPlaylist in the manager's static slot, then asks it to save to the shared JSON
     * file name. A null currentPlaylist is put there as null.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.action.SAVE",
                null, this, Audio331022_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331022_playlist.json");
        Audio331022_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * saved scroll position. On a fresh launch with the service ready it may start track 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is given this activity as its click and context-menu listener and the row
        // layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio331022));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // listIndex is written by saveListState; it defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (scrollToCurrent && (currentPlaylist != null) && (audioService != null)) {
            boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && (! playing))) {
                playTrack(0);
            }

            scrollToCurrent = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than maxAge. The answers are
     * handled by the LOADED and NOT_LOADED branches of PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.action.LOAD",
                null, this, Audio331022_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331022_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and, with a playlist, its playback
     * state name and current index. commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * From Android M on, changing a system sound needs the special write-settings permission;
     * before M it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A device with no TelephonyManager counts as cellular; otherwise any phone type but NONE
     * does.
     */
    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when both sides exist and the service's list isSameAs this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (currentPlaylist != null) &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    // Returns true unless the url is the one whose stream info last came back unusable.
    private boolean isNewHtml(String url) {
        return (url != null) && ! url.equals(lastBadHtml);
    }

    /**
     * The stored preference wins, defaulting to OFF when the key is missing; valueOf throws on a
     * stored name that is not a RepeatMode. The fallback chain below runs only if getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else
            if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rule as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The file name is fixed and not derived from this class, so any code opening the same name
     * shares these mode settings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Accepts only setRingtone's type values 1, 2 and 4; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;

        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and their commas, and adds the
     * uri for remote items. For example, title "Song", no artist, album "LP", year "1999" gives
     * "Song (LP, 1999)". With no title only the uri is used. The result always passes through the
     * listening_to format, even when its text is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0),
                    haveAlbum = (album != null) && (album.length() > 0),
                    haveYear = (year != null) && (year.length() > 0);
                message = title;

                // Parentheses are added only when at least one of artist, album or year is
                // present.
                if (haveArtist || haveAlbum || haveYear) {
                    message = message + " (";

                    if (haveArtist) {
                        message = message + artist;
                        if (haveAlbum) {
                            message = message + ", " + album;
                        }
                        if (haveYear) {
                            message = message + ", " + year;
                        }
                    }
                    else
                    if (haveAlbum) {
                        message = message + album;
                        if (haveYear) {
                            message = message + ", " + year;
                        }
                    }
                    else {
                        if (haveYear) {
                            message = message + year;
                        }
                    }

                    message = message + ")";
                }

                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message = message + audioItem.uri;
                }
            }
            else {
                // Untitled items fall back to their uri, or to an empty text when that is empty
                // too.
                final String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    message = audioItem.uri;
                }
            }
        }

        message = getString(R.string.listening_to, message);
        return message;
    }

    // Fills the track info fields from a stream's server status.
    private void setStreamTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcast;

        // With usable info, the title gets a blank line and the current song appended. A nonzero
        // status reads as online. Artist, album and year are cleared because a stream has
        // none.
        if ((info != null) && (info != TrackMetadata.empty())) {
            // For example, title "Radio" and song "News" give "Radio", two line separators, then
            // "News".
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines: online or offline, current and unique listeners, peak, maximum, and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString((info.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, with or without stream info.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then does the UI work on the main thread through handler:
     * it closes the progress dialog, fills the fields, resets the scroll and opens the info
     * dialog. It can therefore be called from a worker's callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (Audio331022$16 to $19) take on this screen:
     * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
     * finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    static void handleTrackMetadata(Audio331022 activity, AudioItem item, TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfo(Audio331022 activity) {
        activity.loadTask = null;
        activity.pendingItem = null;
    }

    static void scrollTrackInfoToTop(Audio331022 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the
     * position is valid, and that the item is not a live stream, with a toast for each failure. It
     * then hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (currentPlaylist != null) {
                // An out-of-range position leaves item null, which gives the could-not-get-item
                // toast.
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    if (isCellular() || (type != 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult picks up from there; Cancel, any
     * other button or a dismissal drops the pending request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The storage-permission stage. When it is granted, the ringtone is set now, with menu group 3
     * mapped to type 4, and the pending request is cleared. When it is not, the permission is
     * requested with the group as the request code, after a rationale dialog if Android asks for
     * one, and onRequestPermissionsResult finishes the request.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still holds the group set at the top, so the
                                        // request code matches the non-rationale path.
                                        ActivityCompat.requestPermissions(Audio331022.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Selects the position in the list, then plays it only when the adapter has an item there and
     * the service exists. If the service is not bound, the same intent is also used to bind, and
     * updateSeekBar waits for onServiceConnected.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // A position with no adapter item, or no service, changes only the selection.
        if (((adapter != null) ? (AudioItem)adapter.getItem(position) : null) != null && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces updateSeekBar to look the title view up again and refresh it from the
            // service.
            trackTitleView = null;

            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time views are looked up on first use and kept afterwards.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar every call and enables it only while the service plays this list. It
     * then sets the bar's range, position and time texts from the service, starts the
     * once-a-second refresh while playing, attaches a listener that seeks on user drags, and syncs
     * the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String posText = null;
                    int position = audioService.getPosition();
                    // -1 from the service means no position, which shows as 0 and "0:00"; a
                    // duration of -1 shows a total of "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }

                    setCurrentTimeText(posText);
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only drags by the user seek, and only
                // while this list is still playing, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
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
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Refreshes the bar and current time once a second. It reposts itself only while the service
     * is playing, so a pause, a stop or onStop nulling seekBar ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                String posString = null;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    posString = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                    posString = "0:00";
                }

                setCurrentTimeText(posString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * A request to show the pause button is kept only when the service is playing this list.
     * Exactly one of play and pause is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 takes the active color from the text color of the theme's toolbar style, and any other
     * value is used directly. The inactive color is derived from the active one when that style
     * exists, and equals it otherwise. Shuffle and repeat start with the inactive tint until their
     * indicators are updated.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        }
        else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId), activeColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar unchanged, while the colors are applied either
     * way, with -1 again meaning the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarColor) {
        if (toolbarBackground != -1) {
            this.toolbarBackground = toolbarBackground;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarBackground);
            }
        }

        applyToolbarColors(toolbarColor);
    }
}
