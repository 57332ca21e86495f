/*
 * Shows a list of audio tracks and controls a background playback service through intents. It
 * keeps a seek bar, play and pause buttons and a title line in step with that service. The
 * `playlist` field is either built here from resource arrays or loaded and expanded by
 * Audio331040_PlaylistManager, which reports back by broadcast and hands lists over through a
 * static field. Each new list is linked to the AudioService once it is bound. The service is bound
 * and the receivers registered in onStart, and both are released in onStop. Shuffle and repeat
 * modes persist in shared preferences and are copied onto every list this screen builds or
 * receives. Track details are fetched by background tasks behind a progress dialog. Setting a
 * track as a system sound passes a write-settings check and a storage permission before
 * SetRingtoneService is started.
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
 * Media player for podcasts or other audio sources
 */
public class Audio331040 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Receives broadcasts from the cache service; its handler takes no action on any intent it
     * gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handle intent sent from the cache service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver to handle update intents sent by the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handle intent sent from the background service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onStart also lets TRACK_CHANGED through; no branch below
            // matches it, so that action has no effect here.
            String action = intent.getAction();

            // If our activity is not the current one, ignore this intent
            if (! isPlayingCurrentPlaylist())
                return;

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws if the STATE extra is missing or does not name a
                // PlaybackState constant, so the service must always send a valid state name with
                // STATE_CHANGED.
                String stateName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, blinking stops and the elapsed time goes back to 0:00 until
                    // POSITION_CHANGED or the seek bar updater moves it.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // After a stop the title is blanked unless it already shows the no-track text.
                    // For example, a stale track name becomes "", while the no-track placeholder
                    // is left as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar rereads the duration and position from the service and starts
                    // the one-second updater, because the track may have changed while this screen
                    // was not listening.
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // While paused the play button shows again and the elapsed time blinks through
                    // blinkController until another state stops it.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // See if we need to update the highlighted item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter is missing only before refreshList has run once, so a broadcast that
                // arrives before any list is shown just skips the redraw.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until updateSeekBar looks it up again. A missing
                // SEEK_POSITION extra moves the bar to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");

                // A null or empty text falls through to the no-track placeholder in the else
                // branch.
                if (text != null && text.length() != 0) {
                    // Don't update the track text if it has already been set to
                    // something other than "no current track" and we are stopped.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        // Worked case: the service is stopped and the title shows an error message
                        // set by the ERROR branch; the new text is replaced by "", so the stale
                        // track name does not come back.
                        text = "";
                    }
                }
                else {
                    // If the audio track information is not available, display
                    // default text.
                    text = getString(R.string.no_track);
                }
                // setTrackTitle also stores the text in statusText, which onSaveInstanceState
                // saves and onCreate restores.
                setTrackTitle(text);
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Receiver to handle update intents sent from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Handle intent sent from SetRingtoneService. The results are not
         * shown to the user.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for PlaylistManager notifications.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receive broadcast intents that notify us when the load or expansion
         * is complete or the playlist is saved.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onStart also includes PLAYLIST_SAVED, which falls through
            // every branch here without effect.
            String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // In case we are in the middle of playing the track, we
                // need to hook up the new playlist with the one in
                // AudioService, if it exists.
                boolean wasPlayerPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))
                    wasPlayerPlaylist = false;

                // The modes are read before the swap so the user's saved choices carry over to the
                // loaded list, whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the loaded list back through a static field rather than in
                // the intent; a null there means nothing to swap in.
                Playlist newList = Audio331040_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the adapter refresh so the new list already holds the service's
                    // current index and playback state when its rows are drawn.
                    linkPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the list back through the manager right after loading it, with the
                    // modes from preferences applied.
                    savePlaylist();

                    // wasPlayerPlaylist can only be true when audioService is non-null, so this
                    // dereference is guarded by the check above.
                    if (wasPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused track on this list keeps its blinking time after the list object is
                    // replaced.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays and
                // the refresh spinner starts.
                startPlaylistExpand();
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // In case we are in the middle of playing the track, we
                // need to hook up the new playlist with the one in
                // AudioService, if it exists.
                boolean wasPlayerPlaylist = true;
                // Same hookup as the loaded case. No save is sent here, because
                // startPlaylistExpand asks the manager to save after expanding.
                if (audioService == null ||
                        audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))
                    wasPlayerPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio331040_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (wasPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no list came back, so a finished expansion never
                // leaves it running.
                hideRefreshMenu();
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus constant name; without it nothing is
                // done.
                String statusName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only an expansion failure changes the screen, by stopping the spinner that
                    // startPlaylistExpand started; save and load failures are ignored here.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the
     * player and the cache files.
     */
    final class CacheSyncTask extends AsyncTask {
        /** Reference to outer class */
        Audio331040 activity;

        /**
         * Walks the playlist on a worker thread and brings each known cache entry in line with the
         * files on disk and with what the player is doing. It returns whether any entry changed so
         * onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean cacheChanged = false;

            if (list != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the walk takes effect on
                // the next sync.
                final boolean fileCachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, stale playing states are also corrected; without it only
                // the cached flags are checked against the files, in the else branch.
                if (activity.audioService != null) {
                    // When the service is playing another list, AudioItem.empty() stands in for the
                    // current item. The checks below also require `isCurrentPlaylist`, so no item
                    // in this list is treated as playing in that case.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early once the task is cancelled, which onStop does, so a
                    // stopped screen does not keep updating the cache service.
                    int listCount = activity.playlist.size();

                    cacheChanged = false;
                    for (int i = 0; i < listCount && ! isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped and leave cacheChanged untouched.
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // getItem is only called for URIs the cache service already knows; unknown
                        // URIs skip straight to the current-item check.
                        if (activity.audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Unmark items whose cache file is gone or no longer used
                            if (cacheItem.cached && ! (fileCachingEnabled && activity.isCacheFilePresent(uri))) {
                                // Worked case: an entry marked cached while file caching is turned
                                // off is unmarked even though its file still exists; with caching
                                // on, it is unmarked only when the file is gone.
                                activity.audioCacheService.setCached(uri, false);
                                cacheChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when auto-download is on, with the
                            // same arguments the context menu's download-only action uses. Live
                            // streams and items that are not cacheable stay queued.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (! isCurrentPlaylist || ! isCurrentItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current item's entry takes its state from the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (isCurrentPlaylist && isCurrentItem) {
                            // If the cached item is the one that's playing, set its
                            // state to one of the playing states.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                // A stopped player leaves the entry as it is and skips the change
                                // flag for this item.
                                continue;
                            }
                            cacheChanged = true;
                        }
                    }
                }
                else {
                    // Without the player no item counts as current, so only the cached flag is
                    // reconciled.
                    int listCount = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < listCount && ! isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.isKnown(uri) &&
                                activity.audioCacheService.getItem(uri).cached &&
                                ! (fileCachingEnabled && activity.isCacheFilePresent(uri))) {
                            activity.audioCacheService.setCached(uri, false);
                            cacheChanged = true;
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only if something changed, the task was not cancelled and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (! isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Context menu group ids
     */
    static private final int CONTEXTMENU_GROUP_RINGTONE = 1;
    /**
     * Group ids of the track context menu. Each entry's group selects the action and its item id
     * carries the track index, which onContextItemSelected reads back.
     */
    static private final int CONTEXTMENU_GROUP_NOTIFICATION_SOUND = 2;
    static private final int CONTEXTMENU_GROUP_ALARM_SOUND = 3;
    static private final int CONTEXTMENU_GROUP_SHARE_URI = 4;
    static private final int CONTEXTMENU_GROUP_TRACKINFO = 6;
    static private final int CONTEXTMENU_GROUP_GOTO = 14;
    static private final int CONTEXTMENU_GROUP_PLAY = 15;
    static private final int CONTEXTMENU_GROUP_PLAYLIST_PLAY = 16;
    static private final int CONTEXTMENU_GROUP_PLAYLIST_STOP = 17;
    static private final int CONTEXTMENU_GROUP_RESET_BOOKMARK = 18;

    /**
     * Cache actions are dispatched by onContextItemSelected through these groups like the others.
     */
    static private final int CONTEXTMENU_GROUP_CACHE_PLAY = 11;
    static private final int CONTEXTMENU_GROUP_CACHE_DOWNLOAD = 12;
    static private final int CONTEXTMENU_GROUP_CACHE_CANCEL = 13;
    static private final int CONTEXTMENU_GROUP_CACHE_DELETE = 19;

    /** Dialog showing the track details */
    private static final int DIALOGID_SHOW_DETAILS = 2;

    /** Progress dialog shown while the track details are fetched */
    private static final int DIALOGID_GETDETAILS = 3;

    /** Maximum age of a saved playlist */
    private static final long MILLISECS_PER_DAY = 86400000L;

    private static boolean defaultEnabled = true;

    /** Application name resource identifier */
    int fallbackStringId = -1;

    /** Request code of the pending ringtone permission request */
    private int pendingRequestCode = -1;

    /**
     * Index into track list of ringtone track waiting for permission to
     * write to the external storage.
     */
    private int pendingStorageCode = -1;

    /** String of the track currently playing */
    private String statusText;

    /** Text view to display what's playing */
    private TextView trackTitleView;

    /** Seekbar to display and set current position */
    private SeekBar seekBar;

    /** Text view to display current position of track */
    private TextView currentTimeView;

    /** Text view to display duration of track */
    private TextView totalTimeView;

    /** Play button */
    private ImageButton playButton;

    /** Pause button */
    private ImageButton pauseButton;

    /** The type of audio we're going to be playing */
    private PlayerType playbackType = PlayerType.STREAM;

    /** Persistent toast instance that gets reused over and over */
    private Toast toast = null;

    /** Color to use for the active control buttons */
    private int activeColor = -536870913;

    /** Color to use for the inactive shuffle and repeat buttons */
    private int inactiveColor = -536870913;

    /** Toolbar color used as the background of the music controls */
    private int toolbarColor;

    /** Playlist object containing the URLs to the tracks for this list */
    private Playlist playlist;

    /** Whether the service is bound or not */
    private boolean serviceBound = false;

    /** Set to true when a ServiceConnection is waiting for the service to start */
    private boolean serviceBinding = false;

    /** Whether to show the set as ringtone command in the context menu */
    private boolean ringtoneEnabled = true;

    /** Whether to show the set as notification sound command in the context menu */
    private boolean notificationEnabled = true;

    /** Whether to show the set as alarm command in the context menu */
    private boolean alarmEnabled = true;

    /** Whether to allow track sharing */
    private boolean shareEnabled = false;

    /** Whether to always show track sharing button in toolbar */
    private boolean shareAsAction = false;

    /** Receiver to get updates from AudioService */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receiver to get updates from SetRingtoneService */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receiver to get updates from PlaylistManager */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Tracks if the last toggle of the track position was on or off */
    private boolean blinkOn = false;

    /** True if the first track should be started once the list and the service are ready */
    private boolean needsInitialRefresh;

    /** Set when a configuration change is retaining this instance */
    private boolean retainingInstance;

    /** Task that syncs the cache states of the playlist */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask pendingLoad;

    /**
     * Binds this screen to AudioService. On connect it stores the service reference, syncs the
     * seek bar, buttons and mode indicators, and settles which playlist object both sides use.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder ) {
            // The binder hands out the service object through serviceReference, so later calls go
            // to the service directly rather than through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Has to come after audioService is set, because updateSeekBar disables the bar while
            // the service is unknown.
            updateSeekBar();

            // Restores the blinking time when the screen returns to a paused service.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service knows what the current playlist is, set up
            // the adapter based on that.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, gets ours. Auto-play is turned off so
                // the bind alone does not start a track.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both describe the same list, the activity adopts the service's object
                    // so the current index and shuffle order are shared, and the adapter is
                    // pointed at it.
                    if (playlist.isSameAs(serviceList)) {
                        // Use the service's playlist object so both sides
                        // share the same state.
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // The flag is true only after a fresh onCreate. The first track plays when the
                // service is stopped, or paused on another list. If it is paused on this list, its
                // position is kept. Whichever of this callback and refreshList first sees both a
                // list and the service consumes the flag.
                if (needsInitialRefresh) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && ! isServicePlaylist)
                        playTrackAt(0);
                    needsInitialRefresh = false;
                }
            }

            // Indicators are refreshed here because the mode getters fall back to the service when
            // preferences are unavailable.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The cache sync task and the context menu use its reference
     * when it is set, and fall back to intents when it is not.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Passes this screen's cache data file name to the cache service as soon as it is
            // connected.
            audioCacheService.queueSave("Audio331040_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;

    /** Reference to the object providing services from the cache data */
    private AudioCacheService audioCacheService;

    /** Reference to the object providing services from the background service */
    private AudioService audioService;

    /**
     * Layout of the track details dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;

    /** Task used to get metadata asynchronously */
    TrackInfoTask pendingTask;

    /** Item whose details are being fetched */
    AudioItem pendingItem;

    /** Last stream URL the details were looked up for */
    volatile String lastBadHtml;

    /** True while the track info dialog is showing */
    boolean showingTrackInfo;

    /** Saved title string for track info dialog */
    String trackTitle;
    
    /**
     * These detail strings are filled by setTrackInfo and saved in onSaveInstanceState under the
     * TrackInfo keys. onPrepareDialog hides each row whose value is null or empty; setTrackInfo
     * always sets artist, album and year to "".
     */
    String trackArtist;
    
    String trackAlbum;

    String trackShoutcast;
        
    String trackYear;

    String trackDescription;

    /** Saved scroll position of track info dialog */
    int trackInfoScrollY;

    /** Blink the current time while paused */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the elapsed time and flips blinkOn, so two ticks make one
        // blink. Nothing happens until setCurrentTimeText has looked the view up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ?
                        View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    /** Repeat this runnable once every second to advance the seekbar */
    private Runnable seekBarUpdater = new Runnable() {
        // Reschedules itself once per second only while the service is playing, so a pause or stop
        // ends the loop.
        @Override
        public void run() {
            if (audioService != null) {
                // The field is read once so the null check and the updates use the same view even
                // if onStop clears the field later.
                SeekBar seekBar2 = seekBar;
                if (seekBar2 != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then shows 0:00.
                    if (position != -1) {
                        seekBar2.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar2.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar2.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /** Parent checker */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /** Currently displayed menu item refresh button is hooked to */
    private MenuItem refreshMenuItem;

    /** True if we should start the refresh progress on the action bar when it's ready */
    private boolean startProgressWhenReady;

    /**True if the menu includes the refresh action */
    private boolean needRefreshAction;

    /** True if the playlist load or expansion is done as a background task */
    private boolean playlistExpandable;

    /** Handler executing in the UI thread */
    private final Handler handler = new Handler();

    /** Current device rotation */
    private int displayRotation = -1;

    /** List of tracks */
    protected RecyclerView recyclerView;

    /**
     * Restores the saved scroll position in refreshList and reports the first fully visible row to
     * savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Request permission to write to the external storage before setting a
     * track as a system sound.
     *
     * @param requestCode request type (which sound type to set)
     * @param itemIndex index into playlist of processed item
     */
    private void requestRingtonePermission( final int requestCode, int itemIndex ) {

        // The request is stored in fields because the permission result arrives later, in
        // onRequestPermissionsResult, without the track index.
        this.pendingRequestCode = requestCode;
        this.pendingStorageCode = itemIndex;

        // When storage writing is not yet granted, the sound is set later from the permission
        // result, not in this call.
        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, request the permission.
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // showConfirmDialog registers this same listener for both buttons,
                                // so the switch on `which` tells OK apart from Cancel.
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds requestCode here, so the
                                        // result comes back under the same code.
                                        ActivityCompat.requestPermissions( Audio331040.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode );
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingStorageCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                pendingRequestCode = -1;
                                pendingStorageCode = -1;
                            }
                        } );
                // The explanation dialog is asynchronous; returning here leaves the pending fields
                // set for the dialog's outcome.
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions( this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode );
            return;
        }

        // Permission is available. Set the sound.
        int type = 0;
        // Worked case: REQUEST_SET_ALARM_SOUND maps to RingtoneManager.TYPE_ALARM and calls
        // setAsRingtone for that track. An unknown code sets nothing but still clears the pending
        // request below.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                type = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(itemIndex, type);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(itemIndex, type);
                break;
            case REQUEST_SET_ALARM_SOUND:
                type = RingtoneManager.TYPE_ALARM;
                setAsRingtone(itemIndex, type);
                break;
            default:
                break;
        }
        // The request is finished either way, so neither result callback can act on it again.
        pendingRequestCode = -1;
        pendingStorageCode = -1;
    }

    /**
     * Start the playlist loading process
     *
     * @param maxAge
     */
    private void startPlaylistLoad( long maxAge ) {
        // Asks the manager to load the saved list file if it is no older than maxAge milliseconds.
        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver.
        Intent i = new Intent( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.action.LOAD",
                null, this, Audio331040_PlaylistManager.class );
        i.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331040_playlist.json" );
        i.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge );
        startService( i );
    }

    /**
     * Fill in the fields shown by the track info dialog.
     *
     * @param item      Item the information is about.
     * @param metadata  Data taken from the metadata lookup.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so only that exact object counts as no
        // data.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty ( "line.separator");
            // Worked case: item title "Morning Show" with song title "Song A" becomes "Morning
            // Show", two line separators, then "Song A". An empty song title leaves just the item
            // title.
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackTitle = item.title;
            }

            // A nonzero metadata status gives the online text; the listener counts and the bitrate
            // follow, one per line.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are reset on every call, so their rows stay hidden in the dialog.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Receives the lookup result, displays it, and resets the item being
     * looked up so the dialog can be raised in the future.
     *
     * @param item      Item containing the information.
     * @param metadata  Data taken from the metadata lookup.
     */
    void showTrackInfo (final AudioItem item, final TrackMetadata metadata) {
        // The lookup counts as finished before anything is shown, so a later track info request
        // can start a new one.
        pendingTask = null;
        pendingItem = null;

        // The dialog work is posted to the handler, which runs on the thread that built this
        // activity, so it runs there whichever thread calls this method.
        if ( handler != null) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog opens. Removing it
                    // rather than dismissing it makes the next request create and prepare it
                    // afresh.
                    removeDialog(DIALOGID_GETDETAILS);
                    setTrackInfo(item, metadata);
                    // The details always open at their top; a restore after rotation reads the
                    // saved scroll position in onCreate instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOGID_SHOW_DETAILS);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (Audio331040$16 to $19) take on this screen: resetTrackInfo
     * forgets the finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    static void resetTrackInfo(Audio331040 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    static void scrollTrackInfoToTop(Audio331040 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Returns the "Listening to..." string with the current track information
     * and album appended to it.
     * @param item The currently playing item
     *
     * @return the text to share
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts. Worked case: title "T",
        // album "A", no artist, year "Y" gives "T (A, Y)"; with only an artist "B" it gives "T
        // (B)".
        String volText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                volText += title;

                String album = item.album;
                String artist = item.artist;
                String year= item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    volText += " (";

                    if (hasAlbum) {
                        volText += album;
                        if (hasArtist)
                            volText += ", " + artist;
                        if (hasYear)
                            volText += ", " + year;
                    }
                    else if (hasArtist) {
                        volText += artist;
                        if (hasYear)
                            volText += ", " + year;
                    }
                    else if (hasYear) {
                        volText += year;
                    }

                    volText += ")";
                }

                // Remote items also get their URI, after a space; this applies only when the item
                // has a title.
                if (item.isRemote()) {
                    if (volText.length() > 0)
                        volText += " ";
                    volText += item.uri;
                }
            }
            else {
                // Without a title, the text is just the URI, or stays empty if there is none.
                String downloadLocation = item.uri;
                if (downloadLocation != null && downloadLocation.length() > 0)
                    volText += item.uri;
            }
        }
        // The text always goes through the listening_to format, so even a null item yields the
        // bare format with an empty argument.
        String nowPlaying = getString(R.string.listening_to, volText);
        return nowPlaying;
    }

    @Override
    public final void onItemClick(final int menuItemIndex)
    {
        // Negative indexes are ignored, so nothing plays and the selection stays.
        if (menuItemIndex < 0)
            return;

        playTrackAt(menuItemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fill the context menu of a track in the list.
     *
     * @param menu the context menu
     * @param itemIndex index of the track
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // An invalid index gives an empty menu. Each entry uses its action as group and the track
        // index as item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            // A null item still gets the sound and share entries, under a generic header and
            // without track info.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXTMENU_GROUP_TRACKINFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification and alarm entries only
            // need their flags.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(CONTEXTMENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXTMENU_GROUP_NOTIFICATION_SOUND, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXTMENU_GROUP_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXTMENU_GROUP_SHARE_URI, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context menu handler for the track list.
     *
     * @param item The context menu item that was chosen
     *
     * @return true if the operation was handled, otherwise false
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index; -1 marks an item this screen did not add, which goes
        // to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        int typeGroup = item.getGroupId();
        switch ( typeGroup ) {
            case CONTEXTMENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Make sure the user wants to modify system settings
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_RINGTONE, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
                    }
                    // Returns true at once, even while a permission step is still pending.
                    return true;
                }
                break;
            case CONTEXTMENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    // Make sure the user wants to modify system settings
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                    }
                    return true;
                }
                break;
            case CONTEXTMENU_GROUP_ALARM_SOUND:
                if (alarmEnabled)
                {
                    // Make sure the user wants to modify system settings
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_ALARM_SOUND, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
                    }
                    return true;
                }
                break;
            case CONTEXTMENU_GROUP_SHARE_URI:
                if ( shareEnabled )
                {
                    // The share intent stays null unless the track exists, so the error toasts
                    // fall through to break.
                    intent = null;

                     if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            String volText = getNowPlayingText(item2);
                            // If no viable information is available, use the application
                            // name.
                            if (volText.length() == 0) {
                                String appName = AppInfo.getAppName(this, fallbackStringId);
                                volText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, volText );
                        }
                        else {
                            Toast.makeText(Audio331040.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                         Toast.makeText(Audio331040.this,
                                 R.string.error_no_playlist,
                                 Toast.LENGTH_LONG).show();
                    }

                    if ( intent != null ) {
                        startActivity( intent );
                        return true;
                    }
                }
                break;

            //
            // Cache related context menus
            //
            case CONTEXTMENU_GROUP_CACHE_PLAY:
                // Download-and-play works only for cacheable items that are not live streams. With
                // the cache service bound it is asked directly; otherwise a DOWNLOAD intent
                // carries the URI and AUTOPLAY set to true.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    // Download and play when done
                    if (item2 != null && item2.isCacheable() && ! item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, true);
                        }
                        else {
                            Intent i = new Intent(
                                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI",
                                    item2.uri);
                            i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as the play case but with autoplay off, so the track is only stored for offline
            // listening.
            case CONTEXTMENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    // Spool download for offline listening
                    if (item2 != null && item2.isCacheable() && ! item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, false);
                        }
                        else {
                            Intent i = new Intent(
                                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI",
                                    item2.uri);
                            i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case CONTEXTMENU_GROUP_CACHE_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            // Deleting falls back to a DELETE intent when the cache service is not bound.
            case CONTEXTMENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        }
                        else {
                            Intent i = new Intent(
                                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI",
                                    item2.uri);
                            startService(i);
                        }
                    }
                }
                break;
            case CONTEXTMENU_GROUP_GOTO:
            case CONTEXTMENU_GROUP_PLAY:
                // Both groups start the chosen track.
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXTMENU_GROUP_PLAYLIST_PLAY:
                // Acts only on the current track of the list the service is playing, sending the
                // service's pause action; other tracks are ignored.
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case CONTEXTMENU_GROUP_PLAYLIST_STOP:
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case CONTEXTMENU_GROUP_RESET_BOOKMARK:
                // For the playing track the player seeks to 0 and the stored progress is zeroed.
                // For any other track only the stored progress is zeroed, which needs the cache
                // service.
                if (audioService != null && playlist != null) {

                    boolean bookmarkReset = false;

                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        bookmarkReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        bookmarkReset = true;
                    }
                    // The list is redrawn only if a reset happened.
                    if (bookmarkReset) {
                        // See if we need to update the highlighted item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXTMENU_GROUP_TRACKINFO:
                if ( playlist != null )
                {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null)
                    {
                        item2.type.isLiveStream();

                        // pendingItem has to be set before showDialog, because onPrepareDialog for
                        // DIALOGID_GETDETAILS reads it to start the lookup.
                        pendingItem = item2;
                        showDialog(DIALOGID_GETDETAILS);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331040_activity_title);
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
        // The parent screens are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation availability is decided by the shared NavigationHelper for the
        // "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle the result from the system settings screen.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called on return from the system write-settings screen. If writing is now allowed and a
        // request is pending, the storage permission step continues with the saved code and index.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingStorageCode != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingStorageCode);
                    }
                } else {
                    // Permission denied. Do nothing
                    pendingRequestCode = -1;
                    pendingStorageCode = -1;
                }
            }
            break;
        }
        // The superclass sees every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle click to buttons.
     *
     * @param v
     */
    @Override
    public void onClick( View v ) {
        if ( v != null ) {
            int id = v.getId();
            if ( id == R.id.play) {
                // If the service isn't bound, can't proceed.
                if (audioService != null) {
                    // Play hands this screen's list to the service even if it was playing another
                    // one.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // With no list the index sent is 0.
                    int playPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", playPosition);
                    i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( i );
                }
            }
            else if ( id == R.id.stop) {
                if ( audioService != null ) {
                    Intent i = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( i );
                }
            }
            else if ( id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself.
                // Otherwise only the local selection moves and the list is redrawn, without
                // playing anything.
                if ( isPlayingCurrentPlaylist() ) {
                    Intent i = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
                    startService( i );
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio331040.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next) {
                if ( isPlayingCurrentPlaylist() ) {
                    Intent i = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( i );
                }
                else if (playlist != null) {
                    // Same as prev: when the service plays another list, next only moves this
                    // list's selection.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio331040.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if ( id == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new
                // mode.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                }
            }

            else if ( id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step
                // persists the mode and shows a toast.
                Playlist.RepeatMode oldMode = getRepeatMode();
                String message = null;
                switch (oldMode) {
                    case OFF:
                        message = getString (R.string.repeating_current_song);
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString (R.string.repeating_all_songs);
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString (R.string.repeat_is_off);
                        setRepeatMode( Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setToolbarTitle(R.string.Audio331040_activity_title);

        // The music controls are inflated into the stub. An inflated id of -1 lets the inflated
        // root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Each control button sends its clicks to onClick; buttons missing from the layout are
        // skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout has to contain the recycler; it is used without a null check here and later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app id is the fallback for the app name in share text.
        if (fallbackStringId == -1)
            fallbackStringId = AppInfo.getAppId(this);

        boolean gettingTrackInfo;
        // The keys read here must match those written in onSaveInstanceState. gettingTrackInfo
        // becomes true when the dialog was showing or a lookup item was saved.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");

            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            
            trackArtist = savedInstanceState.getString("TrackInfoArtist");

            trackYear = savedInstanceState.getString("TrackInfoYear");

            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt
                    ("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts back the title the screen showed before it was recreated.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // Only a fresh start may auto-play the first track; a recreated screen keeps what was
        // playing.
        needsInitialRefresh = savedInstanceState == null;

        // When the manager is not already busy, an expandable list is loaded from its saved file
        // and a fixed one is built here. Otherwise the running load or expansion is left to finish
        // and report by broadcast.
        if (! Audio331040_PlaylistManager.isLoading (this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio331040_track_types,
                    R.array.Audio331040_track_files);
            if (playlistExpandable)
            {
                // needRefreshAction keeps the refresh item in the options menu. The maximum age
                // passed below is 86,400,000 ms, which is 24 × 60 × 60 × 1000, or 0 while track
                // info is involved.
                needRefreshAction = true;
                // Load the saved list right away while the track info is
                // being shown or fetched; otherwise accept one up to a day old.
                startPlaylistLoad(! showingTrackInfo && ! gettingTrackInfo ? MILLISECS_PER_DAY : 0L);
            }
            else {
                // Create a simple playlist to display - no expansion needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path string is used in startPlaylistExpand, so both builders describe
                // the same list.
                expander.path = "Audio331040/playlist_810944_633959_331040";
                Playlist.PlaylistExpander loaded =
                        expander.withResources(this,
                                R.array.Audio331040_track_files,
                                R.array.Audio331040_track_titles,
                                R.array.Audio331040_track_descriptions,
                                R.array.Audio331040_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from preferences, so the built list starts with the user's saved
                // choices.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                // Creates the adapter and may start the first track once the service is bound.
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // After a fresh start the flags are computed here; after a recreation they keep
                // the values restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio331040_track_types,
                        R.array.Audio331040_track_files);
            }
            // If the menu does not exist yet, the spinner request is stored and started in
            // onCreateOptionsMenu.
            if (Audio331040_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        /*
         * Allow Android to manage volume controls. This causes the music
         * controls to get mapped to the hardware volume controls.
         */
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Plug in the ads
        AdManager.loadContentAd( this,
                (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Get the current device orientation and set it to the displayRotation member.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the control colors from the toolbar theme.
        applyThemeColors(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOGID_GETDETAILS: {
                // An indeterminate progress dialog shown while the details are looked up.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog so the next
                        // request builds and prepares it again. If no task is running, the cancel
                        // only dismisses it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOGID_GETDETAILS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOGID_SHOW_DETAILS: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder (this).setCancelable (true)
                        .setView (trackInfoView).setPositiveButton (android.R.string.ok,
                                new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick (DialogInterface dialog, int whichButton) {
                                        // Both closing paths clear showingTrackInfo, so a closed
                                        // dialog is not reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener (new DialogInterface.OnCancelListener () {
                                    @Override
                                    public void onCancel (DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Set up the options menu from menu.xml
     *
     * @param menu options menu
     *
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sharing appears as an always-visible action only when shareAsAction is set; otherwise
        // the share item is removed.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for showRefreshMenu. A spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshMenu();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu( inflater, menu, false );
        return result;
    }

    /**
     * Place advertisements on the screen.
     */
    @Override
    public void onDelayedAdLoad() {
        // Content ads are loaded here as well as in onCreate.
        super.onDelayedAdLoad();

        // Plug in the ads
        AdManager.loadContentAd( this,
                (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }


    @Override
    protected void onDestroy()
    {
        // Cancels the running details lookup and stops blinking; the service is unbound earlier,
        // in onStop.
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
    }


    /**
     * Process the options menu
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;
        switch ( item.getItemId() ) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio331040.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position and current track are saved before the list is rebuilt from
                // its resources.
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( i );
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String volText = "";
                AudioItem currentItem = null;

                // The service's text is used when it has a track and the text is not the no-track
                // placeholder. Remote items also get their URI. Otherwise the list's current item
                // is described, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {

                    // Use the service's status text if it looks right.
                    String serviceSuppliedStatus = audioService.getNowPlayingText();
                    if (serviceSuppliedStatus != null &&
                            serviceSuppliedStatus.
                                    length() > 0 &&
                            ! serviceSuppliedStatus.
                                    equals(getString(R.string.no_track))) {
                        volText = getString(R.string.listening_to, serviceSuppliedStatus);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isRemote()) {
                        if (volText.length() > 0)
                            volText += " ";
                        volText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentItem = playlist.getCurrentItem();
                    volText = getNowPlayingText(currentItem);
                }

                // If no viable information is available, use the application
                // name.
                if (volText.length() == 0) {
                    String appName = AppInfo.getAppName(this, fallbackStringId);
                    volText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, volText );
                startActivity( intent );
                handled = true;
                break;
            }
            default:
                break;
        }

        if ( ! handled ) {
            return super.onOptionsItemSelected( item );
        }
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Saves the first visible row and the current track each time the screen pauses.
        savePlaybackState();

        // Set again by onRetainCustomNonConfigurationInstance during a configuration change.
        retainingInstance = false;
    }


    /**
     * Populate the track info dialogs if they come up.
     *
     * @param id the type of dialog
     * @param dialog the actual dialog object
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOGID_SHOW_DETAILS:
                // The details are only filled while the dialog is meant to be showing and its view
                // exists.
                if (! showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( textView != null ) {
                    // An empty title shows the no-title text instead.
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title));
                }

                View rssItemArtistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View rssItemArtistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView rssItemArtistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // Each detail row, with its heading, divider and text, is shown only when its
                // value is non-empty and hidden otherwise.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (rssItemArtistHeading != null)
                        rssItemArtistHeading.setVisibility(View.VISIBLE);
                    if (rssItemArtistLine != null)
                        rssItemArtistLine.setVisibility(View.VISIBLE);
                    if (rssItemArtistTextView != null) {
                        rssItemArtistTextView.setText(trackArtist);
                        rssItemArtistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (rssItemArtistHeading != null)
                        rssItemArtistHeading.setVisibility(View.GONE);
                    if (rssItemArtistLine != null)
                        rssItemArtistLine.setVisibility(View.GONE);
                    if (rssItemArtistTextView != null)
                        rssItemArtistTextView.setVisibility(View.GONE);
                }

                View rssItemAlbumHeading = trackInfoView.findViewById( R.id.album_heading );
                View rssItemAlbumLine = trackInfoView.findViewById( R.id.album_line );
                TextView rssItemAlbumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (rssItemAlbumHeading != null)
                        rssItemAlbumHeading.setVisibility(View.VISIBLE);
                    if (rssItemAlbumLine != null)
                        rssItemAlbumLine.setVisibility(View.VISIBLE);
                    if (rssItemAlbumTextView != null) {
                        rssItemAlbumTextView.setText(trackAlbum);
                        rssItemAlbumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (rssItemAlbumHeading != null)
                        rssItemAlbumHeading.setVisibility(View.GONE);
                    if (rssItemAlbumLine != null)
                        rssItemAlbumLine.setVisibility(View.GONE);
                    if (rssItemAlbumTextView != null)
                        rssItemAlbumTextView.setVisibility(View.GONE);
                }

                View rssItemYearHeading = trackInfoView.findViewById( R.id.year_heading );
                View rssItemYearLine = trackInfoView.findViewById( R.id.year_line );
                TextView rssItemYearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if (trackYear != null && trackYear.length() > 0) {
                    if (rssItemYearHeading != null)
                        rssItemYearHeading.setVisibility(View.VISIBLE);
                    if (rssItemYearLine != null)
                        rssItemYearLine.setVisibility(View.VISIBLE);
                    if (rssItemYearTextView != null) {
                        rssItemYearTextView.setText(trackYear);
                        rssItemYearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (rssItemYearHeading != null)
                        rssItemYearHeading.setVisibility(View.GONE);
                    if (rssItemYearLine != null)
                        rssItemYearLine.setVisibility(View.GONE);
                    if (rssItemYearTextView != null)
                        rssItemYearTextView.setVisibility(View.GONE);
                }

                View rssItemShoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View rssItemShoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView rssItemShoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (rssItemShoutcastHeading != null)
                        rssItemShoutcastHeading.setVisibility(View.VISIBLE);
                    if (rssItemShoutcastLine != null)
                        rssItemShoutcastLine.setVisibility(View.VISIBLE);
                    if (rssItemShoutcastTextView != null) {
                        rssItemShoutcastTextView.setText(trackShoutcast);
                        rssItemShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (rssItemShoutcastHeading != null)
                        rssItemShoutcastHeading.setVisibility(View.GONE);
                    if (rssItemShoutcastLine != null)
                        rssItemShoutcastLine.setVisibility(View.GONE);
                    if (rssItemShoutcastTextView != null)
                        rssItemShoutcastTextView.setVisibility(View.GONE);
                }

                View rssItemDescriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View rssItemDescriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView rssItemDescriptionTextView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (rssItemDescriptionHeading != null)
                        rssItemDescriptionHeading.setVisibility(View.VISIBLE);
                    if (rssItemDescriptionLine != null)
                        rssItemDescriptionLine.setVisibility(View.VISIBLE);
                    if (rssItemDescriptionTextView != null) {
                        rssItemDescriptionTextView.setText(trackDescription);
                        rssItemDescriptionTextView.setVisibility(View.VISIBLE);

                        // Reset scroll to the saved position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog's layout has
                            // measured the text; trackInfoScrollY is the restored position or 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (rssItemDescriptionHeading != null)
                        rssItemDescriptionHeading.setVisibility(View.GONE);
                    if (rssItemDescriptionLine != null)
                        rssItemDescriptionLine.setVisibility(View.GONE);
                    if (rssItemDescriptionTextView != null)
                        rssItemDescriptionTextView.setVisibility(View.GONE);
                }
                break;
            case DIALOGID_GETDETAILS:
                // There is nothing to look up, for example after a cancel. The dialog cannot be
                // removed while it is being prepared, so removal is posted to run afterwards, and
                // the failure is told.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if ( handler != null) {
                        handler.post( new Audio331040$19(this));
                    }
                    break;
                }

                // Live streams are looked up through Downloader unless the URL equals the last one
                // whose lookup failed. In that case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    String location = item.uri;
                    if (isNewHtml(location)) {
                        pendingItem = item;
                        Downloader myDownloader = new Downloader(new Audio331040$16(this, item));
                        pendingTask = myDownloader;
                        myDownloader.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    // Other items are looked up as assets or remotely, and pendingItem marks the
                    // lookup as running.
                    pendingItem = item;
                    Audio331040$17 mainCallback = new Audio331040$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(mainCallback);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are taken relative to the playlist folder. Worked case:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null
                            // folder uses the uri as it is.
                            if (folder != null && ! "".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor descriptor = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] {descriptor});
                        } catch (IOException e1) {
                            // pendingTask and pendingItem are cleared so a new request can start.
                            e1.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // The dialog still opens, with the item's own title and description.
                            if ( handler != null) {
                                handler.post( new Audio331040$18(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are not assets are looked up by URI in a background task.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(mainCallback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if(mi != null) {
            SubMenu shuffleMenu = mi.getSubMenu();
            if (shuffleMenu != null) {
                // The checked entry follows the saved mode. Worked case: ALL_TRACKS checks
                // repeat_mode_all; any mode without its own case checks repeat_mode_off.
                int menuid = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuid);
                if (item != null)
                    item.setChecked(true);
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if(mi != null) {
            SubMenu repeatMenu = mi.getSubMenu();
            if (repeatMenu != null) {
                int menuid = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuid = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(menuid);
                if (item != null)
                    item.setChecked(true);
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Handle the result of the storage permission request.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
            case REQUEST_SET_NOTIFICATION_SOUND:
            // All three sound types share this branch. An empty grantResults array means the
            // request was dismissed without an answer.
            case REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    int type = 0;
                    switch (requestCode) {
                        case REQUEST_SET_RINGTONE:
                            type = RingtoneManager.TYPE_RINGTONE;
                            // The track index comes from pendingStorageCode, stored when the
                            // request was made.
                            setAsRingtone(pendingStorageCode, type);
                            break;
                        case REQUEST_SET_NOTIFICATION_SOUND:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            setAsRingtone(pendingStorageCode, type);
                            break;
                        case REQUEST_SET_ALARM_SOUND:
                            type = RingtoneManager.TYPE_ALARM;
                            setAsRingtone(pendingStorageCode, type);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared for every request code, including ones handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingStorageCode = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped screen an expandable list is refreshed. After an expansion it is
        // expanded again; after a save it is reloaded if no older than a day. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio331040_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is going through a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog state and the playlist flags.
     *
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        super.onSaveInstanceState( savedInstanceState );

        // The item is saved only while a lookup is running, so onCreate can restart it.
        if (pendingItem != null) {
            savedInstanceState.putParcelable ("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById( R.id.scrollview );
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);

        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);

        savedInstanceState.putString("TrackInfoArtist", trackArtist);

        savedInstanceState.putString("TrackInfoYear", trackYear);

        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
                
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is reread each time the screen starts.
        playbackType = PodcastPreferences.getPlayerType ( this );

        // Set up a service connection to allow this code direct access to
        // the player.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            bindService( intent,
                    this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for audio position changes and other events.
        if (audioServiceReceiver == null) {
            IntentFilter mStatusIntentFilter = new IntentFilter(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");

            mStatusIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mStatusIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            mStatusIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            mStatusIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");

            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, mStatusIntentFilter );
        }

        // Listen to SetRingtoneService messages
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");

            setRingtoneIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");

            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
        }

        if (playlistManagerReceiver == null) {

            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistManagerFilter );
        }

        // Syncs the controls right away in case the service was bound before this start.
        updateSeekBar();
    }



    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving it.
        if (playlistExpandable && ! Audio331040_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache sync is cancelled so it stops touching the cache service and the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if ( serviceBound ) {
            unbindService( playbackConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }


        // Remove our references to controls
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Apply the newly discovered theme color to the play buttons
     * @param primaryColor
     *   to use as a theme color
     * @param statusBarColor
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int statusBarColor) {
        // -1 means no primary color was found, so the controls keep their background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(statusBarColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set up the content view
     *
     */
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Start playing the track at the given index.
     *
     * @param trackIndex
     */
    private void playTrackAt(int trackIndex)
    {
        // The index is set first so the list shows the selection even when nothing can play.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the adapter that contains the track list
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem =
                a != null? (AudioItem) a.getItem(trackIndex): null;

        // Nothing is sent when the adapter has no item at this index or the service is unbound.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Starts from the beginning with auto-play off; the track index extra picks the track.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent tempIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            tempIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", trackIndex);

            startService(tempIntent);

            // Look up the title view again the next time it's needed.
            trackTitleView = null;

            // In case the service isn't bound to the activity, do it now.
            if ( ! serviceBound ) {
                serviceBinding = true;
                bindService(tempIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Write the string to the TextView that displays the elapsed track time.
     *
     * @param timeString track time
     */
    private void setCurrentTimeText(String timeString) {
        // The view is looked up the first time it is needed and reused afterwards.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Return the activity type plus the "_event" suffix.
     */
    private static String getEventName() {
        // Returns "audio_event".
        String eventName = "Audio".toLowerCase() + "_" + "event";
        return eventName;
    }

    /**
     * Return a user readable string that represents the type of item being
     * used as a sound.
     *
     * @param type
     * @return
     */
    private String getTypeLabel(int type) {
        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException.
        int resourceId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Write the passed string to the track title textview element.
     *
     * @param titleName text to show
     */
    private void setTrackTitle(String titleName) {

        // The text is stored first, so it is saved across recreation even when the view cannot be
        // found.
        statusText = titleName;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleName);
        }
    }

    /**
     * Start a playlist expansion / save.
     */
    private void startPlaylistExpand()
    {
        // Builds an unexpanded list from the resource arrays with the current modes, hands it to
        // the manager through its static field and starts the expansion. The result comes back as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio331040_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331040/playlist_810944_633959_331040";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Hand the playlist to the manager through a static field rather
        // than the intent.
        Audio331040_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio331040_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio331040_track_titles);
        intent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio331040_track_descriptions);
        intent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio331040_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331040_playlist.json");
        // The manager saves the list once it has expanded it.
        intent.putExtra( "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService( intent );
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshMenu();
    }

    /**
     * Show the current playlist in the list, restore the scroll position and
     * start the first track if that is still pending.
     */
    private void refreshList()
    {
        // Does nothing before the recycler exists.
        if (recyclerView == null)
            return;

        // The first call builds the adapter with this screen as its click and context menu
        // listener; later calls swap the list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter a =
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio331040);
            recyclerView.setAdapter (a);
        }
        else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null)
                a.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState is scrolled into view; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Same first-play rule as onServiceConnected; whichever runs first with both a list and
        // the service consumes the flag.
        if (needsInitialRefresh && playlist != null && audioService != null) {
            boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && ! isServicePlaylist)
                playTrackAt(0);
            needsInitialRefresh = false;
        }
    }

    /**
     * Return the shared preference file that tracks what's playing.
     */
    private SharedPreferences getPrefs() {
        // A named shared preferences file holds the repeat and shuffle modes. The list position
        // uses getPreferences, which is private to this activity.
        String prefsFileName = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity";
        return getSharedPreferences(prefsFileName, MODE_PRIVATE);
    }

    /**
     * Return playlist repeat mode from preferences, then active playlist
     * instances, and finally the default.
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF; valueOf throws if the stored name is not a RepeatMode.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        // The list, then the service, then OFF are used only when no preferences object is
        // returned.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null){
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Return playlist shuffle mode from preferences, then active playlist
     * instances, and finally the default.
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL; valueOf throws if the stored name is not a
            // ShuffleMode.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null){
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState()
    {
        // Save the first visible list position.
        if (layoutManager != null) {
            // -1 means no row is fully visible; 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs .edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The current track and the list's playback state are saved with the row when
                    // a list exists.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Check if the current list is the same as the one playing in the
     * service.
     *
     * @return True the player is playing this list false if not.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a list is loaded and the service's list isSameAs
        // it.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Check whether the app may modify the system settings.
     *
     * @return  true if writing the settings is allowed; otherwise false
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 apps need no user grant to write settings, so the check always passes
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Check whether ringtone can be set.
     *
     * @return  true if the device has radio; otherwise false
     */
    private boolean canSetRingtone( )
    {
        TelephonyManager tm =  (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        // Without a telephony manager the device is assumed able to ring; PHONE_TYPE_NONE means it
        // has no phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Show the progress spinner on the action bar. */
    private void showRefreshMenu() {
        // Expanding the refresh item shows the spinner. Without a menu item the request is stored
        // for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Hide the progress spinner on the action bar. */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // A stored request is dropped too, so a later menu creation does not start the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Find the seekbar and set it up with the state of the player.
     */
    private void updateSeekBar( )
    {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // The bar is disabled unless the service is playing this list, so dragging cannot seek
        // another screen's track.
        if ( audioService == null || ! isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);

        // With a track, the bar's range is the service's duration and the times are set; -1 values
        // show 0:00.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int length = audioService.getDuration();
            setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");
            if (audioService.isPlaying()) {
                // Starts the one-second updater only while playing.
                seekBar.postDelayed(seekBarUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // If the seek bar is changed by the user, change the
                // location in the track that's playing.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Runs in the enabled path only; the early returns above leave the buttons as they are.
        updatePlayButtons( audioService.isPlaying() );
    }

    private void savePlaylist()
    {
        // The list is handed over through the manager's static field before the SAVE intent is
        // sent.
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331040.PlaylistManager.action.SAVE",
                null, this, Audio331040_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331040_playlist.json");
        Audio331040_PlaylistManager.setCurrentPlaylist(playlist);
        startService( intent );
    }

    private void updatePlayButtons(boolean show) {
        boolean showPause = false;

        // Pause shows only when asked and the service plays this list. Worked case: the service
        // plays another list and show is true, yet the play button stays visible.
        if ( show && isPlayingCurrentPlaylist() ) {
            showPause = true;
        }

        // These buttons are optional.  Look them up as needed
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
     * Check whether the URL differs from the last one whose lookup failed.
     *
     * @param url URL to check against last one used
     * @return true if the URL is not the last failed one
     */
    private boolean isNewHtml(String url) {
        // A null URL gives false, so no lookup starts. lastBadHtml is volatile, so a value written
        // on another thread is seen here.
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Check whether the cache file of the given URI exists.
     *
     * @param uri location of the track
     * @return true if the cache file exists
     */
    private boolean isCacheFilePresent(String uri) {
        // Needs the bound cache service to map the URI to its cache path; an empty URI counts as
        // absent.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hook the given playlist up with the one the service plays from, keeping
     * the current track position.
     *
     * @param newList the playlist to hand to the service
     */
    private void linkPlaylistToService(Playlist newList) {
        // Does nothing while the service is unbound or newList is null. When the service has no
        // list it simply gets newList.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list is not equal to the old list and not the same as
                // newList, the service plays another list and is left alone.
                if (! serviceList.isEqualTo(playlist)) {
                    if (! serviceList.isSameAs(newList)) {
                        return;
                    }
                    // We're playing from this playlist. Make sure that we're
                    // still playing from the same position.
                    int position = serviceList.getCurrentIndex();
                    if (position == -1 || ! AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null) {
                            position = newList.indexOf(oldTrack);
                            if (position == -1)
                                position = newList.indexOfUri(oldTrack.uri);
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newList.isValidIndex(position)) {
                        newList.setCurrentIndex(position);
                    }
                }
                // newList takes the service's playback state so the list shows whether it is
                // playing.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /** Stop blinking the current time and leave it visible. */
    private void stopBlinking() {
        // Has no effect until the time view has been looked up; the view is left visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Start blinking the current time. */
    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /** Reset the seekbar and the current time to zero. */
    private void resetSeekBar() {
        // The bar is looked up if needed and the elapsed time goes to 0:00.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Show the current shuffle and repeat modes. */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Ask permission to modify the device settings.
     *
     * @param requestCode
     * @param itemIndex
     */
    private void requestWriteSettingsPermission( final int requestCode, int itemIndex ) {

        // Save the request properties here since they will be used again in
        // onActivityResult().
        this.pendingRequestCode = requestCode;
        // Saved so onActivityResult can carry on with the storage step after the settings screen
        // returns.
        this.pendingStorageCode = itemIndex;

        showConfirmDialog (getString (R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            // OK opens the system screen for this app's write-settings grant; the
                            // answer comes back to onActivityResult under
                            // REQUEST_WRITE_SETTINGS_PERMISSION.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to the Android settings page
                                Intent intent2 = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent2.setData (Uri.parse ("package:" + "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                                startActivityForResult(intent2, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingStorageCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingStorageCode = -1;
                    }
                });
    }

    /**
     * Toast the message if it's not null.
     *
     * @param message
     */
    private void showToast(String message)
    {
        // One toast is reused, so a new message replaces the text instead of queueing behind the
        // last one. Empty messages are skipped.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply the theme colors to the layout elements.
     *
     * @param statusBarColor color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int statusBarColor) {
        // -1 takes the text color of the toolbar theme; if that theme attribute does not resolve,
        // activeColor keeps its previous value. The inactive color is then derived from the active
        // one.
        if (statusBarColor == -1) {
            int themeColorToken = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeColorToken != 0) {
                statusBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeColorToken));
                activeColor = statusBarColor;
            }
        }
        else {
            activeColor = statusBarColor;
        }

        inactiveColor = activeColor;

        int themeColorToken = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeColorToken != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeColorToken), activeColor);
        }

        // Play, pause, prev and next, the title and both times use the active color; the shuffle
        // and repeat indicators start inactive until their update methods recolor them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Set the selected file as a system sound.
     *
     * @param indexToUse    index into the list of tracks
     * @param type          one of RingtoneManager.TYPE... constant
     */
    private void setAsRingtone( int indexToUse, int type ) {

        // A sound is set only when external storage is mounted.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if ( playlist.isValidIndex(indexToUse)) {
                item = playlist.getItem(indexToUse);
            }
            if ( item != null ) {
                // Live streams cannot become a system sound, and the toast names the sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio331040.this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone radio; notification and alarm sounds can
                // still be set.
                if (! canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio331040.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }


                // The service gets the item, the list folder and the sound type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(Audio331040.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio331040.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Write the string to the TextView that displays the total track time.
     *
     * @param totalTime time string to display
     */
    private void setTotalTimeText(String totalTime) {
        // The view is looked up the first time it is needed and reused afterwards.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Change the repeat mode and show a message that explains it.
     *
     * @param loopMode      repeat mode desired
     * @param message       toast text to show, or null if none should be shown
     */
    private void setRepeatMode(Playlist.RepeatMode loopMode, String message) {
        // The mode goes to the service, the local list, the indicator and preferences. commit
        // writes synchronously, so the next getRepeatMode reads it.
        if (audioService != null) {
            audioService.setRepeatMode(loopMode);
        }

        if (playlist != null) {
            playlist.repeatMode = loopMode;
        }

        updateRepeatIndicator(loopMode);

        // Persist the mode so it's used for the next playlist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", loopMode.name());
                prefsEditor.commit();
            }
        }

        // A null or empty message shows no toast, which is how the options menu calls it.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Show a dialog box that has the user confirm a request.
     *
     * @param message The text to show
     * @param positiveListener Response to the buttons
     * @param cancelListener Response if the dialog is cancelled
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnCancelListener cancelListener )
    {

        // One listener serves both buttons, and the cancel listener covers dismissal by back or
        // outside touch.
        new AlertDialog.Builder ( this ).setMessage (message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Show the shuffle mode on the shuffle button.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode playlistMode ) {
        ImageButton imageButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( imageButton != null) {
            int color;
            int drawableId;
            // SHUFFLE keeps the current image and turns it active; every other mode sets the
            // shuffle image with the inactive color.
            switch (playlistMode) {
                case SEQUENTIAL:
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    imageButton.setImageDrawable(
                            getResources ().getDrawable(drawableId));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    imageButton.setImageDrawable(
                            getResources ().getDrawable(drawableId));
                    color = inactiveColor;
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Change the shuffle mode and show a message that explains it.
     *
     * @param playlistMode  shuffle mode desired
     * @param message       toast text to show, or null if none should be shown
     */
    private void setPlaylistMode( Playlist.ShuffleMode playlistMode, String message) {
        // The local list takes the mode, and switching to SHUFFLE reorders it.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();

        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;

            // Shuffle the service's copy unless it already matches the
            // activity list.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when no local list exists or its order
                // differs from the local one, so a list both sides share is not shuffled twice.
                if (playlist == null || ! serviceList.hasSameOrder(playlist))
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        // Persist the mode so it's used for the next playlist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored under the key getShuffleMode reads, so the next list built or received
                // gets the mode.
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Show the repeat mode on the repeat button.
     *
     * @param loopMode the repeat mode to change the image to
     */
    private void updateRepeatIndicator( Playlist.RepeatMode loopMode )
    {
        ImageView imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( imageView != null) {
            int color;
            int drawableId;
            // ONE_TRACK shows its own image; OFF and ALL_TRACKS share the repeat image and differ
            // only in color, inactive for OFF and active for ALL_TRACKS.
            switch ( loopMode )
            {
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(
                            getResources ().getDrawable(drawableId));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(
                            getResources ().getDrawable(drawableId));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(
                            getResources ().getDrawable(drawableId));
                    imageView.setColorFilter(ThemeUtils.resolveColor
                            (this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(
                            getResources ().getDrawable(drawableId));
                    color = inactiveColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Requestcode to identify the setRingtone request */
    private static final int REQUEST_SET_RINGTONE = 1;

    /** Requestcode to identify the set notification sound request */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;

    /** Requestcode to identify the set alarm sound request */
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /** Request code to identify the call to the settings screen */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;



}
